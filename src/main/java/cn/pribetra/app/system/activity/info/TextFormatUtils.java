/*
 * Plain-text and date helpers for the member page. They treat null or empty input as a defined
 * result ("" or "--") instead of throwing. Dates use the yyyy-MM-dd pattern, and shiftDate relies
 * on truncateDate and formatDateFromToday.
 */
package cn.pribetra.app.system.activity.info;

import android.text.TextUtils;

import cn.pribetra.app.entity.learn.MemberCatalogBean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 会员页纯文本与日期格式化工具
 */
final class TextFormatUtils {

    static String stripParenSuffix(String service) {
        if (service == null) {
            return "";
        }
        // A full-width parenthesis is searched first, so when both kinds are present the cut falls
        // at the full-width one. "Plan (annual)" becomes "Plan"; without any parenthesis the input
        // is returned untrimmed.
        int cut = service.indexOf("（");
        if (cut < 0) {
            cut = service.indexOf("(");
        }
        return cut >= 0 ? service.substring(0, cut).trim() : service;
    }

    static String skipLeadingDigits(String s) {
        if (s == null) {
            return "";
        }
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Spaces and ASCII digits are skipped together: "12 Gold" becomes "Gold", and an
            // all-digit string becomes "".
            if (c == ' ' || (c >= '0' && c <= '9')) {
                i++;
            } else {
                break;
            }
        }
        return s.substring(i);
    }

    static String cutAtComma(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        int comma = s.indexOf(',');
        return comma >= 0 ? s.substring(0, comma) : s;
    }

    /**
     * Returns the name of the first grid whose code equals gridCode, and otherwise gridCode itself
     * ("" when it is null).
     */
    static String resolveGridName(MemberCatalogBean grids, String gridCode) {
        if (grids == null || grids.getGrids() == null) {
            return gridCode == null ? "" : gridCode;
        }
        for (MemberCatalogBean.Grid grid : grids.getGrids()) {
            if (gridCode != null && gridCode.equals(grid.getGridCode())) {
                return grid.getGridName();
            }
        }
        return gridCode == null ? "" : gridCode;
    }

    /** 以当前日期为基准偏移 N 天后格式化 */
    static String formatDateFromToday(int offsetDays) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // The long literals keep the multiplication in long, so large offsets do not overflow int.
        // A negative offset gives a past date.
        return sdf.format(new Date(System.currentTimeMillis() + offsetDays * 24L * 60L * 60L * 1000L));
    }

    /** 在日期字符串基础上偏移 N 天 */
    static String shiftDate(String dateStr, int addDays) {
        // The value is reduced to its first 10 characters first, so a trailing time part is
        // ignored. Empty input becomes "--", fails to parse, and falls back to today plus addDays.
        String plain = truncateDate(dateStr);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Date base = sdf.parse(plain);
            if (base == null) {
                return formatDateFromToday(addDays);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(base);
            cal.add(Calendar.DAY_OF_YEAR, addDays);
            return sdf.format(cal.getTime());
        } catch (Throwable ignored) {
            return formatDateFromToday(addDays);
        }
    }

    static int roundToTens(int value) {
        // Divides by ten and rounds half up, clamped at zero: 47 gives 5, 44 gives 4, and any
        // negative value gives 0.
        return Math.max(0, Math.round(value / 10f));
    }

    static String truncateDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return "--";
        }
        return date.length() > 10 ? date.substring(0, 10) : date;
    }
}
