/*
 * One ledger entry: an int amount, a creation time kept as raw text, a long id, and refId and type
 * strings that nothing here validates.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class CoinTransactionBean implements Serializable {
    private int amount;
    private String createdAt;
    private long id;
    private String refId;
    private String type;

    public int getAmount() {
        return amount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public long getId() {
        return id;
    }

    public String getRefId() {
        return refId;
    }

    public String getType() {
        return type;
    }
}
