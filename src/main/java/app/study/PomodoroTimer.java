/*
 * Keeps one process-wide focus/break countdown in static fields mirrored to AppPreferences, so it
 * survives process restarts. A running countdown lives in endTimestamp and a stopped one in
 * remainingMillis; loadState rebuilds both and stops a countdown whose end has passed. Lifecycle
 * callbacks registered by start watch the app. When the last started activity stops outside loose
 * mode, freezeOnLeave stops the clock and may arm a violation. When an activity starts again,
 * launchGuard opens PomodoroGuardActivity while armed. Mutators persist their fields through the
 * save* helpers.
 */
package app.study;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.pribetra.app.container.TaskEventReporter;
import cn.pribetra.app.system.activity.learn.PomodoroGuardActivity;
import cn.pribetra.app.system.activity.learn.PomodoroNotifyService;
import cn.pribetra.app.uilts.AppConfig;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PomodoroTimer {

    /**
     * Stored under KEY_PHASE; getPhaseLabel and getPhaseDurationMillis treat any value other than
     * PHASE_BREAK as work.
     */
    private static final int PHASE_WORK = 0;
    private static final int PHASE_BREAK = 1;
    /**
     * 1500000 ms is 25 minutes; it only seeds remainingMillis until loadState replaces it.
     */
    private static final long DEFAULT_WORK_MILLIS = 1500000L;
    /**
     * 300000 ms is 5 minutes, returned by getGraceMillis.
     */
    private static final long GRACE_MS = 300000L;
    // a finished session counts as recently stopped for 12 hours
    private static final long FRESH_BACKGROUND_WINDOW_MS = 43200000L;

    private static final String KEY_RUNNING = "pomo_running";
    private static final String KEY_END_TIME = "pomo_end_ts";
    private static final String KEY_REMAIN = "pomo_remaining";
    private static final String KEY_PHASE = "pomo_phase";
    private static final String KEY_USER_PAUSED = "pomo_user_paused";
    private static final String KEY_EXIT_FROZEN = "pomo_exit_frozen";
    private static final String KEY_ARMED = "pomo_armed";
    private static final String KEY_DONE_TODAY = "pomo_done_today";
    private static final String KEY_VIOLATIONS_TODAY = "pomo_viol_today";
    private static final String KEY_LAST_DATE = "pomo_date";

    /**
     * While running, the time left is endTimestamp minus now and remainingMillis is not kept
     * current; once stopped, remainingMillis holds the frozen amount.
     */
    private static volatile boolean running = false;
    private static volatile long endTimestamp = 0;
    private static volatile long remainingMillis = DEFAULT_WORK_MILLIS;
    private static volatile int phase = PHASE_WORK;
    /**
     * Set when leaving during an unpaused work phase counts as a violation; launchGuard acts only
     * while this is set, and clearArmed or any reset clears it.
     */
    private static volatile boolean armed = false;

    /**
     * Set only by pauseSession; while set, leaving the app neither arms a violation nor launches
     * the guard.
     */
    private static volatile boolean userPaused = false;

    /**
     * Set when leaving the app stopped the clock, by freezeOnLeave or freezeIfLoose; start and
     * every reset clear it.
     */
    private static volatile boolean exitFrozen = false;

    /**
     * Daily counters, touched only inside synchronized methods, persisted on each increment and
     * zeroed by loadState on a new day.
     */
    private static int doneToday = 0;

    private static int violationsToday = 0;

    /**
     * Activities between onActivityStarted and onActivityStopped; reaching zero is treated as
     * leaving the app.
     */
    private static int startedActivityCount = 0;

    /**
     * Kept in memory only; stops launchGuard from opening a second guard until
     * setGuardLaunched(false) is called.
     */
    private static volatile boolean guardLaunched = false;
    /**
     * Set by loadState when it stops a countdown that ended at most 12 hours ago;
     * consumeRecentlyStopped reads and clears it.
     */
    private static volatile boolean recentlyStopped = false;
    private static volatile boolean callbacksRegistered = false;

    public static String getMode() {
        return AppConfig.getPomodoroStrictMode();
    }
    /**
     * Exact string match on the configured mode; any other value makes both this and isStrictMode
     * false, and only loose mode skips freezeOnLeave when the app is left.
     */
    public static boolean isLooseMode() {
        return "loose".equals(getMode());
    }
    public static boolean isStrictMode() {
        return "strict".equals(getMode());
    }

    public static boolean isPomodoroEnabled() {
        return AppConfig.isSubjectToolsEnabled();
    }
    public static boolean isNotificationEnabled() {
        return AppConfig.isPomodoroNotifyEnabled();
    }

    public static int getLimit() {
        return AppConfig.getPomodoroGuardQuestions();
    }

    public static int getWorkMillis() {
        return AppConfig.getPomodoroBreakMin() * 60 * 1000;
    }
    public static int getBreakMillis() {
        return AppConfig.getPomodoroFocusMin() * 60 * 1000;
    }
    public static long getGraceMillis() {
        return GRACE_MS;
    }

    /**
     * Overwrites every persisted field from preferences, dropping unsaved in-memory changes;
     * guardLaunched is not touched.
     */
    public static synchronized void loadState() {
        AppPreferences prefs = AppPreferences.getInstance();
        running = prefs.getBoolean(KEY_RUNNING, false);
        endTimestamp = prefs.getLong(KEY_END_TIME, 0);
        // A missing key yields the work-phase duration, matching getPhaseDurationMillis for
        // PHASE_WORK.
        remainingMillis = prefs.getLong(KEY_REMAIN, getBreakMillis());
        phase = prefs.getIntOrDefault(KEY_PHASE, PHASE_WORK);
        userPaused = prefs.getBoolean(KEY_USER_PAUSED, false);
        exitFrozen = prefs.getBoolean(KEY_EXIT_FROZEN, false);
        armed = prefs.getBoolean(KEY_ARMED, false);
        doneToday = prefs.getIntOrDefault(KEY_DONE_TODAY, 0);
        violationsToday = prefs.getIntOrDefault(KEY_VIOLATIONS_TODAY, 0);
        String today = getTodayKey();
        // On a new calendar day both daily counters restart at zero and the new day key is stored.
        if (!today.equals(prefs.getStringOrDefault(KEY_LAST_DATE, ""))) {
            prefs.putString(KEY_LAST_DATE, today);
            prefs.putInt(KEY_DONE_TODAY, 0);
            prefs.putInt(KEY_VIOLATIONS_TODAY, 0);
            doneToday = 0;
            violationsToday = 0;
        }
        // An end that passed while the app was away stops the countdown. Example: ended at 10:00
        // and loaded at 10:05 gives a negative difference, so running becomes false, and
        // recentlyStopped is true because 300000 ms is within 12 hours.
        if (running && (endTimestamp - System.currentTimeMillis()) <= 0) {
            running = false;
            saveRunning();
            recentlyStopped = (System.currentTimeMillis() - endTimestamp) <= FRESH_BACKGROUND_WINDOW_MS;
        }
        // A stopped timer with nothing left is refilled with the current phase's full duration.
        if (!running && remainingMillis <= 0) {
            remainingMillis = getPhaseDurationMillis();
        }
    }

    private static String getTodayKey() {
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }

    /**
     * Runs when the last activity stops outside loose mode. After reloading, a running countdown
     * is frozen; if it is an unpaused work phase with time left, it is also armed and counted. A
     * session already frozen by leaving but not yet armed is armed and counted. Anything else
     * returns without writing. Example: 600000 ms before the end, remainingMillis becomes 600000,
     * armed is set and violationsToday grows by one.
     */
    public static synchronized void freezeOnLeave() {
        loadState();
        if (running) {
            long left = endTimestamp - System.currentTimeMillis();
            // Clamped so an overdue end stores 0, and a zero remainder counts no violation.
            remainingMillis = Math.max(0, left);
            running = false;
            exitFrozen = true;
            if (phase == PHASE_WORK && !userPaused && remainingMillis > 0) {
                armed = true;
                violationsToday += 1;
                AppPreferences.getInstance().putInt(KEY_VIOLATIONS_TODAY, violationsToday);
            }
            saveRunning();
            saveRemaining();
            saveExitFrozen();
        } else if (exitFrozen && !userPaused && phase == PHASE_WORK
                && remainingMillis > 0 && !armed) {
            // Catches a session frozen without arming, as freezeIfLoose leaves it; the armed check
            // keeps one leave from being counted twice.
            armed = true;
            violationsToday += 1;
            AppPreferences.getInstance().putInt(KEY_VIOLATIONS_TODAY, violationsToday);
        } else {
            return;
        }
        saveArmed();
    }

    /**
     * Runs when the first activity starts. Opens the guard only when a violation is armed with
     * time left, the user did not pause, and no guard is already launched. The flag is set before
     * startActivity and rolled back if it throws, so a later start can retry.
     */
    public static synchronized void launchGuard(Context ctx) {
        loadState();
        if (!armed || remainingMillis <= 0 || userPaused) return;
        if (guardLaunched) return;
        if (ctx == null) return;
        guardLaunched = true;
        try {
            Intent intent = new Intent(ctx, PomodoroGuardActivity.class);
            // Needed because ctx may be a non-activity Context, which can start an activity only
            // into a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            guardLaunched = false;
        }
    }

    public static synchronized void setGuardLaunched(boolean launched) {
        guardLaunched = launched;
    }

    public static synchronized boolean isGuardLaunched() {
        return guardLaunched;
    }

    /**
     * Works on in-memory state without loadState, and userPaused keeps a later leave from
     * counting. Example: 90 s before the end, remainingMillis becomes 90000.
     */
    public static synchronized void pauseSession(Context ctx) {
        if (!running) return;
        long left = endTimestamp - System.currentTimeMillis();
        remainingMillis = Math.max(0, left);
        running = false;
        userPaused = true;
        saveRunning();
        saveUserPaused();
        saveRemaining();
        updateNotification(ctx);
    }

    /**
     * Registers callbacks first so leaving is caught from the first session. Resumes from
     * remainingMillis, or from a full phase if nothing is left: 90000 ms left at time T gives
     * endTimestamp T + 90000. armed stays as loaded.
     */
    public static synchronized void start(Context ctx) {
        registerLifecycle(ctx);
        loadState();
        if (remainingMillis <= 0) remainingMillis = getPhaseDurationMillis();
        endTimestamp = System.currentTimeMillis() + remainingMillis;
        running = true;
        exitFrozen = false;
        userPaused = false;
        saveRunning();
        saveExitFrozen();
        saveUserPaused();
        saveRemaining();
        updateNotification(ctx);
    }

    public static synchronized void clearExitFrozen() {
        exitFrozen = false;
        saveExitFrozen();
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized long getRemainingMillis() {
        if (running) {
            long left = endTimestamp - System.currentTimeMillis();
            return left < 0 ? 0 : left;
        }
        return remainingMillis;
    }

    public static synchronized boolean isExitFrozen() {
        return exitFrozen;
    }

    public static synchronized boolean isArmed() {
        return armed;
    }

    /**
     * True for a session frozen by leaving, not paused, with time left and no violation counted
     * yet, which is the state freezeIfLoose leaves.
     */
    public static synchronized boolean isPendingViolation() {
        loadState();
        return exitFrozen && !userPaused && !armed && remainingMillis > 0;
    }

    public static synchronized void clearArmed() {
        armed = false;
        saveArmed();
    }

    public static synchronized int getViolationsToday() {
        return violationsToday;
    }

    public static synchronized boolean isUserPaused() {
        return userPaused;
    }

    public static synchronized int getPhase() {
        return phase;
    }

    public static String getPhaseLabel() {
        return phase == PHASE_BREAK ? "休息" : "专注";
    }

    /**
     * The break phase reads getWorkMillis and the work phase reads getBreakMillis; loadState and
     * setPhase pair them the same way, so changing one pairing means changing all three.
     */
    public static int getPhaseDurationMillis() {
        return phase == PHASE_BREAK ? getWorkMillis() : getBreakMillis();
    }

    public static synchronized void setPhase(int newPhase) {
        // Returns early only when already in this phase and stopped; the same phase while running
        // still stops and refills. Unlike switchPhase, it takes no Context and does not refresh
        // the notification.
        if (phase == newPhase && !running) return;
        phase = newPhase;
        running = false;
        userPaused = false;
        exitFrozen = false;
        armed = false;
        remainingMillis = (phase == PHASE_BREAK) ? getWorkMillis() : getBreakMillis();
        endTimestamp = 0;
        saveRunning();
        saveRemaining();
        savePhase();
        saveUserPaused();
        saveExitFrozen();
        saveArmed();
    }

    public static synchronized void reset(Context ctx) {
        running = false;
        userPaused = false;
        exitFrozen = false;
        armed = false;
        remainingMillis = getPhaseDurationMillis();
        endTimestamp = 0;
        saveRunning();
        saveRemaining();
        saveExitFrozen();
        saveArmed();
        saveUserPaused();
        updateNotification(ctx);
    }

    public static synchronized void resetSession(Context ctx) {
        running = false;
        armed = false;
        exitFrozen = false;
        userPaused = false;
        remainingMillis = getPhaseDurationMillis();
        endTimestamp = 0;
        saveRunning();
        saveRemaining();
        saveExitFrozen();
        saveArmed();
        saveUserPaused();
        updateNotification(ctx);
    }

    public static synchronized void switchPhase(Context ctx) {
        running = false;
        exitFrozen = false;
        armed = false;
        phase = (phase == PHASE_BREAK) ? PHASE_WORK : PHASE_BREAK;
        remainingMillis = getPhaseDurationMillis();
        endTimestamp = 0;
        saveRunning();
        saveRemaining();
        savePhase();
        saveExitFrozen();
        saveArmed();
        saveUserPaused();
        updateNotification(ctx);
    }

    /**
     * The service runs only while a work phase is running with notifications enabled, and any
     * other state stops it. Failures are logged and swallowed, so the state change that triggered
     * the call stands.
     */
    private static void updateNotification(Context ctx) {
        if (ctx == null) return;
        try {
            if (isNotificationEnabled() && running && phase == PHASE_WORK) {
                PomodoroNotifyService.startNotifyService(ctx);
            } else {
                PomodoroNotifyService.stopNotifyService(ctx);
            }
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    public static void refreshNotification(Context ctx) {
        updateNotification(ctx);
    }

    /**
     * If the application context is not an Application or registration throws, callbacksRegistered
     * stays false and a later call retries.
     */
    public static void registerLifecycle(Context ctx) {
        if (callbacksRegistered || ctx == null) return;
        try {
            Context app = ctx.getApplicationContext();
            if (!(app instanceof Application)) return;
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityStarted(Activity a) {
                    startedActivityCount++;
                    if (startedActivityCount == 1) launchGuard(a);
                }
                @Override public void onActivityStopped(Activity a) {
                    startedActivityCount--;
                    // Clamping absorbs stops of activities started before registration, which were
                    // never counted.
                    if (startedActivityCount <= 0) {
                        startedActivityCount = 0;
                        if (!isLooseMode()) freezeOnLeave();
                    }
                }
                @Override public void onActivityCreated(Activity a, Bundle b) { }
                @Override public void onActivityResumed(Activity a) { }
                @Override public void onActivityPaused(Activity a) { }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                @Override public void onActivityDestroyed(Activity a) { }
            });
            callbacksRegistered = true;
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Counts a finished session, grants study credit and reports focus_done; reporting failures
     * are logged and ignored, and timer state is untouched.
     */
    public static synchronized void recordDone(Context ctx) {
        doneToday += 1;
        AppPreferences.getInstance().putInt(KEY_DONE_TODAY, doneToday);
        StudyCredit.grantStudyCredit(ctx, "pomodoro", 1, StudyCredit.getToolReward("pomodoro"));
        try {
            TaskEventReporter.reportOnce("focus_done");
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    public static synchronized int getDoneToday() {
        return doneToday;
    }

    public static synchronized boolean consumeRecentlyStopped() {
        boolean val = recentlyStopped;
        recentlyStopped = false;
        return val;
    }

    private static void saveRunning() {
        AppPreferences.getInstance().putBoolean(KEY_RUNNING, running);
        AppPreferences.getInstance().putLong(KEY_END_TIME, endTimestamp);
    }
    private static void saveRemaining() {
        AppPreferences.getInstance().putLong(KEY_REMAIN, remainingMillis);
    }
    private static void savePhase() {
        AppPreferences.getInstance().putInt(KEY_PHASE, phase);
    }
    private static void saveUserPaused() {
        AppPreferences.getInstance().putBoolean(KEY_USER_PAUSED, userPaused);
    }
    private static void saveExitFrozen() {
        AppPreferences.getInstance().putBoolean(KEY_EXIT_FROZEN, exitFrozen);
    }
    private static void saveArmed() {
        AppPreferences.getInstance().putBoolean(KEY_ARMED, armed);
    }

    /**
     * Loose-mode counterpart of freezeOnLeave: it freezes the clock and sets exitFrozen but
     * neither arms nor counts, leaving that to freezeOnLeave's second branch. It does not reload
     * state.
     */
    public static synchronized void freezeIfLoose() {
        if (!running) return;
        if (!isLooseMode()) return;
        long left = endTimestamp - System.currentTimeMillis();
        remainingMillis = Math.max(0, left);
        running = false;
        exitFrozen = true;
        saveRunning();
        saveRemaining();
        saveExitFrozen();
    }
}
