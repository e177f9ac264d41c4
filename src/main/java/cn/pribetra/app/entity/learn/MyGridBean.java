/*
 * Response body for a user's grid list: a list of items plus three counters. Both the outer class
 * and Item have getters only and no setters, so unless the fields are filled by reflection, the
 * list stays null and the counts stay 0.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

/** 我的格子返回体封装 */
public class MyGridBean {
    private List<Item> items;
    /**
     * Three separate tallies; nothing here checks that they add up to the size of items.
     */
    private int noneCount, soonCount, validCount;

    public List<Item> getItems() {
        return items;
    }

    public int getNoneCount() {
        return noneCount;
    }

    public int getSoonCount() {
        return soonCount;
    }

    public int getValidCount() {
        return validCount;
    }

    /**
     * One grid entry. Like the outer class, it exposes its fields through getters alone.
     */
    public static class Item {
        /**
         * Primitive, so a missing value reads as 0, with no way to tell it apart from a real 0.
         */
        private int daysLeft;
        /**
         * gridCode and gridCodes are distinct fields with no link kept between them, and endAt
         * stays unparsed text.
         */
        private String endAt,
                gridCode, gridCodes, gridName, planWord, scopeType, skuCode, state, subjectCode, subjectName;
        /**
         * Boxed Integer, unlike daysLeft: it stays null when absent, so callers must check it
         * before unboxing.
         */
        private Integer priceCoin;

        public int getDaysLeft() {
            return daysLeft;
        }

        public String getEndAt() {
            return endAt;
        }

        public String getGridCode() {
            return gridCode;
        }

        public String getGridCodes() {
            return gridCodes;
        }

        public String getGridName() {
            return gridName;
        }

        public String getPlanWord() {
            return planWord;
        }

        public Integer getPriceCoin(){
            return priceCoin;
        }

        public String getScopeType() {
            return scopeType;
        }

        public String getSkuCode() {
            return skuCode;
        }

        public String getState() {
            return state;
        }

        public String getSubjectCode() {
            return subjectCode;
        }

        public String getSubjectName() {
            return subjectName;
        }
    }
}
