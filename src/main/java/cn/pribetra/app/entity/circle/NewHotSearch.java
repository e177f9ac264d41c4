/*
 * Holds one search keyword record: the keyword, an int hot flag, a state, a times count, and
 * created and updated time strings, each behind a plain accessor.
 */
package cn.pribetra.app.entity.circle;

public class NewHotSearch {

    private String createTime;
    private String id;
    private int isHot;
    private String keyword;
    private int state;
    private int times;
    private String updateTime;

    /**
     * Accessor names use underscore forms such as getCreate_time and getIs_hot, while the fields
     * are camelCase. Property names derived from the accessors therefore differ from the field
     * names, and renaming either side changes what bean-style callers see.
     */
    public String getCreate_time() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    public int getIs_hot() {
        return isHot;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getState() {
        return state;
    }

    public int getTimes() {
        return times;
    }

    public String getUpdate_time() {
        return updateTime;
    }

    public void setCreate_time(String createTime) {
        this.createTime = createTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIs_hot(int isHot) {
        this.isHot = isHot;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public void setUpdate_time(String updateTime) {
        this.updateTime = updateTime;
    }
}
