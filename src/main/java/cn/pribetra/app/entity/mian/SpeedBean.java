/*
 * A named option with a selection flag; the name is fixed by the constructor and only the flag can
 * change afterwards.
 */
package cn.pribetra.app.entity.mian;

import java.io.Serializable;

public class SpeedBean implements Serializable {
    private String name;
    private boolean select;

    public SpeedBean(String name, boolean select) {
        this.name = name;
        this.select = select;
    }

    public String getName() {
        return name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
