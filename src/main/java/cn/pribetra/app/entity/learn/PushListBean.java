/*
 * Notification list: a list of items plus an unread count. Each item holds its text fields, a
 * numeric id and a status, with isRead giving a boolean view of that status.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class PushListBean {
    private List<PushItem> list;
    /**
     * Stored apart from the list; nothing here recomputes it from item statuses, so the two can
     * disagree.
     */
    private int unread;

    public List<PushItem> getList() {
        return list;
    }

    public int getUnread() {
        return unread;
    }

    public void setList(List<PushItem> list) {
        this.list = list;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public static class PushItem {
        /**
         * Primitive long, so an absent id reads 0 rather than null.
         */
        private long id;
        private String content, pushType, createTime, title;
        private int status;

        public String getContent() {
            return content;
        }

        public String getCreateTime() {
            return createTime;
        }

        public long getId() {
            return id;
        }

        public String getPushType() {
            return pushType;
        }

        public int getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Only status 1 counts as read. 0, 2 or any other value returns false, so an item whose
         * status was never set (0) reports unread.
         */
        public boolean isRead() {
            return status == 1;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setPushType(String pushType) {
            this.pushType = pushType;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
