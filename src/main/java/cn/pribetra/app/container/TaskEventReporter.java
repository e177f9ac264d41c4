/*
 * Sends counted task events to the taskEvent endpoint for the user stored under user_id. Each
 * request carries a draft id built from the event code, the user id, the business date and a seq.
 * nextSeq supplies that seq from a preferences counter kept per event, per user and per
 * Asia/Shanghai date. reportOnce ties these together, using today's date, the next seq and a count
 * of one. Calls with no user id or a non-positive count return before any request is made. Results
 * are only logged, apart from the optional success Runnable.
 */
package cn.pribetra.app.container;

import android.annotation.SuppressLint;
import android.util.Log;

import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 任务事件上报工具。
 *
 * <p>调用方只需传 (event_code, count, bizDate, seq)。</p>
 */
public final class TaskEventReporter {

    /** 事件码（作为 taskEvent 的 event_code 上报）。 */
    public static final String EVENT_DO_QUESTION = "do_question";
    public static final String EVENT_COLLECT     = "collect";
    public static final String EVENT_CORRECT     = "correct";
    public static final String EVENT_RECITE      = "recite";
    public static final String EVENT_DO_LISTEN   = "do_listen";
    public static final String EVENT_DO_EXAM     = "do_exam";
    public static final String EVENT_DO_WRONG    = "do_wrong";
    /** 看思维导图。 */
    public static final String EVENT_MINDMAP     = "mindmap";
    /** 完成一次专注。 */
    public static final String EVENT_FOCUS_DONE  = "focus_done";
    /** 睡眠自检。 */
    public static final String EVENT_SLEEP_CHECK = "sleep_check";
    /** 个人中心。 */
    public static final String EVENT_PROFILE     = "profile";

    /**
     * Log tag shared by every success and failure line written in this class.
     */
    private static final String TAG = "yhzj-task-event";
    /**
     * A single formatter backs todayBizDate. It is fixed to Asia/Shanghai, so the business date
     * follows that zone rather than the device's own time zone.
     */
    private static final SimpleDateFormat BIZ_DATE_FMT;
    static {
        BIZ_DATE_FMT = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        BIZ_DATE_FMT.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    private TaskEventReporter() {}

    /**
     * 按事件码分配 seq（计数器 key 带上 eventCode、用户和日期，互不干扰）。
     * 返回当前值并把计数器加 1。
     */
    public static int nextSeq(String eventCode) {
        try {
            // The user id is part of the key without any check; an empty id still gets its own
            // counter with an empty user part.
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            String biz = todayBizDate();
            String key = "task_seq_" + eventCode + "_" + uid + "_" + biz;
            // Returns the value before the increment. For example, the first call of a day reads
            // 0, stores 1 and returns 0; the second call returns 1.
            int v = AppPreferences.getInstance().getIntOrDefault(key, 0);
            AppPreferences.getInstance().putInt(key, v + 1);
            return v;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * 通用上报方法：任意事件码 + 计数 + bizDate + seq 上报。
     *
     * @param eventCode 事件码（EVENT_DO_QUESTION / EVENT_COLLECT / 等）
     * @param count     上报条数（必须 > 0；0 直接返回不发请求）
     * @param bizDate   YYYYMMDD（一般传 {@link #todayBizDate()} 即可；为空时用今天）
     * @param seq       幂等键 seq
     */
    @SuppressLint("CheckResult")
    public static void report(String eventCode, int count, String bizDate, int seq) {
        report(eventCode, count, bizDate, seq, null);
    }

    /**
     * 通用上报，带成功回调。用于需要"上传成功后才刷新进度条"的场景。
     *
     * @param onSuccess 上传成功回调
     */
    @SuppressLint("CheckResult")
    public static void report(String eventCode, int count, String bizDate, int seq, Runnable onSuccess) {
        // Blank event codes and counts of zero or below end the call silently, with no request and
        // no callback.
        if (eventCode == null || eventCode.trim().isEmpty()) return;
        if (count <= 0) return;
        try {
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (uid == null || uid.trim().isEmpty()) return;
            // Only a null or blank date is replaced by today; any other date is used exactly as
            // given, untrimmed and unchecked.
            String biz = (bizDate == null || bizDate.trim().isEmpty()) ? todayBizDate() : bizDate;
            String seqSafe = String.valueOf(seq);
            // For example, event "collect", user "u1" and seq 3 give "collect:u1:" followed by the
            // date and ":3". The same seq for the same event, user and date always rebuilds an
            // identical id.
            String draftId = eventCode + ":" + uid + ":" + biz + ":" + seqSafe;
            ApiClients.getIpService()
                    .taskEvent(uid, eventCode, draftId, count)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Boolean>() {
                        @Override
                        public void onSuccess(Boolean counted) {
                            Log.i(TAG, eventCode + " reported n=" + count + " counted=" + counted);
                            if (onSuccess != null) {
                                try { onSuccess.run(); } catch (Throwable t) { Log.w(TAG, "report onSuccess callback fail", t); }
                            }
                        }

                        @Override
                        public void onNetError(int code, String message) {
                            Log.w(TAG, eventCode + " fail " + code + " " + message);
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {}
                    });
        } catch (Throwable t) {
            Log.w(TAG, "report " + eventCode + " fail", t);
        }
    }

    /**
     * 上报 do_question 事件。
     *
     * @param count           本次上报的题目数（必须 > 0，0 直接返回不发请求）
     * @param bizDateYyyyMmdd 业务日期 YYYYMMDD，用 {@link #todayBizDate()}
     * @param seq             同一天内的序号（用于拼 draftId）
     */
    @SuppressLint("CheckResult")
    public static void reportDoQuestion(int count, String bizDateYyyyMmdd, int seq) {
        // Follows the same path as the generic report with the do_question code. It has no date
        // fallback and no success callback, so the date goes into the draft id exactly as passed.
        if (count <= 0) return;
        try {
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (uid == null || uid.trim().isEmpty()) return;
            // 每次调用用 seq 后缀拼出不同的 draftId
            String draftId = "do_question:" + uid + ":" + bizDateYyyyMmdd + ":" + seq;
            ApiClients.getIpService()
                    .taskEvent(uid, EVENT_DO_QUESTION, draftId, count)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Boolean>() {
                        @Override
                        public void onSuccess(Boolean counted) {
                            Log.i(TAG, "do_question reported n=" + count + " counted=" + counted);
                        }

                        @Override
                        public void onNetError(int code, String message) {
                            Log.w(TAG, "do_question fail " + code + " " + message);
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {}
                    });
        } catch (Throwable t) {
            Log.w(TAG, "reportDoQuestion fail", t);
        }
    }

    /**
     * 以今天的业务日期和该事件的下一个 seq 上报 1 次。
     */
    public static void reportOnce(String eventCode) {
        // nextSeq is evaluated as an argument before report runs, so the counter advances even
        // when report then returns early, for example when no user id is stored.
        report(eventCode, 1, todayBizDate(), nextSeq(eventCode));
    }

    /** 当前业务日期（Asia/Shanghai 时区，yyyyMMdd）。 */
    public static String todayBizDate() {
        // Formats the current instant with the shared Asia/Shanghai formatter, giving eight digits
        // in yyyyMMdd order.
        return BIZ_DATE_FMT.format(new Date());
    }
}
