package cn.pribetra.app.entity;

import java.io.Serializable;

public class CheckVersion implements Serializable {
    private int isUpdate;
    private String version;

    public int getIsUpdate() {
        return isUpdate;
    }

    public String getVersion() {
        return version;
    }
}
