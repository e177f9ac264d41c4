package cn.pribetra.app.entity;

import java.io.Serializable;

public class VideoDownTitleBean implements Serializable {
}
