/*
 * Wraps a list of SearchUserInfo records, which stays null until setRecords is called.
 */
package cn.pribetra.app.entity.circle;

import java.util.List;

public class SearchUserInfoParent {

    List<SearchUserInfo> records;

    public List<SearchUserInfo> getRecords() {
        return records;
    }

    public void setRecords(List<SearchUserInfo> records) {
        this.records = records;
    }
}
