/*
 * Decides whether a scene-gated action may go ahead, running the caller's Allow callback either at
 * once or through an unlock dialog. Both public entry points start a throttled background balance
 * refresh and then call runGate. runGate lets the action through on missing input, no user, a
 * consumed pass key or any network or build failure, and retries a failed useScene request once.
 * On a result, handleScene works out price and quota; when the quota is used up, or a paid scene
 * has no free quota, it fetches a fresh balance and opens Perm930Gate's dialog.
 */
package cn.pribetra.app.system.activity.perm;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.ExpiringKeyStore;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SceneQuotaBadge;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 场景解锁网关：调用 useScene 判断当前场景是否超出可用额度，超出时刷新余额并弹出解锁弹窗；
 * 未登录、无场景或网络异常时降级放行。
 */
public final class TaskUnlockGate {

    /** 校验通过后的放行回调。 */
    public interface Allow {
        void run();
    }

    /** 后台刷新余额的节流间隔（毫秒）。 */
    private static final long BALANCE_REFRESH_THROTTLE_MS = 60_000L;
    /**
     * Wall-clock millis of the last refresh attempt, shared by every caller; the initial 0 lets
     * the first call through.
     */
    private static volatile long lastBalanceRefresh = 0L;

    /**
     * 无附加参数的解锁入口。
     */
    public static void checkUnlock(final Activity activity,
                                   final String scene,
                                   final String title,
                                   final Allow allow) {
        // The refresh is not awaited; runGate and the dialog go on with whatever balance is cached
        // at that moment.
        refreshBalance(activity);
        // An empty course name yields no cost hint in the dialog, and retry 0 leaves room for one
        // silent retry.
        runGate(activity, scene, title, "", null, null, allow, 0);
    }

    /**
     * @param activity        调用方 Activity（用于弹窗）
     * @param scene           scene code（为空时直接放行）
     * @param title           解锁弹窗标题
     * @param courseName      非空时用于生成所需金币提示文案
     * @param allow           放行回调
     * @param taskId          透传给解锁弹窗
     * @param deepLink        透传给解锁弹窗
     */
    public static void checkUnlockWithCost(final Activity activity,
                                           final String scene,
                                           final String title,
                                           final String courseName,
                                           final Allow allow,
                                           final String taskId,
                                           final String deepLink) {
        refreshBalance(activity);
        // Same flow as checkUnlock, with the course name, task id and deep link forwarded down to
        // the dialog.
        runGate(activity, scene, title, courseName, taskId, deepLink, allow, 0);
    }

