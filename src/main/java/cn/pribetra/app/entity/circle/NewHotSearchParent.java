/*
 * Wraps a list of NewHotSearch records, which stays null until setRecords is called.
 */
package cn.pribetra.app.entity.circle;

import java.util.List;

public class NewHotSearchParent {

    List<NewHotSearch> records;

    public List<NewHotSearch> getRecords() {
        return records;
    }

    public void setRecords(List<NewHotSearch> records) {
        this.records = records;
    }
}
