/*
 * Holds one content string, which is null unless filled from data.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class DailyQuoteBean implements Serializable {
    private String content;

    public String getContent() {
        return content;
    }
}
