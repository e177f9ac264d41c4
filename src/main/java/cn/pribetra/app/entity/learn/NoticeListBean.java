/*
 * A list of notices, each with a title, content and creation time, all read-only.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class NoticeListBean implements Serializable {
    /**
     * getList returns the field itself, null when nothing filled it.
     */
    private List<NoticeListBean.Notice> list;

    public List<NoticeListBean.Notice> getList() {
        return list;
    }

    public static class Notice implements Serializable {
        private String content;
        /**
         * Creation time is kept as text and never parsed here.
         */
        private String createTime;
        private String title;

        public String getContent() {
            return content;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getTitle() {
            return title;
        }
    }
}
