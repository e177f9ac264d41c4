/*
 * Holds related content grouped by name, mapping each group to a list of ContentRelItem, plus a
 * count that is stored separately and is not derived from the map.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;
import java.util.Map;

public class ContentRelResult {

    /** Group name → items */
    private Map<String, List<ContentRelItem>> groups;

    private int count;

    public Map<String, List<ContentRelItem>> getGroups() { return groups; }

    public int getCount() { return count; }

    public void setCount(int count) { this.count = count; }

    public void setGroups(Map<String, List<ContentRelItem>> groups) { this.groups = groups; }
}
