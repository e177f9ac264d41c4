/*
 * Describes a membership catalog for one subject: discount rates, content grids, purchasable SKUs
 * and the tickets in myTickets. Tickets and SKUs refer to grids through a gridCodes string and to
 * the subject through subjectCode, but this class performs no lookups between them. Every type
 * here has getters only, so values come from code that writes the private fields directly, and the
 * lists are returned as the stored references.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class MemberCatalogBean {
    private Discounts discounts;
    private List<Grid> grids;
    private List<Ticket> myTickets;
    private List<Sku> skus;
    private String subjectCode;
    private String subjectName;

    public Discounts getDiscounts() { return discounts; }
    public List<Grid> getGrids() { return grids; }
    public List<Ticket> getMyTickets() { return myTickets; }
    public List<Sku> getSkus() { return skus; }
    public String getSubjectCode() { return subjectCode; }
    public String getSubjectName() { return subjectName; }

    public static class Discounts {
        /**
         * Four double rates with no scale defined here; nothing in this class applies them to SKU
         * prices.
         */
        private double bundleDiscount;
        private double memberDiscount;
        private double monthRate;
        private double quarterRate;

        public double getBundleDiscount() { return bundleDiscount; }
        public double getMemberDiscount() { return memberDiscount; }
        public double getMonthRate() { return monthRate; }
        public double getQuarterRate() { return quarterRate; }
    }

    public static class Ticket {
        /**
         * Start and end are raw strings; whether a ticket is valid at a given time must be worked
         * out by the caller.
         */
        private String endAt;
        private String gridCodes;
        private String scopeType;
        private String skuCode;
        private String source;
        private String startAt;
        private String subjectCode;

        public String getEndAt() { return endAt; }
        public String getGridCodes() { return gridCodes; }
        public String getScopeType() { return scopeType; }
        public String getSkuCode() { return skuCode; }
        public String getSource() { return source; }
        public String getStartAt() { return startAt; }
        public String getSubjectCode() { return subjectCode; }
    }

    public static class Grid {
        private String contentType;
        private String family;
        private String gridCode;
        private String gridName;
        private String sceneCode;
        /**
         * sort and status are plain ints; the catalog does not reorder or filter grids by them.
         */
        private int sort;
        private int status;
        private int subjectBound;

        public String getContentType() { return contentType; }
        public String getFamily() { return family; }
        public String getGridCode() { return gridCode; }
        public String getGridName() { return gridName; }
        public String getSceneCode() { return sceneCode; }
        public int getSort() { return sort; }
        public int getStatus() { return status; }
        public int getSubjectBound() { return subjectBound; }
    }

    public static class Sku {
        private int contentCount;
        private int durationDays;
        /**
         * Like Ticket, this holds grid codes as one unsplit string.
         */
        private String gridCodes;
        /**
         * Each SKU carries both a coin price and an RMB price as a double; the two are independent
         * values, not converted from each other here.
         */
        private int priceCoin;
        private double priceRmb;
        private String priceSource;
        private String scopeType;
        private String skuCode;
        private String skuName;
        private int sort;
        private int status;
        private String subjectCode;

        public int getContentCount() { return contentCount; }
        public int getDurationDays() { return durationDays; }
        public String getGridCodes() { return gridCodes; }
        public int getPriceCoin() { return priceCoin; }
        public double getPriceRmb() { return priceRmb; }
        public String getPriceSource() { return priceSource; }
        public String getScopeType() { return scopeType; }
        public String getSkuCode() { return skuCode; }
        public String getSkuName() { return skuName; }
        public int getSort() { return sort; }
        public int getStatus() { return status; }
        public String getSubjectCode() { return subjectCode; }
    }
}
