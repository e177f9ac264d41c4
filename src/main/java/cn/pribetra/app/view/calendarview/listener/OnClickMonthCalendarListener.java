/*
 * Single callback fired with the day clicked in a month calendar.
 */
package cn.pribetra.app.view.calendarview.listener;

import calendar.CalendarDay;

public interface OnClickMonthCalendarListener {

    void onClickMonthCalendar(CalendarDay day);
}
