/*
 * Handles the reply to a coin-product purchase for a VIPFragment. Success shows the returned
 * balance and starts the fragment's grant-and-reload sequence, while a "学币不足" network error opens
 * its insufficient-coins dialog.
 */
package cn.pribetra.app.system.fragment;

import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.BuyProductBean;

import network.DataObserver;

import io.reactivex.disposables.Disposable;

class BuyProductCallback extends DataObserver<BuyProductBean> {
    private final VIPFragment fragment;

    BuyProductCallback(VIPFragment f) {
        this.fragment = f;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onSuccess(BuyProductBean r) {
        // A null bean, or one not marked successful, is ignored, so nothing is granted or
        // reloaded.
        if (r != null && r.isSuccess()) {
            Toast.makeText(fragment.getContext(), fragment.getContext().getString(R.string.copy_java_v_i_p_fragment_021) + r.getBalance() + fragment.getString(R.string.copy_java_v_i_p_fragment_039), Toast.LENGTH_SHORT).show();
            // 购买后按课程类型赋权，并刷新相关数据
            fragment.grantCourseRights();
            fragment.refreshVipStatus();
            fragment.loadCoinProducts();
            fragment.loadMyCourses();
        }
    }

    @Override
    public void onNetError(int code, String msg) {
        // Other error messages, and a null message, give no feedback here.
        if (msg != null && msg.contains("学币不足"))
            fragment.showInsufficientCoinsDialog();
    }

    @Override
    public void onFinal() {
    }
}
