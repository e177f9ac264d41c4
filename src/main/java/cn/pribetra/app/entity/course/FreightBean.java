package cn.pribetra.app.entity.course;

import java.io.Serializable;

public class FreightBean implements Serializable {
    private String areaPrice;

    public String getAreaPrice() {
        return areaPrice;
    }
}
