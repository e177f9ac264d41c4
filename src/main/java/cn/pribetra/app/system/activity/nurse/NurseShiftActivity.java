/*
 * Shows one month of nurse shifts as a calendar grid. The user picks a shift type from a row of
 * chips, then taps days to assign or remove that shift. Each change is saved through
 * NurseShiftStore, and a reminder is scheduled or cancelled through NurseShiftReminderHelper. The
 * shared state is year, month and selectedShift. onCreate must run buildContent before refreshUi,
 * because refreshUi writes into views that buildContent creates. Month navigation and clearing
 * rebuild the chips, grid and stats through refreshUi, while tapping a day rebuilds only the grid
 * and stats.
 */
package cn.pribetra.app.system.activity.nurse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.system.activity.base.ThemedActivity;

import java.util.Calendar;

public class NurseShiftActivity extends ThemedActivity {
    /**
     * Holds one chip per NurseShiftStore.SHIFTS row; buildShiftChips empties and refills it
     * whenever the selection changes.
     */
    private LinearLayout chipContainer;
    /**
     * Receives the six week rows built by refreshCalendar, which removes the old rows first.
     */
    private LinearLayout dayContainer;
    private int year;
    /**
     * Zero-based like Calendar.MONTH (0 to 11); adjustMonth wraps it across year boundaries, and
     * labels and the toast add 1 for display.
     */
    private int month;
    /**
     * Shift key applied to the next tapped day; a chip looks selected only when its SHIFTS key
     * equals this value.
     */
    private String selectedShift = "bigNight";
    /**
     * The next three views are created in buildContent and filled in refreshUi and refreshStats,
     * so they are null until buildContent has run.
     */
    private TextView monthLabel;
    private TextView statsView;
    private TextView footerView;

    public static void launch(Context context) {
        // Sends no extras, so the screen always opens on the current month with the default shift
        // selected.
        context.startActivity(new Intent((Context)context, NurseShiftActivity.class));
    }

    private void bindCopyText(TextView target, String key, CharSequence fallback) {
        // Each view is registered with RenderConfigProvider.bindCopy under the fixed screen name
        // and a "view.nurseshi_*" key, and the text the caller already set is passed as the
        // fallback.
        RenderConfigProvider.bindCopy(target, this, "NurseShiftActivity", key, fallback);
    }

