/*
 * Gets the listening voice pack downloaded through CrabCopyTtsEngine and reports its state. A
 * request returns at once when the pack is ready. Otherwise it queues the caller's success and
 * failure callbacks in static lists guarded by lock. It then joins a running download, starts one,
 * blocks under the Wi-Fi-only setting, or asks once about mobile data. Each ending goes through
 * takeCallbacks, which hands out one list and empties both. Status text, hints and diagnostics
 * come from engine probes, and a probe that throws reads as not ready or unavailable.
 */
package app.listen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.explain.tts.CrabCopyTtsEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 听题语音包的下载控制：流量确认、仅 WiFi 限制，以及下载结束后的成功/失败回调分发。
 */
public final class ListenVoicePack {
    /**
     * Guards both callback lists and the download and prompt flags where they are checked and set
     * together; callbacks themselves run after the lock is released.
     */
    private static final Object lock = new Object();
    /**
     * Paired with failCallbacks: every queued request adds one entry to each, null allowed, and on
     * finish only the list matching the outcome runs.
     */
    private static final List<Runnable> successCallbacks = new ArrayList<>();
    private static final List<Runnable> failCallbacks = new ArrayList<>();
    /**
     * Set once this class commits to a download and cleared only in finishDownload; isDownloading
     * also consults the engine's own flag.
     */
    private static volatile boolean downloading;
    /**
     * Read only by getStatusLabel; cleared when a download starts here and set from the readiness
     * probe at finish.
     */
    private static volatile boolean lastFailed;
    /** 是否已确认可以用流量下载（本进程内或已保存的选择） */
    private static boolean mobileConfirmed;
    /** 流量确认弹窗是否正在等待用户选择 */
    private static volatile boolean mobilePrompting;
    /**
     * Kept so dismissDialog can close the mobile-data prompt; cleared when the user confirms.
     */
    private static AlertDialog promptDialog;

