/*
 * Draws one month as a fixed grid of 6 rows by 7 columns and turns taps into callbacks for each
 * cell. The constructor asks CalendarUtils once for the grid's days and sub-texts. Each onDraw
 * rebuilds the cell rectangles from the current size and paints the days. The gesture detector
 * later maps a single tap back to a cell by searching those rectangles. Drawing and hit-testing
 * share cellBounds and days by index, so cell i means days.get(i). Paint, colors, radii, the
 * selected day and the marked dates are inherited from BaseCalendarView.
 */
package cn.pribetra.app.view.calendarview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;
import cn.pribetra.app.view.calendarview.listener.OnClickMonthViewListener;

import java.util.List;

import calendarutil.CalendarUtils;
import calendar.CalendarDay;

public class MonthView extends BaseCalendarView {

    /**
     * Receives each tap already sorted by month; onSingleTapUp calls it without a null check, so
     * it must be supplied.
     */
    private OnClickMonthViewListener monthViewListener;
    /**
     * Secondary labels indexed like days, drawn only when showSubText is set.
     */
    private List<String> subTexts;
    private List<String> tipTexts;
    /**
     * Days of the grid in row-major order; onDraw reads index row * 7 + col up to 41, so at least
     * 42 entries are needed.
     */
    private List<CalendarDay> days;

    public MonthView(Context context, CalendarDay day, OnClickMonthViewListener monthViewListener, List<String> markedDates) {
        super(context, markedDates);
        this.monthDay = day;
        this.monthViewListener = monthViewListener;
        // The grid is computed once here, so the view keeps showing the month given at
        // construction.
        CalendarUtils.MonthCalendar dayListResult = CalendarUtils.getMonthCalendar(day);
        subTexts = dayListResult.subTexts;
        tipTexts = dayListResult.tipTexts;
        days = dayListResult.days;

    }

    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false here would make onTouchEvent decline the down event, so the view
            // would not receive the rest of the tap.
            return true;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Searches the rectangles from the last onDraw; a tap before the first draw matches
            // nothing and is ignored.
            for (int i = 0; i < cellBounds.size(); i++) {
                if (cellBounds.get(i).contains((int) e.getX(), (int) e.getY())) {
                    // Index i lines up with days because onDraw adds rectangles in the same
                    // row-major order.
                    CalendarDay day = days.get(i);
                    // Previous month is tested first, then next month; every other day, including
                    // those of the shown month, goes to onClickCurrentMonth.
                    if (CalendarUtils.isLastMonth(day, monthDay)) {
                        monthViewListener.onClickLastMonth(day);
                    } else if (CalendarUtils.isNextMonth(day, monthDay)) {
                        monthViewListener.onClickNextMonth(day);
                    } else {
                        monthViewListener.onClickCurrentMonth(day);
                    }
                    // Stops at the first matching cell so one tap yields one callback.
                    break;
                }
            }
            return true;
        }
    });

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size is read on every draw so the grid follows layout changes.
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Clearing keeps the list at 42 rectangles in day order; without it, rectangles would pile
        // up on each redraw.
        cellBounds.clear();

        // Example: a 700 by 600 view gives 100-pixel cells, so row 2, col 3 spans x 300 to 400, y
        // 200 to 300 and shows days.get(17).
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                Rect cellBound = new Rect(
                        col * viewWidth / 7,
                        row * viewHeight / 6,
                        col * viewWidth / 7 + viewWidth / 7,
                        row * viewHeight / 6 + viewHeight / 6
                );
                cellBounds.add(cellBound);
                CalendarDay day = days.get(row * 7 + col);
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                // Centres text vertically; metrics top is negative, so for a cell from 0 to 100
                // with top -30 and bottom 8 the baseline is (100 - 8 + 30) / 2 = 61.
                int baseLine = (cellBound.bottom + cellBound.top - fontMetricsInt.bottom - fontMetricsInt.top) / 2;

                // Days of the shown month take the today, selected or plain style, tested in that
                // order, so today keeps its style even when it is the selected day.
                if (CalendarUtils.isEqualsMonth(day, monthDay)) {
                    if (CalendarUtils.isToday(day)) {
                        // 今天
                        paint.setColor(ContextCompat.getColor(getContext(), R.color.color_dawn_top));
                        // Circle fits half the cell's shorter side but never exceeds maxRadius.
                        int circleRadius = Math.min(Math.min(cellBound.width() / 2, cellBound.height() / 2), maxRadius);
                        canvas.drawCircle(cellBound.centerX(), cellBound.centerY(), circleRadius, paint);
                        paint.setColor(getResources().getColor(R.color.legacy_main_theme));
                        canvas.drawText(day.getDayOfMonth() + "", cellBound.centerX(), baseLine, paint);
                    } else {
                        // 普通日期
                        if (selectedDay != null && day.getDate().equals(selectedDay.getDate())) {
                            // 选中日期
                            // 先画实心圆背景
                            paint.setColor(mSelectCircleColor);
                            int circleRadius = Math.min(Math.min(cellBound.width() / 2, cellBound.height() / 2), maxRadius);
                            canvas.drawCircle(cellBound.centerX(), cellBound.centerY(), circleRadius, paint);

                            // 再画空心圆作为内圈
                            paint.setColor(mHollowCircleColor);
                            // Painting a smaller circle over the filled one leaves a ring
                            // ringWidth pixels wide.
                            int innerRadius = circleRadius - ringWidth;
                            canvas.drawCircle(cellBound.centerX(), cellBound.centerY(), innerRadius, paint);

                            // 绘制日期文字
                            paint.setColor(mSolarselectTextColor);
                            canvas.drawText(day.getDayOfMonth() + "", cellBound.centerX(), baseLine, paint);
                        } else {
                            // 正常日期绘制
                            paint.setColor(mSolarTextColor);
                            canvas.drawText(day.getDayOfMonth() + "", cellBound.centerX(), baseLine, paint);
                            // Only plain days of the shown month and days of other months get a
                            // sub-text; today and the selected day do not.
                            drawSubText(canvas, cellBound, subTextColor, row, col);
                        }
                    }
                } else {
                    // 非当月日期
                    paint.setColor(mHintColor);
                    canvas.drawText(day.getDayOfMonth() + "", cellBound.centerX(), baseLine, paint);
                    drawSubText(canvas, cellBound, mHintColor, row, col);

                }
                // Checked for every cell after the styles above and paints over them; the match
                // uses the date's toString() form, so markedDates must hold strings in that same
                // format.
                if (markedDates.contains(day.getDate().toString())) {

                    paint.setColor(getResources().getColor(R.color.legacy_main_theme));
                    int circleRadius = Math.min(Math.min(cellBound.width() / 2, cellBound.height() / 2), maxRadius);
                    canvas.drawCircle(cellBound.centerX(), cellBound.centerY(), circleRadius, paint);
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.color_dawn_top));
                    canvas.drawText(day.getDayOfMonth() + "", cellBound.centerX(), baseLine, paint);

                }
            }
        }
    }


    private void drawSubText(Canvas canvas, Rect cellBound, int subTextColor, int row, int col) {
        // Sub-text sits 5 dp above the cell bottom, centred horizontally like the day number.
        if (showSubText) {
            subTextPaint.setColor(subTextColor);
            canvas.drawText(subTexts.get(row * 7 + col), cellBound.centerX(),
                    cellBound.bottom - CalendarUtils.dp2px(getContext(), 5), subTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches go through the detector, whose result decides whether the view keeps
        // receiving the gesture.
        return gestureDetector.onTouchEvent(event);
    }

}
