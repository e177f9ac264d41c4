package cn.pribetra.app.container;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.perm.NewbieGiftBean;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 新手礼包弹窗：已登录时向后端查询 newbieGift，待领取（pending 且金额 &gt; 0）时弹出一次，
 * 用户点「领取」后回执 newbieGiftAck。查询进行中或弹窗在显示时不重复弹。
 */
public final class NewbieGiftPopup {

    private static volatile boolean busy;

    private NewbieGiftPopup() {}

    public static void checkAndShow(final Activity activity) {
        if (activity == null || activity.isFinishing() || busy) return;
        final String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) return;
        busy = true;
        ApiClients.getInstance().newbieGift(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<NewbieGiftBean>() {
                    @Override public void onSubscribe(Disposable d) {}

                    @Override public void onSuccess(NewbieGiftBean gift) {
                        if (gift == null || !gift.shouldPopup() || activity.isFinishing()) {
                            busy = false;
                            return;
                        }
                        show(activity, userId, gift.getAmount());
                    }

                    @Override public void onError(Throwable e) {
                        busy = false;
                        super.onError(e);
                    }

                    @Override public void onNetError(int code, String msg) {
                        busy = false;
                    }
                }.silent());
    }

    private static void show(Activity activity, final String userId, int amount) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.newbie_gift_title)
                .setMessage(activity.getString(R.string.newbie_gift_message, amount))
                .setPositiveButton(R.string.newbie_gift_claim, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        ack(userId);
                    }
                })
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                busy = false;
            }
        });
        dialog.show();
        MotionManager.applyToDialog(dialog);
    }

    private static void ack(String userId) {
        ApiClients.getInstance().newbieGiftAck(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<Boolean>() {
                    @Override public void onSubscribe(Disposable d) {}

                    @Override public void onSuccess(Boolean ok) {}
                }.silent());
    }
}
