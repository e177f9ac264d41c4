/*
 * A list of study plans, each with a name, a daily goal, start and end dates and a status, all
 * read-only.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class StudyPlanListBean implements Serializable {
    private List<PlanBean> list;

    public List<PlanBean> getList() {
        return list;
    }

    public static class PlanBean implements Serializable {
        private String dailyGoal;
        /**
         * Dates and the daily goal are held as text, so any date arithmetic needs parsing first.
         */
        private String endDate;
        private String planName;
        private String startDate;
        private int status;

        public String getDailyGoal() {
            return dailyGoal;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getPlanName() {
            return planName;
        }

        public String getStartDate() {
            return startDate;
        }

        public int getStatus() {
            return status;
        }
    }
}
