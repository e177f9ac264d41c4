/*
 * Read-only entry of a video list: id, list type, name, type name and a video count, which stays 0
 * unless filled.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class LearnVideoTitle implements Serializable {
    private String id;
    private String listType;
    private String name;
    private String typeName;
    private int videoCount;

    public String getId() {
        return id;
    }

    public String getListType() {
        return listType;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getVideoCount() {
        return videoCount;
    }
}
