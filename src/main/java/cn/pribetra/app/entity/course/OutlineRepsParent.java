/*
 * Group row of an outline. Item type 0 and level 0 place it at the top tier, and
 * AbstractExpandableItem supplies the expand state and the sub-item list.
 */
package cn.pribetra.app.entity.course;

import java.io.Serializable;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import java.util.List;

public class OutlineRepsParent extends AbstractExpandableItem<OutlineRepsChild> implements MultiItemEntity, Serializable {
    /**
     * Holds the children as read. No code here copies them into the sub-item list that
     * AbstractExpandableItem keeps.
     */
    private List<OutlineRepsChild> data;
    private int isTry;
    private String name;

    public List<OutlineRepsChild> getData() {
        return data;
    }

    public int getIsTry() {
        return isTry;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
