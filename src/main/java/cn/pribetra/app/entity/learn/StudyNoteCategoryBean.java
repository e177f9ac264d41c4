/*
 * Read-only note category with a long id and a name.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class StudyNoteCategoryBean implements Serializable {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
