/*
 * Rows of a rights table, each pairing a level, by id and name, with a right, by code and name;
 * the list is returned as held.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class RightMatrixBean implements Serializable {
    private List<Row> list;

    public List<Row> getList() {
        return list;
    }

    public static class Row implements Serializable {
        /**
         * The level id is a long, while the right's code and both names are text.
         */
        private long levelId;
        private String levelName;
        private String rightCode;
        private String rightName;

        public long getLevelId() {
            return levelId;
        }

        public String getLevelName() {
            return levelName;
        }

        public String getRightCode() {
            return rightCode;
        }

        public String getRightName() {
            return rightName;
        }
    }
}
