/*
 * A titled entry with an id and a listType string. The class places no limits on listType's
 * values.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class CollectExercisesTitle implements Serializable {
    private String id;
    private String listType;
    private String name;

    public String getId() {
        return id;
    }

    public String getListType() {
        return listType;
    }

    public String getName() {
        return name;
    }
}
