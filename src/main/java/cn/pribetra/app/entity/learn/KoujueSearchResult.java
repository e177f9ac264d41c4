/*
 * Describes one search hit: id and category id as longs, a title, batch name, full content, a
 * separate highlight string and a coin cost. Setters and getters copy values in and out without
 * validation, so a missing highlight or content simply stays null.
 */
package cn.pribetra.app.entity.learn;

public class KoujueSearchResult {
    private String batchName;
    private long categoryId;
    private int coinCost;
    private String content;
    private String highlight;
    private long id;
    private String title;

    public String getBatchName() { return batchName; }
    public long getCategoryId() { return categoryId; }
    public int getCoinCost() { return coinCost; }
    public String getContent() { return content; }
    public String getHighlight() { return highlight; }
    public long getId() { return id; }
    public String getTitle() { return title; }

    public void setBatchName(String batchName) { this.batchName = batchName; }
    public void setCategoryId(long categoryId) { this.categoryId = categoryId; }
    public void setCoinCost(int coinCost) { this.coinCost = coinCost; }
    public void setContent(String content) { this.content = content; }
    public void setHighlight(String highlight) { this.highlight = highlight; }
    public void setId(long id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
}
