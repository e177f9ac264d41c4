/*
 * A related item with id, title and a type string, plus an int coinCost that reads 0 when not
 * supplied.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class ContentRelItem implements Serializable {
    private int coinCost;
    private String id;
    private String title;
    private String type;

    public int getCoinCost() {
        return coinCost;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
