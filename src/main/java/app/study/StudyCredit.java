/*
 * Records one study action for the current user. It adds the question count to a per-user daily
 * answer total and marks today's streak. When a positive reward is given and the coin balance
 * increase succeeds, it also adds the reward to a per-user daily grant total. getToolReward maps a
 * tool id to its configured coin reward. Every failure is logged and swallowed.
 */
package app.study;

import android.content.Context;
import android.util.Log;

import cn.pribetra.app.uilts.AppConfig;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.StreakUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 学习工具统一积分入口。
 * 做一次记录一次（先 questionCount 再 coin）。
 */
public final class StudyCredit {

    /**
     * @param questionCount 本次计入的题数，最少 1。
     * @param coinReward    本次奖励；小于等于 0 不加币。
     */
    public static void grantStudyCredit(Context context, String tag, int questionCount, int coinReward) {
        try {
            String uid = getUserId();
            // Without a user id nothing is recorded at all.
            if (uid.isEmpty()) {
                return;
            }
            // A count of zero or less is counted as 1. For example, if the stored total is 3 and
            // questionCount is 0, the new total is 4.
            if (questionCount <= 0) {
                questionCount = 1;
            }
            String date = getTodayDate();
            // 做一次记录一次
            String todayAnswerKey = "today_answer_" + uid + "_" + date;
            int prev = AppPreferences.getInstance().getIntOrDefault(todayAnswerKey, 0);
            AppPreferences.getInstance().putInt(todayAnswerKey, prev + questionCount);

            StreakUtils.markToday(uid);

            // The grant total grows only when addBalance reports success. A failed grant is still
            // logged with granted=false.
            if (coinReward > 0 && context != null) {
                boolean ok = CoinManager.addBalance(context, coinReward);
                if (ok) {
                    String grantKey = "coin_grant_" + uid + "_" + date;
                    int per = AppPreferences.getInstance().getIntOrDefault(grantKey, 0);
                    AppPreferences.getInstance().putInt(grantKey, per + coinReward);
                }
                Log.i("StudyCredit", "tool=" + tag + " coin=" + coinReward + " granted=" + ok);
            }
            Log.i("StudyCredit", "tool=" + tag + " q=" + questionCount + " todayAnswer=" + (prev + questionCount));
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    /**
     * Only "pomodoro" and "bedtime" have rewards. Any other id, null, or a config failure returns
     * 0.
     */
    public static int getToolReward(String toolId) {
        try {
            if ("pomodoro".equals(toolId)) {
                return AppConfig.getPomodoroCoinReward();
            }
            if ("bedtime".equals(toolId)) {
                return AppConfig.getBedtimeCoinReward();
            }
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
        return 0;
    }

    private static String getUserId() {
        try {
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            // A missing or blank stored id becomes "", which makes grantStudyCredit skip
            // recording.
            return uid == null ? "" : uid.trim();
        } catch (Throwable t) {
            LogUtils.logError(t);
            return "";
        }
    }

    private static String getTodayDate() {
        // Formats with the device's default time zone, so the day boundary follows local time.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }
}
