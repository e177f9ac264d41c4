/*
 * Decides whether a feature or content item may be opened, and runs the Allow callback when it
 * may. Checks run in order and stop at the first pass: a stored pass key in ExpiringKeyStore, then
 * a per-item unlock probe, then the local quota config and coin access. If none of those pass, the
 * server's useScene quota is checked. An exhausted quota or a lacking right shows an unlock dialog
 * whose completion callback runs Allow. A missing login, a network error or a thrown exception
 * also runs Allow. A separate helper posts a delayed empty-state view that can be cancelled
 * through a handle.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.entity.learn.UseSceneBean;

import io.reactivex.disposables.Disposable;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;
import app.ui.widget.EmptyStateHelper;

public final class SceneQuotaView {
    /**
     * Continuation that opens the gated content; every passing branch below calls it exactly once
     * on its path.
     */
    public interface Allow { void run(); }

    /** 延迟弹窗的句柄：取消后不再弹出，已弹出的则被移除。 */
    public static final class PendingDialog { View dialog; final boolean[] cancelled = {false}; }

    /** 延迟 1200ms 弹出提示；在此之前可调 cancelDelayedDialog 取消。 */
    public static PendingDialog showDelayedDialog(Activity activity, int messageResId) {
        // The handle is returned at once with dialog still null; the flag lives in an array so the
        // anonymous Runnable can see later changes made by cancelDelayedDialog.
        PendingDialog pd = new PendingDialog();
        try {
            activity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override public void run() {
                    // Checked on the main thread when the delay ends: a cancel before then, or an
                    // activity that is finishing or destroyed, means nothing is shown.
                    if (pd.cancelled[0] || activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        // The empty state's back button finishes the activity; a failure to build
                        // the view is logged and swallowed.
                        pd.dialog = EmptyStateHelper.showEmptyState(activity, messageResId, 0,
                                R.string.copy_state_back, new View.OnClickListener() {
                                    @Override public void onClick(View v) { activity.finish(); }
                                });
                    } catch (Throwable t) { LogUtils.logIgnored(t); }
                }
            }, 1200);
        } catch (Throwable t) { LogUtils.logIgnored(t); }
        return pd;
    }

    public static void cancelDelayedDialog(PendingDialog pd) {
        if (pd == null) return;
        // The flag is set first, so a still-pending post is stopped; a view already attached is
        // detached from its parent.
        pd.cancelled[0] = true;
        View v = pd.dialog;
        if (v != null) {
            try {
                if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            } catch (Throwable t) { LogUtils.logIgnored(t); }
        }
    }

    public static void checkSceneAndRun(Activity activity, String scene, String featureName,
                                        String itemType, String itemId, Allow ok) {
        // Item-aware check with no expected grade or paper.
        checkScene(activity, scene, featureName, ok, true, itemType, itemId, null, null);
    }

    /** 带预期 grade/paper 的场景校验。 */
    public static void checkSceneSilently(Activity activity, String scene, String featureName,
                                          String expectedGrade, String expectedPaper,
                                          String itemType, String itemId, Allow ok) {
        checkScene(activity, scene, featureName, ok, false, itemType, itemId, expectedGrade, expectedPaper);
    }

    private static void checkScene(Activity activity, String scene, String featureName, Allow ok,
                                   boolean showDialog, String itemType, String itemId,
                                   String expectedGrade, String expectedPaper) {
        if (activity == null || ok == null) return;
        // Null grade or paper becomes an empty string, and later checks treat an empty value as
        // absent.
        String g = expectedGrade == null ? "" : expectedGrade.trim();
        String p = expectedPaper == null ? "" : expectedPaper.trim();
        // With both item type and id, a composite key is consumed; otherwise only the scene key
        // is. A true result reports the touch and runs ok with no probe or server call.
        if (itemType != null && !itemType.isEmpty() && itemId != null && !itemId.isEmpty()
                ? ExpiringKeyStore.consumeCompositeKey(scene, itemType, itemId)
                : ExpiringKeyStore.consumeKey(scene)) {
            Log.i("SceneQuota", "gate-pass hit ⇒ skip useScene scene=" + scene);
            ItemUnlockGate.reportTouch(itemType, itemId);
            ok.run();
            return;
        }

        // 逐条权限：条目已可用 → 直接放行；否则走下面的兜底链路。
        if (itemType != null && !itemType.isEmpty() && itemId != null && !itemId.isEmpty()) {
            final Activity act = activity;
            // Copies into finals so the asynchronous probe callback can use them after this method
            // returns.
            final String innerScene = scene, t = itemType, ii = itemId, sc = featureName, gg = g, pp = p;
            final Allow innerOk = ok;
            ItemUnlockGate.probeUnlocked(act, t, ii, new ItemUnlockGate.Probe() {
                @Override public void onResult(boolean canUse) {
                    if (canUse) {
                        Log.i("ItemUnlock", "page-open: unlocked ⇒ skip gate scene=" + innerScene
                                + " type=" + t + " id=" + ii);
                        ItemUnlockGate.reportTouch(t, ii);
                        innerOk.run();
                        return;
                    }

                    // 缺该场景的额度配置 → 走 useScene 校验
                    if (SceneQuotaBadge.getSceneQuota2(innerScene) == null) {
                        useSceneOnServer(act, innerScene, sc, innerOk, t, ii, gg, pp);
                        return;
                    }

                    // 已有权益 ⇒ 放行(不调 useScene、不弹窗)
                    if (CoinManager.hasAccess(act, g, p)) {
                        Log.i("ItemUnlock", "page-open: member ⇒ pass(no useScene) scene=" + innerScene
                                + " type=" + t + " id=" + ii);
                        ItemUnlockGate.reportTouch(t, ii);
                        innerOk.run();
                        return;
                    }
                    // 无权益：按本地额度配置弹出解锁提示
                    cn.pribetra.app.system.activity.perm.Perm930Gate.configure(g, p);
                    showUnlockPrompt(act, innerScene, sc, t, ii, innerOk);
                }
            });
            return;
        }
        // Without an item, the check goes straight to the server, and no touch is reported for any
        // item.
        useSceneOnServer(activity, scene, featureName, ok, null, null, g, p);
    }

    /** 调用服务端 useScene 校验场景额度。 */
    private static void useSceneOnServer(final Activity activity, final String scene,
                                         final String featureName, final Allow ok,
                                         final String itemType, final String itemId,
                                         String expectedGrade, String expectedPaper) {
        final Allow a = ok;
        final String s = scene, fn = featureName;
        String userId = null;
        // A failed preference read leaves userId null, which is treated like a logged-out user and
        // passes.
        try { userId = AppPreferences.getInstance().getStringOrDefault("user_id", ""); } catch (Throwable ignored) {}
        if (userId == null || userId.isEmpty()) { a.run(); return; }   // 未登录不挡
        try {
            String g = expectedGrade == null ? "" : expectedGrade.trim();
            String p = expectedPaper == null ? "" : expectedPaper.trim();
            // The grade/paper overload is used only when both are non-empty; one alone is dropped.
            io.reactivex.Observable<Data<UseSceneBean>> ob = (!g.isEmpty() && !p.isEmpty())
                    ? ApiClients.getIpService().useScene(userId, scene, g, p)
                    : ApiClients.getIpService().useScene(userId, scene);
            ob.compose(RxSchedulers.ioToMain()).subscribe(new DataObserver<UseSceneBean>() {
                @Override public void onSubscribe(Disposable d) {}
                @Override public void onSuccess(UseSceneBean r) {
                    // A null body or enabled == 0 means the quota does not apply, so the touch is
                    // reported and ok runs.
                    if (r == null || r.getEnabled() == 0) { ItemUnlockGate.reportTouch(itemType, itemId); a.run(); return; }   // 未启用 ⇒ 放行
                    int used = r.getUsed(); int limit = r.usableLimit();
                    if (r.isExhausted()) {                     // 额度用完 ⇒ 显示解锁弹窗
                        cn.pribetra.app.system.activity.perm.Perm930Gate.trackQuotaHit(s, "used=" + used + "/" + limit);
                        // A positive cost wins; otherwise the coin cost is used, clamped at zero,
                        // so cost 0 with coinCost -5 gives 0.
                        int cost = r.getCost() > 0 ? r.getCost() : Math.max(0, r.getCoinCost());
                        if ((itemType == null || itemType.isEmpty()) &&
                                ("paper_view".equals(s) || "koujue_view".equals(s) || "video_view".equals(s))) {
                            cost = 0;       // 未带条目 id 时不收金币
                        }
                        // The server balance is used when positive, otherwise the locally known
                        // balance.
                        int balance = r.getBalance() > 0 ? r.getBalance() : CoinManager.getBalance(activity);
                        String taskCode = r.getTaskCode() != null ? r.getTaskCode() : "";
                        String unlockType = r.getUnlockType() != null ? r.getUnlockType() : "";
                        // Tasks are offered only with a task code and an unlock type that is empty
                        // or contains "task"; the code "share" with type "coin" gives false.
                        boolean tasks = !taskCode.isEmpty() && (unlockType.isEmpty() || unlockType.contains("task"));
                        // 传入当前预期 grade/paper
                        cn.pribetra.app.system.activity.perm.Perm930Gate.configure(g, p);
                        // On this path ok runs only through the dialog's completion Runnable.
                        cn.pribetra.app.system.activity.perm.Perm930Gate.showUnlockDialog(activity, s, fn, cost, balance,
                                tasks, taskCode, r.getExpireDays() != null ? r.getExpireDays() : 0, true, "",
                                itemType, itemId, new Runnable() { @Override public void run() { a.run(); } });
                        return;
                    }
                    // 额度未用完 ⇒ 放行
                    ItemUnlockGate.reportTouch(itemType, itemId);
                    a.run();
                }
                // Any network or business error still lets the user in, after logging a degraded
                // event for the scene.
                @Override public void onNetError(int code, String msg) {
                    // 请求失败：降级放行
                    Log.w("SceneQuota", "useScene(" + s + ") 失败，查看轴降级放行 code=" + code + " msg=" + msg);
                    cn.pribetra.app.system.activity.perm.Perm930Gate.logDegraded(activity, s, "view-biz:" + code);
                    a.run();
                }
            });
        } catch (Throwable t) {
            // Exceptions while building or subscribing to the request also fall back to running
            // ok.
            Log.w("SceneQuota", "查看轴闸口调用异常，降级放行：" + t);
            a.run();
        }
    }

    private static void showUnlockPrompt(Activity activity, String scene, String name,
                                         String itemType, String itemId, Allow innerOk) {
        try {
            SceneQuotaBean q = SceneQuotaBadge.getSceneQuota2(scene);
            // Without a local config the prompt shows zero cost, no expiry and no task option.
            int cost = q == null ? 0 : Math.max(0, q.getCoinCost());
            int expireDays = (q != null && q.getExpireDays() != null) ? q.getExpireDays() : 0;
            String taskCode = (q != null && q.getTaskCode() != null) ? q.getTaskCode() : "";
            int balance = CoinManager.getBalance(activity);
            // 按本地额度配置弹出解锁弹窗
            cn.pribetra.app.system.activity.perm.Perm930Gate.showUnlockDialog(activity, scene, name, cost, balance,
                    !taskCode.isEmpty(), taskCode, expireDays, true, "", itemType, itemId,
                    new Runnable() { @Override public void run() { innerOk.run(); } });
        } catch (Throwable t) { LogUtils.logIgnored(t); innerOk.run(); }
    }
}
