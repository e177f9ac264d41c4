/*
 * Wraps a daily recommendation list of ItemBean entries. Each entry carries an id, a title, a
 * question count, a coin cost and an int free flag, and the class provides storage only, with no
 * logic.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class DailyRecommendBean {
    /**
     * Null until set; getList returns the stored reference without copying it.
     */
    private List<ItemBean> list;

    public List<ItemBean> getList() {
        return list;
    }

    public void setList(List<ItemBean> list) {
        this.list = list;
    }

    public static class ItemBean {

        private int coinCost;
        private String id;
        /**
         * An int here, while ChapterExamBean uses a Boolean, so callers compare this flag as a
         * number; its values are not checked.
         */
        private int isFree;
        private int questionNum;
        private String title;

        public int getCoinCost() {
            return coinCost;
        }

        public String getId() {
            return id;
        }

        public int getIsFree() {
            return isFree;
        }

        public int getQuestionNum() {
            return questionNum;
        }

        public String getTitle() {
            return title;
        }

        public void setCoinCost(int coinCost) {
            this.coinCost = coinCost;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIsFree(int isFree) {
            this.isFree = isFree;
        }

        public void setQuestionNum(int questionNum) {
            this.questionNum = questionNum;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