    /** 读上次下载失败的真实原因（人话）。无需 Context。 */
    public static String getLastError() {
        try {
            // Any throw from the engine or from the mapping yields an empty string, which every
            // caller treats as no recorded failure.
            return simplifyError(CrabCopyTtsEngine.getLastError());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** 把 Java 异常类名换成人话，过长则截断，空则空串。 */
    private static String simplifyError(String err) {
        if (err == null || err.isEmpty()) {
            return "";
        }
        // Matches are substrings tested in order, so a message containing both
        // "UnknownHostException" and "timeout" reports the DNS reason.
        Context c = HjApplication.getInstance();
        if (err.contains("UnknownHostException")) {
            return c.getString(R.string.listen_pack_reason_dns);
        }
        if (err.contains("Timeout") || err.contains("timeout")) {
            return c.getString(R.string.listen_pack_reason_timeout);
        }
        if (err.contains("ConnectException")) {
            return c.getString(R.string.listen_pack_reason_connect);
        }
        if (err.contains("不完整") || err.contains("校验不通过")) {
            return c.getString(R.string.listen_pack_reason_partial);
        }
        // Unrecognised messages over 40 characters are cut; e.g. a 55-character message shows its
        // first 40 characters followed by "…".
        return err.length() > 40 ? err.substring(0, 40) + "…" : err;
    }

    /** 是否需要重试：未就绪、未在下载、且记录过一次失败原因。 */
    public static boolean needsRetryHint(Context ctx) {
        // All three must hold: the pack isn't ready, no download is running here or in the engine,
        // and a simplified error exists.
        return !isPackReady(ctx) && !isDownloading() && !getLastError().isEmpty();
    }

    /** 把上次失败的原因拼进下载提示语。 */
    public static String buildDownloadHint(Context ctx) {
        String err = getLastError();
        // With no recorded error the hint is the plain download prompt with nothing appended.
        String tail = err.isEmpty() ? "" : "（原因：" + err + "）";
        return ctx.getString(R.string.copy_listen_pack_need_download) + tail;
    }

    /** 语音包大小（MB）。 */
    public static int getPackSizeMb() {
        // A fixed number used in status strings, the mobile-data dialog and diagnostics; it isn't
        // read from the engine.
        return 119;
    }

    /** 下载进度 0~100；负数表示尚未开始。 */
    public static int getDownloadProgress() {
        return CrabCopyTtsEngine.getDownloadProgress();
    }

    /** 投到主线程执行；null 忽略。 */
    private static void postToMain(Runnable action) {
        if (action == null) {
            return;
        }
        // Posting to the main looper means callbacks finished on a background thread still run on
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(action);
    }

    public static boolean isDownloading() {
        // A download the engine started elsewhere also counts, so status shows progress even when
        // this class didn't start it.
        return downloading || CrabCopyTtsEngine.isDownloading();
    }

    /**
     * The branch order decides the text. A ready pack wins, then a running download: progress 100
     * or more reads as installing, negative as connecting, e.g. 45 as 45 of 119 MB. Next, a
     * present pack whose verify state is 0 reads as installing, and any other present pack as
     * broken. Last, the result is failed or idle depending on the recorded error.
     */
    public static String getStateSummary(Context ctx) {
        int size = getPackSizeMb();
        if (isPackReady(ctx)) {
            return ctx.getString(R.string.copy_listen_pack_state_ready, size);
        }
        if (isDownloading()) {
            int pct = getDownloadProgress();
            if (pct >= 100) {
                return ctx.getString(R.string.copy_listen_pack_installing);
            }
            return pct >= 0
                    ? ctx.getString(R.string.copy_listen_pack_dl_pct, pct, size)
                    : ctx.getString(R.string.copy_listen_pack_connecting);
        }
        if (isPackAvailable(ctx) && isEngineInvalid(ctx)) {
            return ctx.getString(R.string.copy_listen_pack_installing);
        }
        if (isPackAvailable(ctx)) {
            return ctx.getString(R.string.copy_listen_pack_broken);
        }
        String err = getLastError();
        return err.isEmpty()
                ? ctx.getString(R.string.copy_listen_pack_state_idle)
                : ctx.getString(R.string.copy_listen_pack_state_failed, err);
    }

    /**
     * Follows the same ladder as getStateSummary with shorter strings. The last branch checks
     * lastFailed instead of the error text, so an engine error without a failed finish here still
     * shows as absent.
     */
    public static String getStatusLabel(Context ctx) {
        int size = getPackSizeMb();
        if (isPackReady(ctx)) {
            return ctx.getString(R.string.copy_listen_pack_ready, size);
        }
        if (isDownloading()) {
            int pct = getDownloadProgress();
            if (pct >= 100) {
                return ctx.getString(R.string.copy_listen_pack_installing);
            }
            return pct >= 0
                    ? ctx.getString(R.string.copy_listen_pack_downloading, pct)
                    : ctx.getString(R.string.copy_listen_pack_connecting);
        }
        if (isPackAvailable(ctx) && isEngineInvalid(ctx)) {
            return ctx.getString(R.string.copy_listen_pack_installing);
        }
        if (isPackAvailable(ctx)) {
            return ctx.getString(R.string.copy_listen_pack_broken);
        }
        if (lastFailed) {
            String err = getLastError();
            return err.isEmpty()
                    ? ctx.getString(R.string.copy_listen_pack_failed_noreason)
                    : ctx.getString(R.string.copy_listen_pack_failed_reason, err);
        }
        return ctx.getString(R.string.copy_listen_pack_absent, size);
    }

    public static boolean isPackReady(Context ctx) {
        try {
            // A throw reads as not ready, which sends requesters down the download path.
            return CrabCopyTtsEngine.getInstance(ctx).isPackReady();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isPackAvailable(Context ctx) {
        try {
            return CrabCopyTtsEngine.getInstance(ctx).isAvailable();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isCopyPackInstalled(Context ctx) {
        try {
            return CrabCopyTtsEngine.getInstance(ctx).isClonePackInstalled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isEngineInvalid(Context ctx) {
        try {
            // Only verify state 0 counts as invalid; the diagnostics read 1 as usable, -1 as
            // unusable and any other value as unverified.
            return CrabCopyTtsEngine.getInstance(ctx).getVerifyState() == 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isEngineLoaded(Context ctx) {
        try {
            return CrabCopyTtsEngine.getInstance(ctx).isLoaded();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String getEngineId(Context ctx) {
        try {
            return CrabCopyTtsEngine.getInstance(ctx).getModelId();
        } catch (Throwable ignored) {
            // The fallback IDs keep the diagnostic line buildable when the engine throws.
            return "vits";
        }
    }

    private static String getSavedSpeaker(Context ctx) {
        try {
            return CrabCopyTtsEngine.getInstance(ctx).getReferenceSpeaker();
        } catch (Throwable ignored) {
            return "teacher";
        }
    }

    /**
     * 请求语音包：已就绪直接回调，否则按网络情况确认后下载。
     * @param onReady 语音包就绪后执行（可为 null）
     * @param onFail  下载失败、被拦截或被取消时执行（可为 null）
     */
    public static void requestPack(Activity activity, Runnable onReady, Runnable onFail) {
        // Every public entry calls prepare before the request logic, and confirmMobileAndRequest
        // does the same.
        CrabCopyTtsEngine.prepare();
        requestPackInternal(activity, onReady, onFail);
    }

    public static void requestPackInternal(Activity activity, Runnable onReady, Runnable onFail) {
        // Without an Activity no dialog can be shown, so the failure callback is posted to the
        // main thread and nothing is queued.
        if (activity == null) {
            // 没有 Activity 无法弹窗，直接按失败回调
            postToMain(onFail);
            return;
        }
        Context ctx = activity.getApplicationContext();
        // Readiness is checked before taking the lock, so a ready pack never touches the callback
        // lists.
        if (isPackReady(ctx)) {
            postToMain(onReady);
            return;
        }
        synchronized (lock) {
            // Joining callers share the running download's outcome and are settled by its finish.
            if (downloading) {
                // 已在下载，挂到下载完成一起回调
                successCallbacks.add(onReady);
                failCallbacks.add(onFail);
                return;
            }
            // The mobile-data gate applies only when the engine isn't loaded, the active network
            // is cellular, and no confirmation exists in memory or in preferences.
            if (!isEngineLoaded(ctx) && isOnMobileData(ctx) && !isMobileConfirmed()) {
                // Under Wi-Fi only the pair is queued first; the posted toast then drains the
                // failure list, which also fails any other request queued by then.
                if (isWifiOnly()) {
                    successCallbacks.add(onReady);
                    failCallbacks.add(onFail);
                    postToMain(() -> notifyWifiOnlyBlocked(ctx));
                    return;
                }
                successCallbacks.add(onReady);
                failCallbacks.add(onFail);
                // Only one dialog opens at a time; requests made while it shows just queue
                // callbacks and are settled by that dialog's answer.
                if (!mobilePrompting) {
                    mobilePrompting = true;
                    activity.runOnUiThread(() -> promptMobileData(activity, ctx));
                }
                return;
            }
            // The flags are set and the lists reset under the lock, so this request's pair is the
            // only one queued; startDownload then runs outside the lock.
            downloading = true;
            lastFailed = false;
            successCallbacks.clear();
            failCallbacks.clear();
            successCallbacks.add(onReady);
            failCallbacks.add(onFail);
        }
        startDownload(ctx);
    }

    // ================================================================
    // 流量确认
    // ================================================================

    private static void abortRequest() {
        // Called on decline, on cancel, and when the dialog fails to show. It runs every queued
        // failure callback on the caller's thread, which is the main thread for dialog listeners.
        mobilePrompting = false;
        dismissDialog();
        runCallbacks(takeCallbacks(false));
    }

    private static boolean isOnline(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            Network n = cm.getActiveNetwork();
            NetworkCapabilities cap = n == null ? null : cm.getNetworkCapabilities(n);
            // Any active network with internet capability counts; the diagnostics ask this only
            // after ruling out cellular.
            return cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 当前活动网络是否走移动数据；无法判定时为 false。 */
    private static boolean isOnMobileData(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            Network n = cm.getActiveNetwork();
            NetworkCapabilities cap = n == null ? null : cm.getNetworkCapabilities(n);
            // When capabilities are available, the cellular transport alone decides; only when
            // they are missing does the check fall back to the deprecated NetworkInfo type.
            if (cap != null) {
                return cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
            @SuppressWarnings("deprecation")
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void notifyWifiOnlyBlocked(Context ctx) {
        try {
            Toast.makeText(ctx, R.string.copy_setting_wifi_only_blocked, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        // Runs on the main thread after the toast and fails every queued request.
        runCallbacks(takeCallbacks(false));
    }

    private static void promptMobileData(Activity activity, Context appCtx) {
        showMobileDialog(activity, appCtx);
    }

    private static void onMobileConfirmed(Context appCtx, DialogInterface d, int which) {
        synchronized (lock) {
            // The confirmation is kept in memory here and written to preferences after the lock,
            // so later requests skip the dialog.
            mobileConfirmed = true;
            mobilePrompting = false;
            promptDialog = null;
            // If a download began while the dialog was open, the queued callbacks already wait on
            // it, so no second download starts.
            if (downloading) {
                return;
            }
            downloading = true;
            lastFailed = false;
        }
        saveMobileConfirmed(appCtx);
        // The queued callbacks are left in place and settled when this download finishes.
        startDownload(appCtx);
    }

    private static void onMobileDeclined(DialogInterface d, int which) {
        abortRequest();
    }

    private static void onMobileCancelled(DialogInterface d) {
        abortRequest();
    }

    private static boolean isMobileConfirmed() {
        // The in-memory flag short-circuits. A saved true is copied into it, so preferences are
        // read only until a confirmation is found.
        if (mobileConfirmed) {
            return true;
        }
        try {
            boolean saved = AppPreferences.getInstance().getBoolean("listen_pack_mobile_confirmed", false);
            if (saved) {
                mobileConfirmed = true;
            }
            return saved;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return false;
        }
    }

    private static void saveMobileConfirmed(Context appCtx) {
        try {
            AppPreferences.getInstance().putBoolean("listen_pack_mobile_confirmed", Boolean.TRUE);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    public static boolean isWifiOnly() {
        try {
            // Defaults to false, so mobile data is allowed behind the prompt unless the user has
            // turned this on.
            return AppPreferences.getInstance().getBoolean("listen_pack_wifi_only", false);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return false;
        }
    }

    public static void setWifiOnly(boolean wifiOnly) {
        try {
            AppPreferences.getInstance().putBoolean("listen_pack_wifi_only", wifiOnly);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** 流量下载已由调用方确认时，记下确认并直接发起下载 */
    public static void confirmMobileAndRequest(Activity activity,
                                               Runnable onReady, Runnable onFail) {
        // Records confirmation and closes any open prompt before requesting, so
        // requestPackInternal passes the mobile-data gate.
        synchronized (lock) {
            mobileConfirmed = true;
            mobilePrompting = false;
        }
        dismissDialog();
        // Throws if activity is null, before any request is made.
        saveMobileConfirmed(activity.getApplicationContext());
        CrabCopyTtsEngine.prepare();
        requestPackInternal(activity, onReady, onFail);
    }

    private static void showMobileDialog(Activity activity, Context appCtx) {
        try {
            // Cancelling the dialog, for example with Back, runs the same abort as pressing the
            // negative button.
            promptDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.copy_listen_pack_mobile_title)
                    .setMessage(activity.getString(R.string.copy_listen_pack_mobile_msg, getPackSizeMb()))
                    .setPositiveButton(R.string.copy_listen_pack_mobile_yes,
                            (d, w) -> onMobileConfirmed(appCtx, d, w))
                    .setNegativeButton(R.string.copy_listen_pack_mobile_no,
                            (d, w) -> onMobileDeclined(d, w))
                    .setOnCancelListener(d -> onMobileCancelled(d))
                    .create();
            promptDialog.show();
        } catch (Throwable t) {
            // If building or showing the dialog throws, the prompt flag is cleared and queued
            // requests fail instead of waiting for an answer.
            LogUtils.logIgnored(t);
            abortRequest();
        }
    }

    private static void dismissDialog() {
        try {
            // The field is cleared before dismissing, so a repeated call does nothing.
            Dialog d = promptDialog;
            promptDialog = null;
            if (d != null && d.isShowing()) {
                d.dismiss();
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** 诊断用：一行拼出网络、空间、语音包、引擎、音量与上次失败原因。 */
    public static String buildDiagnostics(Context ctx) {
        String net;
        try {
            // Cellular is tested first, so a phone on mobile data reports that even though
            // isOnline would also be true.
            net = isOnMobileData(ctx) ? "移动数据" : (isOnline(ctx) ? "WiFi/以太网" : "无网络");
        } catch (Throwable t) {
            net = "未知";
        }
        long freeMb = -1;
        try {
            java.io.File dir = ctx.getFilesDir();
            StatFs st = new StatFs(dir.getAbsolutePath());
            // Free space in whole MB for the app's files directory; e.g. 2,621,440,000 bytes gives
            // 2500. If StatFs throws, -1 remains and shows as "?".
            freeMb = st.getAvailableBytes() / (1024 * 1024);
        } catch (Throwable ignored) {
        }
        String err = getLastError();
        // Stays -1 if the engine throws, so the line then reads the engine as unusable.
        int verified = -1;
        boolean engineBuilt = false;
        try {
            CrabCopyTtsEngine engine = CrabCopyTtsEngine.getInstance(ctx);
            verified = engine.getVerifyState();
            engineBuilt = engine.isEngineBuilt();
        } catch (Throwable ignored) {
            verified = -1;
        }
        int maxVol = -1;
        int curVol = -1;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        // 克隆人按引擎选定的 speaker 显示；参考段与之不同时另行注明。
        boolean useLocal = TtsModeResolver.resolveUseLocal(ctx);
        String engineSpeaker = CrabCopyTtsEngine.getSpeakerId();
        String voiceName = CrabCopyTtsEngine.getSpeakerName(engineSpeaker);
        return "网络：" + net
                + " · 空间：" + (freeMb < 0 ? "?" : (freeMb + "MB"))
                + " · 语音包：" + (isPackAvailable(ctx) ? "已在" : "不在")
                + " · 听题引擎：" + (useLocal ? "设置=本地音色" : "设置=系统语音")
                + " · 实际=" + (useLocal ? CrabCopyTtsEngine.getModelName(getEngineId(ctx)) : "系统语音（手机自带）")
                + " · 克隆人=" + voiceName
                + (engineSpeaker.equals(getSavedSpeaker(ctx)) ? "" : "（实际参考段=" + CrabCopyTtsEngine.getSpeakerName(getSavedSpeaker(ctx)) + "）")
                + " · 克隆包：" + (isCopyPackInstalled(ctx) ? "已在" : "不在")
                + " · 引擎验证：" + (verified == 1 ? "可用" : (verified == -1 ? "不可用" : "未验证"))
                + " · 引擎已建：" + (engineBuilt ? "是" : "否")
                + " · 音量：" + (maxVol >= 0 ? (curVol + "/" + maxVol) : "?")
                + " · 网络包大小：" + getPackSizeMb() + "MB"
                + " · 上次失败：" + (err.isEmpty() ? "无记录" : err);
    }

    private static void startDownload(Context ctx) {
        // If the engine is already downloading, a background thread polls instead of starting a
        // second download, and the outcome comes from the readiness probe.
        if (CrabCopyTtsEngine.isDownloading()) {
            // 引擎已在下载，轮询等它结束，不重复发起
            new Thread(() -> watchPackInBackground(ctx), "yhzj-tts-pack-watch").start();
            return;
        }
        try {
            // finishDownload runs from the engine's completion callback. A throw while starting
            // posts the same finish to the main thread.
            CrabCopyTtsEngine.getInstance(ctx).downloadPack(() -> onDownloadFinished(ctx));
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            postToMain(() -> onDownloadFailed(ctx));
        }
    }

    /** 后台轮询下载结果，结束后回主线程走收尾。 */
    private static void watchPackInBackground(Context ctx) {
        waitUntilReady(ctx);
    }

    private static void onDownloadFinished(Context ctx) {
        finishDownload(ctx);
    }

    private static void onDownloadFailed(Context ctx) {
        finishDownload(ctx);
    }

    private static void onWaitEnded(Context ctx) {
        finishDownload(ctx);
    }

    private static void finishDownload(Context ctx) {
        // Success is decided by probing readiness, not by which path called in, so a finish that
        // leaves the pack not ready counts as a failure.
        boolean ready = isPackReady(ctx);
        downloading = false;
        // 以就绪探针为准判定成功与否
        lastFailed = !ready;
        if (!ready) {
            // 未就绪时把原因写进日志
            Log.w("ListenVoicePack", "语音包没就绪，如实报原因: " + getLastError());
        }
        // The list is taken under the lock and run outside it, so a callback that starts a new
        // request doesn't deadlock.
        runCallbacks(takeCallbacks(ready));
    }

    private static void waitUntilReady(Context ctx) {
        // Polls once a second for up to 15 minutes and stops early when the pack is ready or the
        // engine stops downloading.
        long deadline = System.currentTimeMillis() + 15 * 60 * 1000L;
        try {
            while (System.currentTimeMillis() < deadline) {
                if (isPackReady(ctx)) {
                    break;
                }
                if (!CrabCopyTtsEngine.isDownloading()) {
                    break;
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException ignored) {
            // Interruption ends the wait but restores the thread's interrupt flag; the finish is
            // still posted.
            Thread.currentThread().interrupt();
        }
        // Posted even on timeout, so queued callbacks always settle with whatever the probe
        // reports at that moment.
        postToMain(() -> onWaitEnded(ctx));
    }

    private static void runCallbacks(List<Runnable> list) {
        // Each callback is isolated, so one that throws doesn't stop the rest; null entries are
        // skipped.
        for (Runnable r : list) {
            if (r == null) {
                continue;
            }
            try {
                r.run();
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
        }
    }

    private static List<Runnable> takeCallbacks(boolean success) {
        synchronized (lock) {
            // Copies the chosen list and clears both under the lock, so each queued pair settles
            // exactly once and later requests start empty.
            List<Runnable> out = new ArrayList<>(success ? successCallbacks : failCallbacks);
            successCallbacks.clear();
            failCallbacks.clear();
            return out;
        }
    }
}
