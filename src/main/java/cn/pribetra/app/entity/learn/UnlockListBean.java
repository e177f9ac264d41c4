/*
 * Describes the unlocked-content list: a count of expired entries, a count of entries close to
 * expiry, and the items, each with its title, question count, coin cost, expiry text, days left
 * and state. There are getters only, so the fields keep their defaults until filled from outside,
 * and the counts are stored rather than computed from items.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

/**
 * 已解锁内容列表。
 */
public class UnlockListBean {
    /** 已到期 */
    private int expiredCount;
    /** 即将到期 */
    private int soonCount;

    /**
     * Null, not empty, when no list was filled in.
     */
    private List<Item> items;

    public int getExpiredCount() {
        return expiredCount;
    }

    public List<Item> getItems() {
        return items;
    }

    public int getSoonCount() {
        return soonCount;
    }

    public static class Item {
        private String contentId;
        private String title;
        /** 题目数 */
        private int questionNum;
        private int coinCost;
        private String expireAt;
        /**
         * daysLeft and expireAt are both stored and neither is derived from the other; state is a
         * plain string with no fixed set of values in this class.
         */
        private int daysLeft;
        private String state;

        public int getCoinCost() {
            return coinCost;
        }

        public String getContentId() {
            return contentId;
        }

        public int getDaysLeft() {
            return daysLeft;
        }

        public String getExpireAt() {
            return expireAt;
        }

        public int getQuestionNum() {
            return questionNum;
        }

        public String getState() {
            return state;
        }

        public String getTitle() {
            return title;
        }
    }
}
