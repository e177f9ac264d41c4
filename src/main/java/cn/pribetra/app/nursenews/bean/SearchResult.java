/*
 * Pairs the News items of one result page with total, the match count across all pages, which can
 * exceed the size of records.
 */
package cn.pribetra.app.nursenews.bean;

import java.util.List;

/**
 * One page of news search results, with the total number of matches.
 */
public class SearchResult {
    private int total;
    private List<News> records;

    public int getTotal() {
        return total;
    }

    public List<News> getRecords() {
        return records;
    }
}
