/*
 * One feedback entry: the submitted content, its creation time as text, and the reply, all
 * read-only.
 */
package cn.pribetra.app.entity.min;

import java.io.Serializable;

public class FeedbackRecordBean implements Serializable {
    private String content;
    private String createTime;
    private String reply;

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getReply() {
        return reply;
    }
}