    private static void runGate(final Activity activity, final String scene,
                                final String title, final String courseName,
                                final String taskId, final String deepLink,
                                final Allow allow, final int retry) {
        // With no activity there is nothing to show a dialog on, so the action goes through; a
        // null allow ends the call silently.
        if (activity == null || allow == null) {
            if (allow != null) allow.run();
            return;
        }
        // 未指定场景：直接放行。
        if (scene == null || scene.trim().isEmpty()) {
            allow.run();
            return;
        }
        final String userId = getUserId();
        if (userId.isEmpty()) {
            // 未登录：直接放行。
            allow.run();
            return;
        }
        // 命中放行凭据：跳过 useScene 直接放行。
        if (ExpiringKeyStore.consumeKey(scene)) {
            Log.i("TaskUnlockGate", "gate-pass hit ⇒ skip useScene scene=" + scene);
            allow.run();
            return;
        }
        final String code = scene.trim();
        try {
            // The 8-second timeout turns a hung request into onError, which then takes the retry
            // path.
            ApiClients.getIpService().useScene(userId, code)
                    .timeout(8, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<UseSceneBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(UseSceneBean result) {
                            handleScene(activity, scene, title, courseName, taskId, deepLink, allow, result);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                super.onError(e);
                            }
                            // 首次失败静默重试一次。
                            if (retry == 0) {
                                runGate(activity, scene, title, courseName, taskId, deepLink, allow, 1);
                                return;
                            }
                            // 再次失败（含超时）：提示后降级放行。
                            Perm930Gate.logDegraded(activity, scene, "net");
                            showToast(activity, activity.getString(R.string.copy_perm930_unlock_degraded));
                            allow.run();
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            // 服务端业务错误：记录、提示后降级放行。
                            Perm930Gate.logDegraded(activity, scene, "biz:" + code + ":" + (msg == null ? "" : msg));
                            showToast(activity, activity.getString(R.string.copy_perm930_unlock_degraded));
                            allow.run();
                        }
                    });
        } catch (Throwable th) {
            // 请求链构造时抛出：降级放行。
            Perm930Gate.logDegraded(activity, scene, "throw");
            // No toast on this path, unlike the two network failure paths.
            allow.run();
        }
    }

    /**
     * 处置 useScene 结果：结果为空或场景未启用时放行；未超额且不属于"无免费额度需付费"时放行；
     * 否则以最新余额弹出解锁弹窗。
     */
    private static void handleScene(final Activity activity, final String scene,
                                    final String title, final String courseName,
                                    final String taskId, final String deepLink,
                                    final Allow allow, final UseSceneBean s) {
        // A missing result is logged as degraded and treated as a pass.
        if (s == null) {
            Perm930Gate.logDegraded(activity, scene, "empty");
            allow.run();
            return;
        }
        // Enabled 0 means the scene is not gated at all, so it passes without logging anything.
        if (s.getEnabled() == 0) {
            allow.run();
            return;
        }
        // 报价：优先 cost，其次 coinCost，仍无则取场景配额的 coinCost。
        int cost = s.getCost() > 0 ? s.getCost() : Math.max(0, s.getCoinCost());
        int sceneCost;
        try {
            SceneQuotaBean q2 = SceneQuotaBadge.getSceneQuota2(scene);
            if (q2 != null) {
                sceneCost = Math.max(0, q2.getCoinCost());
            } else {
                sceneCost = 0;
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            sceneCost = 0;
        }
        if (cost <= 0) {
            cost = sceneCost;
        }
        final int limit = s.usableLimit();
        final int used = s.getUsed();
        // A scene with zero usable limit and a positive price blocks even when not marked
        // exhausted, unless already granted; limit 0, cost 30 and not granted gives true.
        final boolean noFreeQuota = limit == 0 && cost > 0 && !s.isGranted();
        // Passes only when neither condition holds; an exhausted scene always goes on to the
        // dialog.
        if (!s.isExhausted() && !noFreeQuota) {
            allow.run();
            return;
        }
        final String unlockType = s.getUnlockType() == null ? "" : s.getUnlockType();
        final String taskCode = (s.getTaskCode() != null) ? s.getTaskCode() : "";
        // The dialog offers the task route only with a task code and an unlock type that is empty
        // or contains task; a present code with type coin gives false.
        final boolean actionable = !taskCode.isEmpty() && (unlockType.isEmpty() || unlockType.contains("task"));
        // A missing expireDays is passed on as 0.
        final int expireDays = s.getExpireDays() != null ? s.getExpireDays().intValue() : 0;
        Perm930Gate.trackQuotaHit(scene, "used=" + used + "/" + limit);

        // Uses the response's balance if it is positive, else the locally cached one; this value
        // is the fallback for every dialog path below.
        final int balance = s.getBalance() > 0 ? s.getBalance() : CoinManager.getBalance(activity);
        final int needAmount = cost;
        try {
            String userId = getUserId();
            // The stored user id may have been cleared since runGate; then the dialog opens
            // without a fresh balance.
            if (userId.isEmpty()) {
                showUnlockDialog(activity, scene, title, needAmount, balance, actionable, taskCode, expireDays,
                        allow, courseName, taskId, deepLink);
                return;
            }
            ApiClients.getIpService().getCoinBalance(userId)
                    .timeout(8, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<CoinBalanceBean>() {
                        @Override
                        public void onFinal() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(CoinBalanceBean result) {
                            // A null result or a non-positive balance falls back to the earlier
                            // figure, so fallback 120 with a server value of 0 shows 120 and
                            // leaves the cache untouched; only a positive server balance is
                            // written back.
                            int nb = result == null ? balance : result.getBalance();
                            if (result != null && nb > 0) {
                                try { CoinManager.setBalance(activity, nb); } catch (Throwable t) { LogUtils.logIgnored(t); }
                            }
                            showUnlockDialog(activity, scene, title, needAmount, nb <= 0 ? balance : nb,
                                    actionable, taskCode, expireDays, allow, courseName, taskId, deepLink);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // 余额获取失败：以已知余额弹窗。
                            LogUtils.logIgnored(e);
                            showUnlockDialog(activity, scene, title, needAmount, balance,
                                    actionable, taskCode, expireDays, allow, courseName, taskId, deepLink);
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            // Business errors also fall back to the known balance rather than
                            // skipping the dialog.
                            showUnlockDialog(activity, scene, title, needAmount, balance,
                                    actionable, taskCode, expireDays, allow, courseName, taskId, deepLink);
                        }
                    });
        } catch (Throwable th) {
            LogUtils.logIgnored(th);
            showUnlockDialog(activity, scene, title, needAmount, balance, actionable, taskCode, expireDays,
                    allow, courseName, taskId, deepLink);
        }
    }

    /**
     * 弹出解锁弹窗；courseName 非空时附带所需金币提示文案，弹窗回调中执行 allow。
     */
    private static void showUnlockDialog(final Activity activity,
                                         final String scene,
                                         final String title,
                                         final int needAmount,
                                         final int balance,
                                         final boolean actionable,
                                         final String taskCode,
                                         final int expireDays,
                                         final Allow allow,
                                         final String courseName,
                                         final String taskId,
                                         final String deepLink) {
        // allow is wrapped in a Runnable and runs only if Perm930Gate invokes it, so when the
        // action proceeds is decided there. The cost hint formats courseName and needAmount into
        // perm930_need_cost_fmt, or is "" for a blank name.
        Perm930Gate.showUnlockDialog(activity, scene, title, needAmount, balance, actionable, taskCode, expireDays,
                true,
                courseName != null && !courseName.trim().isEmpty()
                        ? activity.getString(R.string.perm930_need_cost_fmt, courseName, Integer.valueOf(needAmount))
                        : "",
                taskId, deepLink,
                new Runnable() {
                    @Override
                    public void run() {
                        allow.run();
                    }
                });
    }

    /** 后台刷新余额并回写 {@link CoinManager}（节流，不阻塞调用方）。 */
    private static void refreshBalance(final Activity activity) {
        try {
            long now = System.currentTimeMillis();
            // With calls at 0 s and 30 s, only the first sends a request, and one at 61 s sends
            // again. The stamp is set before the user check, so a logged-out call also starts a
            // new window.
            if (now - lastBalanceRefresh < BALANCE_REFRESH_THROTTLE_MS) return;
            lastBalanceRefresh = now;
            final String userId = getUserId();
            if (userId.isEmpty() || activity == null) return;
            ApiClients.getIpService().getCoinBalance(userId)
                    .timeout(8, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<CoinBalanceBean>() {
                        @Override
                        public void onFinal() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(CoinBalanceBean result) {
                            // Missing or non-positive balances are not written, so a zero from the
                            // server never replaces the cached value.
                            if (result != null && result.getBalance() > 0) {
                                try { CoinManager.setBalance(activity, result.getBalance()); } catch (Throwable t) { LogUtils.logIgnored(t); }
                            }
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            // 静默忽略。
                        }
                    });
        } catch (Throwable th) {
            LogUtils.logIgnored(th);
        }
    }

    private static void showToast(Activity activity, String text) {
        // Without an activity, or with blank text, nothing is shown.
        if (activity == null || text == null || text.trim().isEmpty()) return;
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private static String getUserId() {
        try {
            // Same lookup as in ExchangeRecordsActivity: null or an exception becomes "", which
            // runGate and handleScene read as logged out.
            String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return userId == null ? "" : userId;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
