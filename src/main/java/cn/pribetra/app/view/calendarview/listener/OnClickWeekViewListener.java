/*
 * Single callback for a tap on a day of the shown week.
 */
package cn.pribetra.app.view.calendarview.listener;

import calendar.CalendarDay;

public interface OnClickWeekViewListener {

    //点击当周某日
    void onClickCurrentWeek(CalendarDay calendarDay);
}
