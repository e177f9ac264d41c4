/*
 * The getter returns the stored list itself, so changes a caller makes to checkin_log show up in
 * this object.
 */
package cn.pribetra.app.nursenews.bean;

import java.util.List;

/**
 * The user's check-in state: the last check-in time and the check-in log, one flag a day.
 */
public class SignSate {
    private String last_checkin;
    private List<Integer> checkin_log;

    public String getLast_checkin() {
        return last_checkin;
    }

    public List<Integer> getCheckin_log() {
        return checkin_log;
    }
}
