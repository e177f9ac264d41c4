/*
 * Claims a task's coin reward for the logged-in user and reports the outcome through a three-way
 * callback. claim first checks its inputs, the stored user id and a per-task daily flag in app
 * preferences. Only then does it call the reward endpoint. A successful response sets that flag
 * through markClaimedToday, so a later claim for the same task on the same day ends in
 * onAlreadyClaimed without sending a request. Server failure messages pass through humanize, and
 * network errors are shown after a fixed prefix string. The flag key holds the task code and the
 * current Asia/Shanghai date, so it stops matching once the date changes in that zone.
 */
package cn.pribetra.app.container;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.TaskRewardBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 任务领金币客户端封装。
 *
 * <p>性能注意：</p>
 * <ul>
 *   <li>已领过的任务，再次点击时本地快速判断（{@link #isClaimedToday(Context, String)}），不发请求。</li>
 *   <li>无论成功失败都通过 callback 通知调用方。</li>
 * </ul>
 */
public final class TaskClaimer {

    private TaskClaimer() {}

    /**
     * Implemented by the caller of claim. The early validation failures call it before claim
     * returns, while request outcomes arrive later from the observer overrides.
     */
    public interface Callback {
        /** 领取成功，返回新余额。 */
        void onSuccess(int newBalance);
        /** 出错或未达标。 */
        void onFail(String msg);
        /** 今日已领过。 */
        void onAlreadyClaimed();
    }

    /**
     * 把后端 {@code TaskRewardBean.msg} 中文错误信息映射到更友好的本地提示。
     */
    public static String humanize(Context ctx, String raw) {
        // Null or blank text falls back to the generic claim-failure string, so callers never get
        // an empty message to show.
        if (raw == null || raw.trim().isEmpty()) {
            return ctx.getString(R.string.copy_task_claim_fail);
        }
        // This is a substring match, so any server text containing the phrase becomes the local
        // not-ready string; any other text is returned unchanged.
        if (raw.contains("还没达标")) {
            return ctx.getString(R.string.copy_task_claim_not_ready);
        }
        return raw;
    }

    /**
     * 入口：触发领取。
     *
     * @param ctx        调用上下文
     * @param taskCode   后端 task Code
     * @param source     调用方传入的整数参数（当前未使用）
     * @param cb         结果回调
     */
    @SuppressLint("CheckResult")
    public static void claim(Context ctx, String taskCode, int source, final Callback cb) {
        // Without a context or a callback there is nowhere to report a result, so the call
        // silently does nothing.
        if (ctx == null || cb == null) return;
        if (taskCode == null || taskCode.isEmpty()) {
            cb.onFail(ctx.getString(R.string.copy_task_claim_fail));
            return;
        }
        // Login is judged only by a non-empty stored user_id; a missing key yields the empty
        // default and so takes the login-first branch.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) {
            cb.onFail(ctx.getString(R.string.copy_login_first));
            return;
        }
        // This local check runs before any network work, so a flag already set for today means no
        // request is made.
        if (isClaimedToday(ctx, taskCode)) {
            cb.onAlreadyClaimed();
            return;
        }
        // The request is only built after every local check passes; the subscription is not kept
        // anywhere, so nothing here cancels it.
        ApiClients.getIpService().taskRewardCoin(userId, taskCode)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<TaskRewardBean>() {
                    @Override
                    public void onSuccess(TaskRewardBean data) {
                        if (data == null) {
                            cb.onFail(ctx.getString(R.string.copy_task_claim_fail));
                            return;
                        }
                        // Only a server success marks the task as claimed. The flag is written
                        // before the callback, so a claim started from inside onSuccess already
                        // sees it and returns early.
                        if (data.isSuccess()) {
                            markClaimedToday(taskCode);
                            cb.onSuccess(data.getBalance());
                        } else {
                            // On a failure body the server message is humanized, so a null or
                            // blank msg becomes the generic failure text.
                            String raw = data.getMsg();
                            cb.onFail(humanize(ctx, raw));
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        // The callback always receives the fixed prefix plus the default text
                        // here; the throwable's own message is never shown to the user.
                        if (e != null) {
                            super.onError(e);
                        }
                        cb.onFail(ctx.getString(R.string.copy_task_claim_fail_prefix)
                                + ctx.getString(R.string.copy_task_claim_fail_default));
                    }
                    @Override
                    public void onNetError(int code, String message) {
                        super.onNetError(code, message);
                        // The server message follows the prefix; for example, a message of
                        // "timeout" gives the prefix followed by "timeout", while a null or blank
                        // message is replaced by the default text.
                        String msg = message == null || message.trim().isEmpty()
                                ? ctx.getString(R.string.copy_task_claim_fail_default)
                                : message;
                        cb.onFail(ctx.getString(R.string.copy_task_claim_fail_prefix) + msg);
                    }
                    @Override
                    public void onSubscribe(Disposable disposable) {}
                });
    }

    // ---------- 本地防抖：按任务+日期缓存，避免重复发请求 ----------

    public static boolean isClaimedToday(Context ctx, String taskCode) {
        // An exception while reading preferences counts as not claimed, so the error leads to a
        // request being sent rather than being blocked.
        try {
            if (taskCode == null || taskCode.isEmpty()) {
                return false;
            }
            return AppPreferences.getInstance().getBoolean(markerKey(taskCode), false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null or empty codes are ignored, and write errors are only logged, so a failed write just
     * lets a later same-day claim reach the server again.
     */
    public static void markClaimedToday(String taskCode) {
        try {
            if (taskCode == null || taskCode.isEmpty()) {
                return;
            }
            AppPreferences.getInstance().putBoolean(markerKey(taskCode), true);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    private static String markerKey(String taskCode) {
        // A new formatter is built on each call and pinned to Asia/Shanghai. For example, code
        // "sign" gives "task_claimed_sign_" followed by that zone's eight-digit date.
        java.text.DateFormat fmt = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA);
        fmt.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        return "task_claimed_" + taskCode + "_" + fmt.format(new java.util.Date());
    }
}
