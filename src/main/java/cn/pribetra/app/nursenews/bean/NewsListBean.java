/*
 * Holds the News records of one list page; with no setter shown, getRecords may return null.
 */
package cn.pribetra.app.nursenews.bean;

import java.util.ArrayList;

/**
 * One page of the news list.
 */
public class NewsListBean {
    private ArrayList<News> records;

    public ArrayList<News> getRecords() {
        return records;
    }
}
