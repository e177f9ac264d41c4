package cn.pribetra.app.entity;

import java.io.Serializable;

public class GoHome implements Serializable {
}
