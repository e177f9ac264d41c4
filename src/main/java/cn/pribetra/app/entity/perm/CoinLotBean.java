/*
 * Describes one batch of coins that may arrive under several field spellings. Getters resolve the
 * amount, label, source and expiry by taking the first usable candidate. isPermanent derives
 * permanence from the explicit flag or, failing that, from whether any expiry value is present.
 */
package cn.pribetra.app.entity.perm;

public class CoinLotBean {
    private String source;
    private String type;
    private String lotType;
    private String lot_type;
    private String sourceType;
    private String source_type;
    private String bizType;
    private String biz_type;
    private Integer coinAmount;
    private Integer remain;
    private String label;
    private String name;
    private String title;
    private String expireAt;
    private String expireDate;
    private String expire_at;
    private Boolean permanent;
    private int amount;

    /**
     * This is the same first-non-blank rule as in the ledger item: whitespace-only values are
     * skipped and the chosen value is returned untrimmed.
     */
    private static String first(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * A non-zero amount wins. Next comes coinAmount whenever it is non-null, even if it is 0, so
     * remain is only read when coinAmount is null.
     */
    public int getAmount() {
        if (amount != 0) {
            return amount;
        }
        if (coinAmount != null) {
            return coinAmount;
        }
        return remain == null ? 0 : remain;
    }

    public String getExpireAt() {
        // expire_at is checked before expireDate.
        return first(expireAt, expire_at, expireDate);
    }

    public String getLabel() {
        return first(label, name, title);
    }

    /**
     * Returns the raw flag, which may be null, whereas isPermanent always resolves to true or
     * false.
     */
    public Boolean getPermanent() {
        return permanent;
    }

    public String getSource() {
        // type is checked right after source, ahead of the lot and business type variants.
        return first(source, type, lotType, lot_type, sourceType, source_type, bizType, biz_type);
    }

    /**
     * 优先显式 permanent,其次看 expireAt/expire_at/expireDate 是否为空。
     */
    public boolean isPermanent() {
        if (permanent != null) {
            return permanent;
        }
        String expire = getExpireAt();
        return expire == null || expire.trim().isEmpty();
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setExpireAt(String expireAt) {
        this.expireAt = expireAt;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPermanent(Boolean permanent) {
        this.permanent = permanent;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
