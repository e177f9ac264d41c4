/*
 * Read-only holder of a single content text.
 */
package cn.pribetra.app.entity.min;

import java.io.Serializable;

public class AboutUsBean implements Serializable {
    private String content;

    public String getContent() {
        return content;
    }
}
