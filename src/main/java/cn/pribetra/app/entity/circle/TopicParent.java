/*
 * Paging wrapper whose getRecords override returns the Topic list; setValue stores the caller's
 * list directly.
 */
package cn.pribetra.app.entity.circle;

import cn.pribetra.app.entity.min.BEAN;

import java.util.ArrayList;

public class TopicParent extends BEAN {

    ArrayList<Topic> records;

    @Override
    public ArrayList<Topic> getRecords() {
        return records;
    }

    public void setValue(ArrayList<Topic> records) {
        this.records = records;
    }
}
