/*
 * Maps a bundle-list payload through Gson annotations: each Item carries prices, counts and an
 * optional list of Plan durations. The static quansceneYearPrice walks the items in list order and
 * stops at the first one whose bundleCode is exactly "quanscene". Items after that first match are
 * never examined, even when the match yields 0.
 */
package cn.pribetra.app.entity.learn;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;

public class BundleBean {

    @SerializedName("items")
    private List<Item> items;

    public List<Item> getItems() { return items; }

    public static class Item {
        @SerializedName("bundleId")
        private String bundleId;

        @SerializedName("bundleCode")
        private String bundleCode;

        @SerializedName("title")
        private String title;

        @SerializedName("priceCoin")
        private int priceCoin;

        @SerializedName("yearPriceCoin")
        private int yearPriceCoin;

        @SerializedName("priceRmb")
        private double priceRmb;

        @SerializedName("questionCount")
        private int questionCount;

        @SerializedName("validityTime")
        private int validityTime;

        @SerializedName("plans")
        private List<Plan> plans;

        @SerializedName("videoCount")
        private int videoCount;

        private Object validityType;

        public String getBundleId() { return bundleId; }
        public String getBundleCode() { return bundleCode; }
        public String getTitle() { return title; }
        public int getPriceCoin() { return priceCoin; }
        public int getYearPriceCoin() { return yearPriceCoin; }
        public double getPriceRmb() { return priceRmb; }
        public int getQuestionCount() { return questionCount; }
        public int getValidityTime() { return validityTime; }
        public int getVideoCount() { return videoCount; }
        public List<Plan> getPlans() { return plans; }
    }

    public static class Plan {
        @SerializedName("durationDays")
        private int durationDays;

        @SerializedName("priceCoin")
        private int priceCoin;

        @SerializedName("origPriceCoin")
        private int origPriceCoin;

        @SerializedName("planWord")
        private String planWord;

        public int getDurationDays() { return durationDays; }
        public int getPriceCoin() { return priceCoin; }
        public int getOrigPriceCoin() { return origPriceCoin; }
        public String getPlanWord() { return planWord; }
    }

    /** 取第一个 quanscene 档的年付金币价（yearPriceCoin 或 365 天方案），取不到返回 0。 */
    public static int quansceneYearPrice(BundleBean b) {
        // A null bean or a null item list yields 0 instead of throwing; null entries inside the
        // list are skipped below.
        if (b == null || b.items == null) return 0;
        for (Item it : b.items) {
            if (it == null) continue;
            // equals is called on the literal, so a null bundleCode simply fails to match.
            if ("quanscene".equals(it.bundleCode)) {
                // A positive yearPriceCoin wins over every plan: yearPriceCoin 300 returns 300
                // even when a 365-day plan costs 280.
                if (it.yearPriceCoin > 0) return it.yearPriceCoin;
                if (it.plans != null) {
                    for (Plan p : it.plans) {
                        // Only a plan of exactly 365 days with a positive price counts, and the
                        // first such plan in list order is returned; a 30-day plan priced 50 is
                        // ignored.
                        if (p != null && p.durationDays == 365 && p.priceCoin > 0) return p.priceCoin;
                    }
                }
                // The first quanscene item had no usable price, so 0 is returned here without
                // checking any later items.
                return 0;
            }
        }
        return 0;
    }
}
