/*
 * Receives the backend's metering result for an export started by ShareCenter.exportImage and
 * decides whether the bitmap is saved now. A network error, a null result, a disabled scene or
 * remaining quota all lead to saveImageToGallery. Only an exhausted quota stops the save and opens
 * PermAxis's unlock dialog, whose fallback runnable saves the same bitmap later.
 */
package cn.pribetra.app.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.system.activity.perm.Perm930Gate;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.PermAxis;

import io.reactivex.disposables.Disposable;

import network.DataObserver;

/**
 * 导出计量结果回调：可用时保存图片，配额用尽时弹出解锁对话框，网络失败时放行保存。
 */
class UseSceneCallback extends DataObserver<UseSceneBean> {
    final Activity activity;
    final Bitmap bitmap;
    final String scene;
    final String page;
    final String sceneCode;
    UseSceneCallback(Activity a, Bitmap b, String s, String p, String c) {
        activity = a;
        bitmap = b;
        scene = s;
        page = p;
        sceneCode = c;
    }

    @Override public void onSubscribe(Disposable d) {}

    /**
     * Network failure does not block the user; the image is saved as if allowed.
     */
    @Override public void onNetError(int code, String msg) {
        Log.w("acme-share", "useScene(" + sceneCode + ") 失败，导出轴降级放行 code=" + code + " msg=" + msg);
        ShareCenter.saveImageToGallery(activity, bitmap, scene, page);
    }

    /**
     * A null bean skips both checks and falls through to saving, and enabled 0 saves at once;
     * otherwise only isExhausted() blocks the save.
     */
    @Override public void onSuccess(UseSceneBean bean) {
        // 场景未启用计量：直接放行
        if (bean != null && bean.getEnabled() == 0) {
            ShareCenter.saveImageToGallery(activity, bitmap, scene, page);
            return;
        }
        if (bean != null) {
            // used and limit feed only the quota-hit tracking text, e.g. used=3/3.
            int used = bean.getUsed();
            int limit = bean.usableLimit();
            if (bean.isExhausted()) {
                // The coin price prefers cost when positive, otherwise coinCost clamped at zero:
                // cost 0 and coinCost -1 give 0.
                int coin = bean.getCost() > 0 ? bean.getCost() : Math.max(0, bean.getCoinCost());
                // A non-positive balance in the result is replaced by CoinManager's local balance.
                int bal = bean.getBalance() > 0 ? bean.getBalance() : CoinManager.getBalance(activity);
                String type = bean.getUnlockType() == null ? "" : bean.getUnlockType();
                // Task unlock needs a non-empty task code and an unlock type that is empty or
                // contains task: t1 with type coin gives false, and t1 with an empty type gives
                // true.
                String taskCode = bean.getTaskCode() == null ? "" : bean.getTaskCode();
                // 有任务码且解锁方式为空或包含 task 时提供任务解锁
                boolean task = !taskCode.isEmpty()
                        && (type.isEmpty() || type.contains("task"));
                Perm930Gate.trackQuotaHit(sceneCode, "used=" + used + "/" + limit);
                ShareCenter.trackShare(activity, "share_fail", scene, page, "quota_export");
                // ExportFallbackRunnable saves directly without calling useScene again. A null
                // expireDays is sent as 0.
                PermAxis.showUnlockDialog(activity, sceneCode,
                        activity.getString(R.string.copy_perm930_unlock_scene_export),
                        coin, bal, task, taskCode,
                        bean.getExpireDays() == null ? 0 : bean.getExpireDays(),
                        new ExportFallbackRunnable(this));
                return;
            }
        }
        // 结果为空或配额未用尽：放行保存
        ShareCenter.saveImageToGallery(activity, bitmap, scene, page);
    }
}
