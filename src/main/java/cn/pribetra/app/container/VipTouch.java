/*
 * Gates and tracks member-center prompts shown at several spots in the app. shouldShow, markShown
 * and close keep per-touch flags in preferences, under keys that include today's date, so each new
 * day starts with no flags set. goVipCenter opens the member center with a source attached, and
 * recordSource keeps only the latest source. Callers check shouldShow before showing a prompt and
 * call markShown afterwards, since shouldShow writes nothing itself.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 会员接触点辅助。各接触点共用三件事：
 * <ul>
 *   <li>每日每点各秀一次（{@link #shouldShow} 守门，key 含日期）；</li>
 *   <li>本地点关闭后该点当日不再秀（{@link #close}）；</li>
 *   <li>点击跳会员中心并带来源（{@link #goVipCenter}）。</li>
 * </ul>
 */
public final class VipTouch {

    private static final String TAG = "VipTouch";

    /** 接触点来源 id */
    public static final String SOURCE_QB_GRID      = "qb_grid";
    public static final String SOURCE_EXAM_BANNER  = "exam_banner";
    public static final String SOURCE_REPORT_CARD  = "report_card";
    public static final String SOURCE_RHYME_LINE   = "rhyme_line";
    public static final String SOURCE_VIDEO_TRY    = "video_try";

    /** 卡片引流来源 id */
    public static final String SOURCE_DISCOVER_CARD = "discover_card";
    public static final String SOURCE_MINE_CARD    = "mine_card";
    public static final String SOURCE_MINE_PLAN     = "mine_plan";

    /** 跳会员中心时携带来源的 extra key */
    public static final String EXTRA_SOURCE = "source";

    private static final String TOUCH_EXAM_BANNER = "2";
    private static final String TOUCH_QB_GRID = "1";
    private static final String TOUCH_REPORT_CARD = "3";
    private static final String TOUCH_RHYME_LINE = "4";
    private static final String TOUCH_VIDEO_TRY = "5";

    /** 接触点 id */
    public static String touchQbGrid()      { return "1"; }
    /**
     * Each accessor returns the id that shownKey and closedKey embed, so the same string must be
     * passed to shouldShow, markShown and close for one touch.
     */
    public static String touchExamBanner()  { return "2"; }
    public static String touchReportCard()  { return "3"; }
    public static String touchRhymeLine()   { return "4"; }
    public static String touchVideoTry()    { return "5"; }

    private VipTouch() {
    }

    /** 今日日期 yyyyMMdd；出错返回 "00000000"。 */
    public static String today() {
        try {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe;
            // Locale.US keeps the digits ASCII whatever the device locale, so keys stay stable
            // across locale changes.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            return sdf.format(new Date());
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return "00000000";
        }
    }

    /** 是否该接触点该秀——当点当日未关闭且未秀过时返回 true。 */
    public static boolean shouldShow(Context ctx, String touch) {
        if (touch == null || touch.isEmpty()) {
            return false;
        }
        try {
            AppPreferences prefs = AppPreferences.getInstance();
            // Today's close flag wins: a touch closed today stays hidden even if it was never
            // shown.
            if (prefs.getBoolean(closedKey(touch), false)) {
                return false;
            }
            return !prefs.getBoolean(shownKey(touch), false);
        } catch (Throwable t) {
            // Any preference error hides the touch rather than showing it.
            return false;
        }
    }

    /** 记录当点当日已秀过。 */
    public static void markShown(String touch) {
        if (touch == null || touch.isEmpty()) {
            return;
        }
        try {
            AppPreferences.getInstance().putBoolean(shownKey(touch), Boolean.TRUE);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** 本地点关闭——当日同点不再秀，并隐藏传入的行。 */
    public static void close(String touch, View row) {
        try {
            AppPreferences.getInstance().putBoolean(closedKey(touch), Boolean.TRUE);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        // The row is hidden even when saving the flag fails, so the prompt still disappears from
        // the current screen.
        if (row != null) {
            row.setVisibility(View.GONE);
        }
    }

    /**
     * 点击接触点 → 跳会员中心，来源放在 {@link #EXTRA_SOURCE}。
     * <p>五 Tab 结构直接打开 {@link VipCenterActivity}，否则打开 {@link MainActivity} 并带 goVip 标记。
     */
    public static void goVipCenter(Context ctx, String source) {
        if (ctx == null) {
            return;
        }
        try {
            Intent i;
            // In the five-tab layout the member center opens directly; otherwise MainActivity
            // receives the goVip flag and handles the switch.
            if (UiStructure.isFiveTab(ctx)) {
                i = new Intent(ctx, VipCenterActivity.class);
            } else {
                i = new Intent(ctx, MainActivity.class);
                i.putExtra("goVip", true);
            }
            if (source != null && !source.isEmpty()) {
                i.putExtra(EXTRA_SOURCE, source);
            }
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; an
            // Activity context keeps the target in its own task.
            if (!(ctx instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(i);
        } catch (Throwable t) {
            // Failures only log a warning, so a tap on a touch point cannot crash the caller.
            Log.w(TAG, "goVipCenter failed: " + t);
        }
    }

    /**
     * 记录最近一次接触点来源到 sp（覆写）。
     */
    public static void recordSource(String source) {
        if (source == null || source.isEmpty()) {
            return;
        }
        try {
            AppPreferences.getInstance().putString("vip_touch_last_source", source);
            Log.i(TAG, "touch source=" + source);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    // —— 内部 ——

    private static String shownKey(String touch) {
        // The key joins the touch id with today's yyyyMMdd string, so a new day gives a fresh key
        // that reads false by default.
        return "vip_touch_shown_" + touch + "_" + today();
    }

    private static String closedKey(String touch) {
        return "vip_touch_closed_" + touch + "_" + today();
    }
}
