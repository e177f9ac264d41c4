/*
 * Wraps a list of per-subject entries, each giving a subject code and name with its category and
 * paper counts. There are getters only, so items stays null and the counts stay 0 unless the
 * fields are filled from outside.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

/**
 * 各科目题库条目。
 */
public class SubjectStatBean {
    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    public static class Item {
        private String subjectCode;
        private String subjectName;
        private int categoryCount;
        private int paperCount;

        public int getCategoryCount() {
            return categoryCount;
        }

        public int getPaperCount() {
            return paperCount;
        }

        public String getSubjectCode() {
            return subjectCode;
        }

        public String getSubjectName() {
            return subjectName;
        }
    }
}
