/*
 * Tap callbacks for a month grid, split by whether the tapped day falls in the previous, next or
 * shown month.
 */
package cn.pribetra.app.view.calendarview.listener;

import calendar.CalendarDay;

public interface OnClickMonthViewListener {

    //点击上一月某日
    void onClickLastMonth(CalendarDay calendarDay);

    //点击下一月某日
    void onClickNextMonth(CalendarDay calendarDay);

    //点击当月某日
    void onClickCurrentMonth(CalendarDay calendarDay);
}
