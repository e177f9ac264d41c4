package cn.pribetra.app.entity.circle;

import java.io.Serializable;

public class CirclePoint implements Serializable {
}
