/*
 * Response wrapper with a code, message, alert window and point; getRecords always returns null.
 */
package cn.pribetra.app.entity.min;

import cn.pribetra.app.entity.circle.CirclePoint;

import alert.AlertWindow;

public class BEAN {
    public int code;
    public AlertWindow alert_window;
    public CirclePoint point;
    public String msg;

    public Object getRecords() {
        return null;
    }
}
