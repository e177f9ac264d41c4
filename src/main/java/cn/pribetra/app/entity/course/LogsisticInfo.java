/*
 * Wraps a list of entries, each holding context, hours and month as separate strings. getData
 * returns null when the list was never filled.
 */
package cn.pribetra.app.entity.course;

import java.io.Serializable;

import java.util.List;

public class LogsisticInfo implements Serializable {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private String context;
        private String hours;
        private String month;

        public String getContext() {
            return context;
        }

        public String getHours() {
            return hours;
        }

        public String getMonth() {
            return month;
        }
    }
}
