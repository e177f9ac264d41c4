/*
 * Holds one page of coin ledger entries with paging counts and nullable earn and spend totals.
 * Entries can arrive under any of three list fields, and allItems picks the one to use.
 */
package cn.pribetra.app.entity.perm;

import java.util.List;

public class CoinLedgerBean {
    private List<CoinLedgerItemBean> items;
    private List<CoinLedgerItemBean> list;
    /**
     * records is only reachable through allItems.
     */
    private List<CoinLedgerItemBean> records;
    private int total;
    private int size;
    private int page;
    private int pages;

    /**
     * These are Integer rather than int so a missing total stays null instead of reading as 0.
     */
    private Integer earnTotal;
    private Integer spendTotal;

    public int getTotal() {
        return total;
    }

    public int getSize() {
        return size;
    }

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }

    public Integer getEarnTotal() {
        return earnTotal;
    }

    public Integer getSpendTotal() {
        return spendTotal;
    }

    public List<CoinLedgerItemBean> getItems() {
        return items;
    }

    public List<CoinLedgerItemBean> getList() {
        return list;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setEarnTotal(Integer earnTotal) {
        this.earnTotal = earnTotal;
    }

    public void setSpendTotal(Integer spendTotal) {
        this.spendTotal = spendTotal;
    }

    public void setItems(List<CoinLedgerItemBean> items) {
        this.items = items;
    }

    public void setList(List<CoinLedgerItemBean> list) {
        this.list = list;
    }

    /**
     * Returns the first non-empty list among items and list. Otherwise it returns records, which
     * may itself be null or empty. For example, an empty items and a 3-entry list gives list.
     */
    public List<CoinLedgerItemBean> allItems() {
        if (items != null && !items.isEmpty()) {
            return items;
        }
        if (list != null && !list.isEmpty()) {
            return list;
        }
        return records;
    }
}
