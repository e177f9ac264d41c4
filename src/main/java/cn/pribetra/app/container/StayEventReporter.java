/*
 * Sends periodic usage pings while the app has a started Activity. install registers lifecycle
 * callbacks that count started Activities, and the first start posts TICK on a main-looper
 * Handler; TICK re-posts itself every 60 s. Each tick with a started Activity reports study_time,
 * and also do_listen when the last setListening call passed true. Each report is a taskEvent call
 * run on the io scheduler; its result is ignored and its errors are only logged.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;

import app.rx.schedulers.Schedulers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 学习时长 / 听力时长打点。
 *
 * <p>实现：ActivityLifecycleCallbacks 统计已 started 的 Activity，主线程 Handler 每 60 秒
 * 心跳一次；有 started 的 Activity 时上报一条 study_time，没有时不报。听力侧仅在
 * listening 置位时额外上报 do_listen。
 */
public final class StayEventReporter {

    public static final String EVENT_STUDY_TIME = "study_time";
    public static final String EVENT_DO_LISTEN = "do_listen";

    private static final long TICK_MS = 60_000L;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static int startedCount = 0; // 已 started 的 Activity 计数，纯主线程读写
    private static boolean ticking = false;
    private static boolean listening = false;
    private static boolean installed = false;

    /**
     * Ticks with no started Activity report nothing, but the finally block reschedules while
     * ticking is true. Nothing here clears ticking, so after the first start the tick repeats
     * every 60 s for the life of the process. A Throwable from report is logged and does not stop
     * the loop.
     */
    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            try {
                if (startedCount > 0) {
                    report(EVENT_STUDY_TIME, "study");
                    if (listening) {
                        report(EVENT_DO_LISTEN, "listen");
                    }
                }
            } catch (Throwable e) {
                LogUtils.logIgnored(e);
            } finally {
                if (ticking) {
                    HANDLER.postDelayed(this, TICK_MS);
                }
            }
        }
    };

    private StayEventReporter() {
    }

    /** 注册生命周期回调；重复调用无效。 */
    public static void install(Application app) {
        // installed blocks a second registration, which would count each start twice.
        if (app == null || installed) {
            return;
        }
        installed = true;
        try {
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // startTicking does nothing after its first call, so only the first start
                    // begins the loop, and the first report comes 60 s later.
                    startedCount++;
                    startTicking();
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Clamped at 0, so a stop with no counted start cannot drive the count
                    // negative.
                    startedCount = Math.max(0, startedCount - 1);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * Plain static write with no synchronization; TICK reads it on the main thread.
     */
    public static void setListening(boolean value) {
        listening = value;
    }

    private static void startTicking() {
        if (ticking) {
            return;
        }
        ticking = true;
        HANDLER.postDelayed(TICK, TICK_MS);
    }

    /**
     * Returns without reporting when no non-blank user_id is stored. The content value joins the
     * tag, the trimmed user id and a yyyyMMddHHmm stamp in the default time zone with colons, so
     * two reports of the same event within one minute carry the same value.
     */
    private static void report(String event, String tag) {
        String userId = AppPreferences.getInstance()
                .getStringOrDefault("user_id", "");
        if (userId == null || userId.trim().isEmpty()) {
            return;
        }
        String userIdStr = userId.trim();
        // 内容值：tag:userId:分钟级时间戳
        String contentValue = tag + ":" + userIdStr + ":"
                + new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT)
                .format(new Date());
        try {
            // subscribeOn(io) moves the network call off the main thread. The returned Disposable
            // is not kept.
            ApiClients.getIpService()
                    .taskEvent(userIdStr, event, contentValue, 1)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Data<Boolean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Data<Boolean> data) {
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogUtils.logIgnored(e);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }
}
