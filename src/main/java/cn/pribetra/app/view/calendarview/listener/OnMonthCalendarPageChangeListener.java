/*
 * Callback given the CalendarDay of the month page that becomes selected.
 */
package cn.pribetra.app.view.calendarview.listener;

import calendar.CalendarDay;

/**
 * 描述：月历页面改变监听器
 */
public interface OnMonthCalendarPageChangeListener {

    void onMonthCalendarPageSelected(CalendarDay month);
}
