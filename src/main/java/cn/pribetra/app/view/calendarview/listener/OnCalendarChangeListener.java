/*
 * Callback for a calendar's page changes and day clicks, each given the CalendarDay involved.
 */
package cn.pribetra.app.view.calendarview.listener;

import calendar.CalendarDay;

public interface OnCalendarChangeListener {
    void onCalendarPageChanged(CalendarDay calendarDay);

    void onClickCalendar(CalendarDay calendarDay);
}