    private int dp(int value) {
        // Converts dp to pixels, and adding 0.5 before truncation rounds to nearest: 10 dp at
        // density 1.5 gives 15.5, which becomes 15; 3 dp at density 2.75 gives 8.75, which becomes
        // 8.
        return (int)((float)value * this.getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView createSpacer(int height) {
        TextView spacer = new TextView((Context)this);
        // Height is in pixels, so callers pass a dp(...) result.
        spacer.setHeight(height);
        return spacer;
    }

    private int getResourceId(String name) {
        // Resolves an id by name at run time; getIdentifier returns 0 when no id of that name
        // exists.
        return this.getResources().getIdentifier(name, "id", this.getPackageName());
    }

    private int getThemeColor(String name) {
        // A colour name with no matching resource resolves to id 0, and getColor then throws
        // Resources.NotFoundException.
        return this.getResources().getColor(this.getResources().getIdentifier(name, "color", this.getPackageName()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Calendar cal = Calendar.getInstance();
        // Calendar fields 1 and 2 are YEAR and MONTH, so the screen starts on the current month.
        this.year = cal.get(1);
        this.month = cal.get(2);
        // Must come before refreshUi, which writes into monthLabel, chipContainer, dayContainer,
        // statsView and footerView.
        this.buildContent();
        this.refreshUi();
    }

    /**
     * Builds the whole screen in code inside a vertical root. From top to bottom it holds the
     * title row, month navigation, a hint, the chip scroller, the week header, the day grid,
     * stats, footer, the clear button and a closing note.
     */
    private void buildContent() {
        LinearLayout root = new LinearLayout((Context)this);
        // 1 is vertical orientation; rows below use 0 for horizontal and gravity 16 for vertical
        // centring.
        root.setOrientation(1);
        root.setPadding(this.dp(16), this.dp(30), this.dp(16), this.dp(20));
        root.setBackgroundResource(R.drawable.bg_nurse_page);
        LinearLayout title = new LinearLayout((Context)this);
        title.setOrientation(0);
        title.setGravity(16);
        TextView back = new TextView((Context)this);
        back.setText(this.getString(R.string.copy_java_pomodoro_activity_001));
        // Text is set directly first and then passed again as the fallback, so the view shows the
        // resource string whatever bindCopy does.
        this.bindCopyText(back, "view.nurseshi_back", this.getString(R.string.copy_java_pomodoro_activity_001));
        back.setId(R.id.nurseshi_back);
        back.setTextColor(this.getThemeColor("nurse_text_sub"));
        back.setTextSize(15.0f);
        back.setPadding(0, this.dp(4), this.dp(10), this.dp(4));
        back.setOnClickListener(v -> this.onBackClick((View)v));
        title.addView((View)back);
        TextView tv = new TextView((Context)this);
        tv.setId(R.id.nurseshi_title);
        tv.setText(this.getString(R.string.copy_java_nurse_shift_activity_001));
        this.bindCopyText(tv, "view.nurseshi_title", this.getString(R.string.copy_java_nurse_shift_activity_001));
        tv.setTextSize(20.0f);
        tv.setTextColor(this.getThemeColor("nurse_text_main"));
        // Style 1 is bold.
        tv.setTypeface(null, 1);
        title.addView((View)tv);
        TextView sub = new TextView((Context)this);
        sub.setId(R.id.nurseshi_tip);
        sub.setText(this.getString(R.string.copy_java_nurse_shift_activity_002));
        this.bindCopyText(sub, "view.nurseshi_tip", this.getString(R.string.copy_java_nurse_shift_activity_002));
        sub.setTextColor(this.getThemeColor("nurse_text_aux"));
        sub.setTextSize(11.0f);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.leftMargin = this.dp(8);
        sub.setLayoutParams((ViewGroup.LayoutParams)sp);
        // Gravity 80 (bottom) sits the small tip text low beside the larger title.
        sub.setGravity(80);
        title.addView((View)sub);
        root.addView((View)title);
        root.addView((View)this.createSpacer(this.dp(12)));
        LinearLayout navBar = new LinearLayout((Context)this);
        navBar.setOrientation(0);
        navBar.setGravity(16);
        TextView prev = new TextView((Context)this);
        prev.setText((CharSequence)"\u2039");
        this.bindCopyText(prev, "view.nurseshi_prev", "\u2039");
        prev.setId(R.id.nurseshi_prev);
        prev.setTextSize(15.0f);
        prev.setTextColor(this.getThemeColor("nurse_text_main"));
        prev.setPadding(this.dp(10), this.dp(2), this.dp(10), this.dp(2));
        prev.setOnClickListener(v -> this.onPrevClick((View)v));
        navBar.addView((View)prev);
        this.monthLabel = new TextView((Context)this);
        this.monthLabel.setTextColor(this.getThemeColor("nurse_text_main"));
        this.monthLabel.setTextSize(16.0f);
        this.monthLabel.setGravity(17);
        // Zero width with weight 1 gives the label all space left between the two arrows, keeping
        // the arrows at the row's ends.
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        this.monthLabel.setLayoutParams((ViewGroup.LayoutParams)mp);
        navBar.addView((View)this.monthLabel);
        TextView next = new TextView((Context)this);
        next.setText((CharSequence)"\u203a");
        this.bindCopyText(next, "view.nurseshi_next", "\u203a");
        next.setId(R.id.nurseshi_next);
        next.setTextSize(15.0f);
        next.setTextColor(this.getThemeColor("nurse_text_main"));
        next.setPadding(this.dp(10), this.dp(2), this.dp(10), this.dp(2));
        next.setOnClickListener(v -> this.onNextClick((View)v));
        navBar.addView((View)next);
        root.addView((View)navBar);
        root.addView((View)this.createSpacer(this.dp(4)));
        TextView tip = new TextView((Context)this);
        tip.setId(R.id.nurseshi_hint1);
        tip.setText(this.getString(R.string.copy_java_nurse_shift_activity_003));
        this.bindCopyText(tip, "view.nurseshi_hint1", this.getString(R.string.copy_java_nurse_shift_activity_003));
        tip.setTextColor(this.getThemeColor("nurse_text_aux"));
        tip.setTextSize(11.0f);
        root.addView((View)tip);
        root.addView((View)this.createSpacer(this.dp(4)));
        // Horizontal scrolling lets any number of shift chips fit on one line.
        HorizontalScrollView hsv = new HorizontalScrollView((Context)this);
        this.chipContainer = new LinearLayout((Context)this);
        this.chipContainer.setOrientation(0);
        hsv.addView((View)this.chipContainer);
        root.addView((View)hsv);
        root.addView((View)this.createSpacer(this.dp(10)));
        // Built once and never refreshed, because weekday labels do not depend on the month.
        LinearLayout weekRow = this.buildWeekHeader();
        weekRow.setId(R.id.nurseshi_week);
        root.addView((View)weekRow);
        TextView weekGap = this.createSpacer(this.dp(4));
        weekGap.setId(R.id.nurseshi_gap);
        root.addView((View)weekGap);
        this.dayContainer = new LinearLayout((Context)this);
        // Vertical, so each row added by refreshCalendar stacks below the previous one.
        this.dayContainer.setOrientation(1);
        this.dayContainer.setId(R.id.nurseshi_dayarea);
        root.addView((View)this.dayContainer);
        root.addView((View)this.createSpacer(this.dp(12)));
        this.statsView = new TextView((Context)this);
        this.statsView.setTextSize(14.0f);
        this.statsView.setTextColor(this.getThemeColor("nurse_text_main"));
        this.statsView.setId(R.id.nurseshi_stat);
        root.addView((View)this.statsView);
        this.footerView = new TextView((Context)this);
        this.footerView.setTextSize(11.0f);
        this.footerView.setTextColor(this.getThemeColor("nurse_text_aux"));
        this.footerView.setId(R.id.nurseshi_footer);
        root.addView((View)this.footerView);
        root.addView((View)this.createSpacer(this.dp(10)));
        TextView clear = new TextView((Context)this);
        clear.setId(R.id.nurseshi_clear);
        clear.setText(this.getString(R.string.copy_java_nurse_shift_activity_004));
        this.bindCopyText(clear, "view.nurseshi_clear", this.getString(R.string.copy_java_nurse_shift_activity_004));
        clear.setTextSize(13.0f);
        clear.setTextColor(this.getThemeColor("nurse_brand_deep"));
        clear.setGravity(17);
        clear.setPadding(this.dp(8), this.dp(10), this.dp(8), this.dp(10));
        clear.setBackgroundResource(R.drawable.bg_nurse_btn_ghost);
        clear.setOnClickListener(v -> this.onClearClick((View)v));
        root.addView((View)clear);
        TextView disc = new TextView((Context)this);
        disc.setId(R.id.nurseshi_disc);
        disc.setText(this.getString(R.string.copy_java_nurse_shift_activity_007));
        this.bindCopyText(disc, "view.nurseshi_disc", this.getString(R.string.copy_java_nurse_shift_activity_007));
        disc.setTextColor(this.getThemeColor("nurse_text_muted"));
        disc.setTextSize(11.0f);
        disc.setPadding(0, this.dp(12), 0, 0);
        root.addView((View)disc);
        // The ScrollView lets the long column scroll on short screens, and fillViewport stretches
        // it to at least the screen height.
        ScrollView scroll = new ScrollView((Context)this);
        root.setLayoutParams((ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
        scroll.setFillViewport(true);
        scroll.addView((View)root);
        this.setContentView((View)scroll);
    }

    /**
     * Rebuilds every chip from NurseShiftStore.SHIFTS, where column 0 is the shift key and column
     * 1 the label. n is incremented before use, so ids and copy keys are 1-based: the first row
     * gets "nurseshi_chip_1".
     */
    private void buildShiftChips() {
        this.chipContainer.removeAllViews();
        String[][] shifts = NurseShiftStore.SHIFTS;
        int count = shifts.length;
        int n = 0;
        while (n < count) {
            final String[] s = shifts[n];
            ++n;
            String key = s[0];
            TextView chip = new TextView((Context)this);
            chip.setId(this.getResourceId("nurseshi_chip_" + n));
            chip.setText((CharSequence)s[1]);
            this.bindCopyText(chip, "view.nurseshi_chip_" + n, s[1]);
            chip.setTextSize(12.0f);
            chip.setPadding(this.dp(14), this.dp(7), this.dp(14), this.dp(7));
            // Only the chip whose key equals selectedShift gets the "on" colour and background; if
            // no key matches, every chip shows as off.
            boolean on = key.equals(this.selectedShift);
            chip.setTextColor(this.getThemeColor(on ? "nurse_brand_deep" : "nurse_text_body_soft"));
            chip.setBackgroundResource(on ? R.drawable.bg_nurse_chip_on : R.drawable.bg_nurse_chip_off);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.rightMargin = this.dp(8);
            chip.setLayoutParams((ViewGroup.LayoutParams)p);
            // key is a fresh local in each pass, so each listener keeps its own shift key.
            chip.setOnClickListener(v -> this.onChipClick(key, (View)v));
            this.chipContainer.addView((View)chip);
        }
    }

    /**
     * Builds seven equal-weight labels matching the grid's seven zero-width, weight-1 columns;
     * column 0 holds the days that refreshCalendar places on Sunday.
     */
    private LinearLayout buildWeekHeader() {
        LinearLayout row = new LinearLayout((Context)this);
        row.setOrientation(0);
        String[] days = new String[]{"\u65e5", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d"};
        String[] stringArray = days;
        int n = days.length;
        int n2 = 0;
        while (n2 < n) {
            String d = stringArray[n2];
            ++n2;
            TextView tv = new TextView((Context)this);
            tv.setText((CharSequence)d);
            tv.setTextSize(11.0f);
            tv.setTextColor(this.getThemeColor("nurse_text_muted"));
            tv.setGravity(17);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, this.dp(20), 1.0f);
            tv.setLayoutParams((ViewGroup.LayoutParams)p);
            row.addView((View)tv);
        }
        return row;
    }

    /**
     * Builds a two-line cell with the day number and, if a shift is stored under the date key, its
     * short label. Today is found by comparing formatDateKey with the todayKey computed once by
     * the caller.
     */
    private View buildDayCell(final int y, final int m, final int day, String todayKey) {
        String todayStr;
        String nightLabel;
        boolean isNight;
        boolean isToday;
        LinearLayout cell = new LinearLayout((Context)this);
        cell.setOrientation(1);
        cell.setGravity(17);
        TextView tvDay = new TextView((Context)this);
        tvDay.setText((CharSequence)String.valueOf(day));
        tvDay.setTextSize(12.0f);
        isToday = (todayStr = NurseShiftStore.formatDateKey(y, m, day)).equals(todayKey);
        tvDay.setTextColor(this.getThemeColor(isToday ? "nurse_brand" : "nurse_text_main"));
        if (isToday) {
            tvDay.setTypeface(null, 1);
        }
        cell.addView((View)tvDay);
        TextView tvShift = new TextView((Context)this);
        nightLabel = NurseShiftStore.readValue(this, todayStr);
        // isNight needs a stored value, so days with nothing stored are never styled as night.
        isNight = nightLabel != null && NurseShiftStore.isNightShift((String)nightLabel);
        if (nightLabel != null) {
            tvShift.setText((CharSequence)NurseShiftStore.getShortLabel((String)nightLabel));
            tvShift.setTextSize(11.0f);
            if (isNight) {
                tvShift.setTextColor(this.getThemeColor("nurse_brand_deep"));
                tvShift.setTypeface(null, 1);
            } else {
                // "off" gets the muted colour; any other non-night shift gets the sub colour.
                tvShift.setTextColor(this.getThemeColor("off".equals(nightLabel) ? "nurse_text_muted" : "nurse_text_sub"));
            }
        } else {
            tvShift.setText((CharSequence)" ");
            tvShift.setTextSize(11.0f);
        }
        cell.addView((View)tvShift);
        // Background priority is today first, then night shift, then any other stored shift;
        // resource 0 leaves days with nothing stored without a background.
        if (isToday) {
            cell.setBackgroundResource(R.drawable.bg_nurse_cal_today);
        } else if (isNight) {
            cell.setBackgroundResource(R.drawable.bg_nurse_cal_night);
        } else {
            cell.setBackgroundResource(nightLabel != null ? R.drawable.bg_nurse_cal_day : 0);
        }
        return cell;
    }

    private View createEmptyCell() {
        // Placeholder that keeps grid positions outside the month; refreshCalendar attaches no
        // click listener to it.
        TextView empty = new TextView((Context)this);
        return empty;
    }

    private void onBackClick(View v) {
        this.finish();
    }

    private void onPrevClick(View v) {
        this.adjustMonth(-1);
    }

    private void onNextClick(View v) {
        this.adjustMonth(1);
    }

    /**
     * Cancels the reminder for every day of the shown month before the month's data is cleared,
     * then shows a toast and redraws. cancelReminder rebuilds the same broadcast action and
     * date-derived request code that scheduleReminder used, so each stored alarm is matched by
     * date alone.
     */
    private void onClearClick(View v) {
        Calendar cal = Calendar.getInstance();
        cal.set(this.year, this.month, 1);
        // Field 5 is DAY_OF_MONTH; for February 2024 this gives 29 keys.
        int max = cal.getActualMaximum(5);
        int day = 1;
        while (day <= max) {
            String key = NurseShiftStore.formatDateKey(this.year, this.month, day);
            NurseShiftReminderHelper.cancelReminder((Context)this, key);
            ++day;
        }
        NurseShiftStore.clearMonth(this, this.year, this.month);
        // Month is shown 1-based; duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText((Context)this, (CharSequence)(this.getString(R.string.copy_java_nurse_shift_activity_005) + (this.month + 1) + this.getString(R.string.copy_java_nurse_shift_activity_006)), (int)0).show();
        this.refreshUi();
    }

    private void onChipClick(String key, View v) {
        // Only the chips are redrawn; the grid is unchanged because the selection affects only the
        // next tap.
        this.selectedShift = key;
        this.buildShiftChips();
    }

    private void onDayClick(int day, View v) {
        this.toggleShift(day);
    }

    /**
     * Tapping a day toggles it. If the day already holds the selected shift it is cleared and its
     * reminder cancelled; otherwise, whether empty or holding another shift, it is overwritten and
     * a reminder scheduled. For example, with "night" selected, the first tap stores "night" and
     * the second removes it. scheduleReminder adds no alarm for "off", for a shift with no start
     * time, or when the trigger time has already passed.
     */
    private void toggleShift(int day) {
        String key = NurseShiftStore.formatDateKey(this.year, this.month, day);
        String existing = NurseShiftStore.readValue(this, key);
        if (this.selectedShift.equals(existing)) {
            NurseShiftStore.writeValue(this, key, null);
            NurseShiftReminderHelper.cancelReminder((Context)this, key);
        } else {
            NurseShiftStore.writeValue(this, key, this.selectedShift);
            NurseShiftReminderHelper.scheduleReminder((Context)this, key, this.selectedShift);
        }
        // Chips and the month label are left alone because a tap does not change them.
        this.refreshCalendar();
        this.refreshStats();
    }

    /**
     * Callers pass only -1 or +1, so one wrap step is enough: month 0 of 2025 minus 1 becomes
     * month 11 of 2024.
     */
    private void adjustMonth(int delta) {
        this.month += delta;
        if (this.month < 0) {
            this.month = 11;
            --this.year;
        }
        if (this.month > 11) {
            this.month = 0;
            ++this.year;
        }
        this.refreshUi();
    }

    private void refreshUi() {
        // Month label shows month + 1, and the whole screen is redrawn for the new month.
        this.monthLabel.setText((CharSequence)(this.year + this.getString(R.string.copy_java_nurse_shift_activity_008) + (this.month + 1) + this.getString(R.string.copy_java_nurse_shift_activity_009)));
        this.buildShiftChips();
        this.refreshCalendar();
        this.refreshStats();
    }

    private void refreshCalendar() {
        int m;
        int startBlank;
        int i;
        this.dayContainer.removeAllViews();
        Calendar cal = Calendar.getInstance();
        cal.set(this.year, this.month, 1);
        // DAY_OF_WEEK runs from Sunday = 1, so firstDow is the Sunday-based column (0 to 6) of day
        // 1.
        int firstDow = cal.get(7) - 1;
        // Six rows always suffice: the worst case is firstDow 6 plus 31 days, which fills cell
        // index 36 of 42.
        int totalDays = cal.getActualMaximum(5);
        String todayKey = NurseShiftStore.todayKey();
        // fixed grid of 6 weeks x 7 days, cells outside the month stay empty
        for (i = 0; i < 42; i += 7) {
            LinearLayout row = new LinearLayout((Context)this);
            row.setOrientation(0);
            m = 0;
            while (m < 7) {
                final int dayNum;
                View cell;
                int idx = i + m;
                // Cell index idx maps to day idx - firstDow + 1. With a Wednesday start, firstDow
                // is 3, so indexes 0 to 2 give days -2 to 0 and stay empty, and index 3 is day 1.
                // startBlank is reset to 0 for cells outside the month and then serves as the flag
                // for attaching a listener.
                startBlank = dayNum = idx - firstDow + 1;
                boolean inMonth = startBlank >= 1 && dayNum <= totalDays;
                // Each cell gets a fixed 46 dp height and weight 1, so all rows keep the same
                // shape whatever the month.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, this.dp(46), 1.0f);
                p.setMargins(this.dp(2), this.dp(3), this.dp(2), this.dp(3));
                if (inMonth) {
                    cell = this.buildDayCell(this.year, this.month, dayNum, todayKey);
                } else {
                    cell = this.createEmptyCell();
                    startBlank = 0;
                }
                cell.setLayoutParams((ViewGroup.LayoutParams)p);
                if (startBlank != 0) {
                    // dayNum is final per cell, so each listener toggles its own day.
                    cell.setOnClickListener(v -> this.onDayClick(dayNum, (View)v));
                }
                row.addView(cell);
                ++m;
            }
            this.dayContainer.addView((View)row);
        }
    }

    /**
     * Counts come from NurseShiftStore.countMonth for the shown month. Total hours are cast to
     * int, which truncates, so 37.5 hours appears as 37 in both texts.
     */
    private void refreshStats() {
        NurseShiftStore.MonthStats st = NurseShiftStore.countMonth(this, this.year, this.month);
        String statsFallback = this.getString(R.string.copy_java_nurse_shift_activity_010) + st.nightCount + this.getString(R.string.copy_java_nurse_shift_activity_011) + st.dayCount + this.getString(R.string.copy_java_nurse_shift_activity_012) + (int)st.totalHours + " \u5c0f\u65f6";
        // Any configured copy for the stats key gets the tokens n, w and h filled with the night
        // count, day count and whole hours; if the result is null, the locally built string is
        // used.
        String statsText = RenderConfigProvider.fillCopyTokens(RenderConfigProvider.copyOverride(this, "NurseShiftActivity", "view.nurseshi_stat"), "n", String.valueOf(st.nightCount), "w", String.valueOf(st.dayCount), "h", String.valueOf((int)st.totalHours));
        if (statsText == null) {
            statsText = statsFallback;
        }
        this.statsView.setText((CharSequence)statsText);
        String todayShift = NurseShiftStore.getTodayShift(this);
        // Footer depends on today's date, not on the month being shown, so it stays the same while
        // paging through months.
        String footerFallback = todayShift != null ? "\u4eca\u5929(" + NurseShiftStore.todayKey() + ")\uff1a" + NurseShiftStore.getShiftLabel((String)todayShift) : "\u4eca\u5929\u8fd8\u6ca1\u586b\u73ed\u6b21\uff0c\u70b9\u4eca\u5929\u65e5\u671f\u586b\u5165\u5427";
        this.footerView.setText((CharSequence)footerFallback);
        // Text is set directly and then registered with the same fallback, as with the other
        // copy-bound views.
        this.bindCopyText(this.footerView, "view.nurseshi_footer", footerFallback);
    }
}
