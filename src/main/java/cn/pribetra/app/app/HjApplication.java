/*
 * Application subclass holding process-wide state: a static list of live activities, the database
 * session, the singleton instance, the current-activity reference and a three-thread executor.
 * onCreate sets the instance and the activity list, starts libraries, registers the headset/power
 * receiver and installs lifecycle callbacks that keep the list in sync and apply theme, layout and
 * page shell to each activity. startBackgroundInit is called separately; until its thread runs,
 * getDaoSession and getCurrentActivity return null. getResources forces the font scale and the
 * night bit to the app's own settings on every call.
 */
package cn.pribetra.app.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.emoji.text.EmojiCompat;
import androidx.multidex.MultiDex;

import app.emojicompat.BackgroundEmojiConfig;
import app.reminder.AlarmScheduler;
import app.reminder.BedtimeNotifier;
import app.reminder.BedtimeReporter;
import io.reactivex.schedulers.Schedulers;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.ScreenBridge;
import cn.pribetra.app.container.ThemeManager;
import cn.pribetra.app.container.TierManager;
import cn.pribetra.app.container.page.PageShell;
import cn.pribetra.app.nursenews.bean.DaoMaster;
import cn.pribetra.app.nursenews.bean.DaoSession;
import cn.pribetra.app.system.activity.nurse.NurseShiftReminderHelper;
import cn.pribetra.app.system.activity.nurse.NurseShiftStore;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.theme.ThemeColors;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CrashHandler;
import cn.pribetra.app.uilts.DeviceInfo;
import cn.pribetra.app.uilts.ErrorLogger;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.uilts.Warmup;

import ralvitro.RalviTroGuard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.bumptech.glide.request.target.ViewTarget;

import receiver.HeadsetPowerReceiver;

import org.litepal.LitePal;

public class HjApplication extends Application {
    /**
     * Created in onCreate, so the static helpers below dereference null if called earlier. Entries
     * are kept in creation order, so the newest page is last.
     */
    public static LinkedList<Activity> activityStack;

    private ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Set only by the callbacks from registerCurrentActivityTracker; stays null before they are
     * registered and when findTopActivity finds no live page.
     */
    private Activity currentActivity = null;

    public static void addActivity(Activity activity) {
        // The contains check makes a repeated add of the same instance a no-op.
        if (activity != null && !activityStack
                .contains(activity)) {
            activityStack.add(activity);
        }
    }

    public static void finishAllActivities() {
        for (Activity activity : activityStack) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing at once means the removeActivity calls from the later destroy callbacks find
        // nothing left to remove.
        activityStack.clear();
    }

    /** 退出应用：结束所有仍在栈中的页面。 */
    public static void exitApp() {
        finishAllActivities();
    }

    public static List<Activity> getActivityStack() {
        return activityStack;
    }

    private static DaoSession daoSession;

    public static DaoSession getDaoSession() {
        return daoSession;
    }

    // 使用单例方式获取 Application
    private static HjApplication instance;

    public static HjApplication getInstance() {
        return instance;
    }

    /**
     * 监听耳机插拔与电源接入的广播接收器。
     */
    private static HeadsetPowerReceiver headsetReceiver;

