/*
 * Single callback fired with the day clicked in a week calendar.
 */
package cn.pribetra.app.view.calendarview.listener;

import calendar.CalendarDay;

public interface OnClickWeekCalendarListener {

    void onClickWeekCalendar(CalendarDay week);
}
