/*
 * Wraps a coin product listing: two top-level strings for content access and VIP end, plus a list
 * of Product entries. Each Product pairs a coin cost with a cash price kept as a String, a day
 * count and a purchased flag. Nothing is computed here; the class only stores and returns what it
 * is given.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class CoinProductBean {

    private String contentAccess;
    private String vipEnd;
    /**
     * Null until set; getProducts returns this same list reference, so changes made through it
     * affect the bean.
     */
    private List< Product> products;

    public String getContentAccess() {
        return contentAccess;
    }

    public String getVipEnd() {
        return vipEnd;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setContentAccess(String contentAccess) {
        this.contentAccess = contentAccess;
    }

    public void setVipEnd(String vipEnd) {
        this.vipEnd = vipEnd;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public static class Product {

        private long id;
        /**
         * An int code whose meanings are not defined in this class.
         */
        private int type;
        private String name;
        private int coinCost;
        /**
         * Kept as a String, so any arithmetic on the cash price needs parsing by the caller.
         */
        private String cashRmb;
        private int days;
        /**
         * A primitive boolean, so an unset value reads as false.
         */
        private boolean purchased;
        private String descText;

        public long getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public int getCoinCost() {
            return coinCost;
        }

        public String getCashRmb() {
            return cashRmb;
        }

        public int getDays() {
            return days;
        }

        /**
         * Uses the is- prefix that JavaBean conventions give boolean getters.
         */
        public boolean isPurchased() {
            return purchased;
        }

        public String getDescText() {
            return descText;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCoinCost(int coinCost) {
            this.coinCost = coinCost;
        }

        public void setCashRmb(String cashRmb) {
            this.cashRmb = cashRmb;
        }

        public void setDays(int days) {
            this.days = days;
        }

        public void setPurchased(boolean purchased) {
            this.purchased = purchased;
        }

        public void setDescText(String descText) {
            this.descText = descText;
        }
    }
}