    /**
     * This is registered from the background thread in startBackgroundInit. Until it runs,
     * currentActivity stays null.
     */
    private void registerCurrentActivityTracker() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle arg1) {
                // Created, started, resumed and paused each overwrite the reference. Example: when
                // A pauses and B is created, started and resumed, the value ends as B.
                currentActivity = activity;
                ErrorLogger.logVerbose("onActivityCreated===", "" + String.valueOf(currentActivity));
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // 当前页被销毁时，自栈顶向下找一个仍存活、未结束的 Activity 作为当前页。
                if (currentActivity == activity) {
                    currentActivity = findTopActivity();
                }
                ErrorLogger.logVerbose("onActivityDestroyed===", "" + String.valueOf(currentActivity));
            }

            @Override
            public void onActivityPaused(Activity activity) {
                currentActivity = activity;
                ErrorLogger.logVerbose("onActivityPaused===", "" + String.valueOf(currentActivity));
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                ErrorLogger.logVerbose("onActivityResumed===", "" + String.valueOf(currentActivity));
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle arg1) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
                ErrorLogger.logVerbose("onActivityStarted===", "" + String.valueOf(currentActivity));
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Stop only fills an empty reference, so when A stops after B resumed, the value
                // stays B.
                if (currentActivity == null) {
                    currentActivity = activity;
                }
                ErrorLogger.logVerbose("onActivityStopped===", "" + String.valueOf(currentActivity));
            }
        });
    }

    /**
     * 该 Activity 的主题是否为透明窗口（windowIsTranslucent）。
     */
    private static boolean isTranslucent(Activity activity) {
        if (activity == null) return false;
        try {
            android.util.TypedValue tv = new android.util.TypedValue();
            // resolveRefs is true, so a boolean defined through a reference is followed; a nonzero
            // data value means the flag is true.
            return activity.getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, tv, true)
                    && tv.data != 0;
        } catch (Exception e) {
            ErrorLogger.logIgnored(e);
        }
        return false;
    }

    /**
     * 让所有还活着、未结束的 Activity 重建一遍。
     */
    public static void recreateActivities() {
        try {
            // Walks a copy, because recreation triggers destroy and create callbacks that remove
            // and add entries in the live list.
            for (Activity activity : new ArrayList<>(activityStack)) {
                if (activity == null || activity.isFinishing()) continue;
                try {
                    activity.recreate();
                } catch (Exception e) {
                    ErrorLogger.logIgnored(e);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logIgnored(e);
        }
    }

    public static void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    // 为今天起 7 天内非休息的班次排提醒，并排好其它提醒任务。
    private void scheduleNurseReminders() {
        try {
            Calendar calendar = Calendar.getInstance();
            // Covers today plus the next 6 days. Calendar.MONTH is 0-based and is passed
            // unchanged, so formatDateKey receives 0 for January.
            for (int i = 0; i < 7; i++) {
                String dateKey = NurseShiftStore.formatDateKey(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                String shift = NurseShiftStore.readValue(this, dateKey);
                // Days with no stored value or with "off" are skipped; for example, a stored "day"
                // for today schedules a reminder under today's key with "day".
                if (shift != null && !"off".equals(shift)) {
                    NurseShiftReminderHelper.scheduleReminder(this, dateKey, shift);
                }
                // DAY_OF_YEAR rolls over month and year, so Dec 31 is followed by Jan 1 of the
                // next year.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            if (AlarmScheduler.isAlarmEnabled()) {
                AlarmScheduler.rescheduleAll(this);
            }
            BedtimeNotifier.refreshBedtimeReminder(this);
            BedtimeReporter.scheduleReport(this);
        } catch (Throwable e) {
            ErrorLogger.logIgnored(e);
        }
    }

    private void initDatabase() {
        // Opening the writable database creates the file if it is absent; this runs on the thread
        // from startBackgroundInit, not in onCreate.
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(this, "pribetra91.db", null)
                .getWritableDatabase();
        // daoSession stays null until the thread started by startBackgroundInit reaches this line.
        daoSession = new DaoMaster(db).newSession();
    }

    private Activity findTopActivity() {
        try {
            List<Activity> list = getActivityStack();
            if (list != null) {
                // Scans from the end because the newest page is last. Example: for [A, B
                // finishing, C destroyed] it returns A; it returns null if none qualify or the
                // list is null.
                for (int i = list.size() - 1; i >= 0; i--) {
                    Activity activity = list.get(i);
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        return activity;
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logIgnored(e);
        }
        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, makes classes in secondary dex files loadable for
        // everything onCreate touches.
        MultiDex.install(base);
    }

    /** 是否已至少调用过一次 updateConfiguration。 */
    private static volatile boolean resourcesConfigured = false;

    @Override
    public Resources getResources() {
        // Runs on every resource lookup, so the checks below call updateConfiguration only when a
        // value really differs, or on the first call.
        Resources r = super.getResources();
        if (r != null) {
            Configuration cfg = r.getConfiguration();
            if (cfg != null) {
                // 字号档位：基础配置的 fontScale 与 TierManager 的档位不一致时改为档位值。
                float tierScale = TierManager.getFontScale(this);
                boolean cfgChanged = false;
                // Example: a tier scale of 1.15 against a configured 1.0 rewrites fontScale to
                // 1.15 and marks the config changed.
                if (cfg.fontScale != tierScale) {
                    cfg.fontScale = tierScale;
                    cfgChanged = true;
                }
                // 夜间（MODE_NIGHT_YES=32 / NO=16）：按 ThemeManager 的设置同步 uiMode 的夜间位。
                int wantNight = ThemeManager.isNight(this)
                        ? (int) Configuration.UI_MODE_NIGHT_YES
                        : (int) Configuration.UI_MODE_NIGHT_NO;
                if ((cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) != wantNight) {
                    // Clears the night bits, then ORs in the wanted mode. Example: uiMode 17
                    // (NIGHT_NO 16 | TYPE_NORMAL 1) wanting night gives 17 & ~48 = 1, then 1 | 32
                    // = 33.
                    cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | wantNight;
                    cfgChanged = true;
                }
                // 仅当刚改了基础配置或从未更新过时才 updateConfiguration。
                if (cfgChanged || !resourcesConfigured) {
                    r.updateConfiguration(cfg, r.getDisplayMetrics());
                    resourcesConfigured = true;
                }
            }
        }
        // Wrapped on every call, so callers always get the ThemeApplier view of the updated
        // resources.
        return ThemeApplier.wrapResources(r);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must be created before the lifecycle callbacks below can fire, because they add to and
        // remove from it.
        activityStack = new LinkedList<>();

        EmojiCompat.init(new BackgroundEmojiConfig(this));

        LitePal.initialize(instance);

        // 用户同意后才排班次提醒并上传缓存的崩溃信息
        if (UserAgreementManager.isAgreed()) {
            scheduleNurseReminders();
            try { CrashHandler.uploadCachedCrashes(instance); } catch (Throwable ignored) { ErrorLogger.logIgnored(ignored); }
        }

        try {
            ViewTarget.setTagId(R.id.glide_request_tag);
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
        }

        RalviTroGuard.scanInBackground(instance);

        // 注册耳机插拔、电源接入广播
        try {
            headsetReceiver = new HeadsetPowerReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.HEADSET_PLUG");
            intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
            registerReceiver(headsetReceiver, intentFilter);
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
        }

        cn.pribetra.app.container.RuntimePackaging.restore(this);

        // 以夜间配置取 color_bg，作为 ThemeColors 的兜底背景色。
        try {
            // Copies the current configuration and forces the night bit, so color_bg is resolved
            // as its night value whatever mode the app is in.
            Configuration nightCfg = new Configuration(getResources().getConfiguration());
            nightCfg.uiMode = (nightCfg.uiMode & ~android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    | android.content.res.Configuration.UI_MODE_NIGHT_YES;
            ThemeColors.setFallbackBg(createConfigurationContext(nightCfg).getResources()
                    .getColor(R.color.color_bg));
        } catch (Exception e) { ErrorLogger.logIgnored(e); }

        // 配置变更时对当前顶层页面补一次自动接壳。
        try {
            RenderConfigProvider.addConfigListener(new RenderConfigProvider.OnConfigChanged() {
                @Override
                public void onConfigChanged() {
                    try {
                        android.app.Activity top = getCurrentActivity();
                        // getCurrentActivity is null until the background tracker is registered,
                        // so the fallback search also covers that early window.
                        if (top == null || top.isFinishing() || top.isDestroyed()) {
                            top = findTopActivity();   // 当前引用可能指向已结束的页面，换找仍存活的顶层
                        }
                        android.util.Log.i("PageShell", "配置变更回调：当前页=" + (top == null ? "null" : top.getClass().getSimpleName()));
                        // Null means no live page was found, and nothing is adopted.
                        if (top != null) PageShell.autoAdopt(top);
                    } catch (Throwable ignored) { ErrorLogger.logIgnored(ignored); }
                }
            });
            android.util.Log.i("PageShell", "配置变更监听已登记（配置到手后补一次自动接壳）");
        } catch (Throwable ignored) { ErrorLogger.logIgnored(ignored); }

        cn.pribetra.app.container.StayEventReporter.install(this);

        // 注册Activity生命周期管理
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                try {
                    addActivity(activity);
                } catch (Exception ignored) {
                    ErrorLogger.logIgnored(ignored);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                try {
                    // 给内容区着色并挂上主题监听。
                    ThemeApplier.applyTheme(activity.findViewById(android.R.id.content));
                    ThemeApplier.attachWatch(activity.findViewById(android.R.id.content));
                    // 透明主题的 Activity 跳过后续的页面背景处理。
                    if (isTranslucent(activity)) return;
                    // The count of changed views is used only in the log line below.
                    int pbChanged = cn.pribetra.app.container.PackagingAttrs.applyPageBackgroundTree(
                            activity, activity.findViewById(android.R.id.content));
                    android.util.Log.i("PageBg", "[PageBg] apply activity="
                            + activity.getClass().getSimpleName() + " changed=" + pbChanged);
                    cn.pribetra.app.container.page.PageShell.autoAdopt(activity);
                    cn.pribetra.app.container.RenderConfigProvider.touch(activity);
                } catch (Exception ignored) {
                    ErrorLogger.logIgnored(ignored);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) {
                try {
                    ScreenBridge.noteResumed(activity);
                    String key = ScreenBridge.screenKey(activity);
                    String pageCode = ScreenBridge.pageCodeOf(activity);
                    // The copied count is used only for logging; the overrides are applied by this
                    // call itself.
                    int copied = ScreenBridge.applyCopyOverrides(activity, pageCode);
                    cn.pribetra.app.container.layout.LayoutApplier.applyToActivity(activity);
                    cn.pribetra.app.container.ThemeManager.applyEyeCare(activity);
                    android.util.Log.i("YhzjScreen", "[YhzjScreen] screen=" + key
                            + " page=" + pageCode
                            + " copied=" + copied
                            + " frag=" + ScreenBridge.fragmentDigest(activity));
                    ScreenBridge.watchScreenChanges(activity);
                    // Adoption runs on resume as well as on start, so a page reached by returning
                    // to it is also covered.
                    PageShell.autoAdopt(activity);
                } catch (Exception ignored) {
                    ErrorLogger.logIgnored(ignored);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                ScreenBridge.notePaused(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                /* no-op */
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                try {
                    removeActivity(activity);
                } catch (Exception ignored) {
                    ErrorLogger.logIgnored(ignored);
                }
                // 摘掉 onActivityStarted 里挂上的主题监听。
                try {
                    // Looks up the same content view that onActivityStarted watched, so the watch
                    // is removed from that view.
                    android.view.View c = activity == null ? null : activity.findViewById(android.R.id.content);
                    if (c != null) ThemeApplier.detachWatch(c);
                } catch (Throwable t) { ErrorLogger.logIgnored(t); }
            }
        });
    }

    /**
     * Each call starts a new thread. The database and SDK work runs on an RxJava io thread, while
     * this thread goes on to register the tracker without waiting for it.
     */
    public void startBackgroundInit() {
        new Thread() {
            private void initSdk(String s) throws Exception {
                // Crash handling, device id storage and warm-up run only after the user agrees;
                // the database is opened either way.
                if (UserAgreementManager.isAgreed()) {
                    CrashHandler.getInstance().init(HjApplication.this.getApplicationContext());
                    String deviceId = DeviceInfo.getDeviceId();
                    AppPreferences.getInstance().putString("device", deviceId);
                    Warmup.warmUp(HjApplication.this.getApplicationContext());
                }
                HjApplication.this.initDatabase();
            }

            @Override
            public void run() {
                // Flowable.just emits its single item on an io thread, which is what runs initSdk;
                // the empty string is only a trigger and initSdk ignores it.
                io.reactivex.Flowable.just("").subscribeOn(Schedulers.io()).subscribe(s -> initSdk(s));
                HjApplication.this.registerCurrentActivityTracker();
            }
        }.start();
    }

}
