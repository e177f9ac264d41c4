package cn.pribetra.app.system.activity.learn;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.uilts.AppUtils;

import network.BaseObserver;

import io.reactivex.disposables.Disposable;

/**
 * Handles the submit response for SelmeTroActivity. It adds its disposable to the activity so the
 * activity can dispose of it.
 */
class SubmitObserver extends BaseObserver<Data> {
    final SelmeTroActivity activity;

    SubmitObserver(SelmeTroActivity selmeTroActivity) {
        this.activity = selmeTroActivity;
    }

    public void onFinal() {
    }

    /**
     * Shows the toast whatever code the response carries.
     */
    public void onNext(Data data) {
        AppUtils.showToast(this.activity, this.activity.getString(R.string.copy_java_do_exam_activity_056));
    }

    public void onSubscribe(Disposable disposable) {
        this.activity.addDisposables(disposable);
    }
}
