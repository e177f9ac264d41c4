/*
 * Read-only entry of a wrong-reason list: code, name and a recommended flag, which stays false
 * unless filled.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class WrongReasonLexiconBean implements Serializable {
    private String code;
    private String name;
    private boolean recommended;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isRecommended() {
        return recommended;
    }
}
