/*
 * Exposes getInstance, which logs a reminder to call init() and returns null.
 */
package app.download;

import app.logging.AriaLog;

public class AriaConfig {

    public static AriaConfig getInstance() {
        AriaLog.log("AriaConfig", "请使用init()初始化");
        return null;
    }

}
