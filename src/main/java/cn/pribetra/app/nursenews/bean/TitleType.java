/*
 * The only constructor sets title alone, so an instance built with it returns null from getId.
 * Both fields are plain Strings, so the Serializable object serializes without extra work.
 */
package cn.pribetra.app.nursenews.bean;

import java.io.Serializable;

/**
 * A news category: one tab of the news screen. Cached with the type list, so it is Serializable.
 */
public class TitleType implements Serializable {
    private String id;
    private String title;

    public TitleType(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
