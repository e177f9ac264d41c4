/*
 * Holds a list of Subject records and returns it through getRecords, which overrides the method
 * declared in BEAN.
 */
package cn.pribetra.app.entity.circle;

import cn.pribetra.app.entity.min.BEAN;

import java.util.List;

public class SubjectParent extends BEAN {
    List<Subject> records;

    @Override
    public List<Subject> getRecords() {
        return records;
    }

    /**
     * The setter is named setValue rather than setRecords. It stores the given list reference as
     * is.
     */
    public void setValue(List<Subject> records) {
        this.records = records;
    }
}
