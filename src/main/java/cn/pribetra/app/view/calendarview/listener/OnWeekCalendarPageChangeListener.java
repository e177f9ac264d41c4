/*
 * Callback given the CalendarDay of the week page that becomes selected.
 */
package cn.pribetra.app.view.calendarview.listener;

import calendar.CalendarDay;

/**
 * 描述：星期日历页面改变监听器
 */
public interface OnWeekCalendarPageChangeListener {
    void onWeekCalendarPageSelected(CalendarDay week);
}
