/*
 * A DataObserver for a Boolean reply whose only effects are an AppUtils toast and an android log
 * line; its subscription and final hooks are empty.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.util.Log;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppUtils;

import network.DataObserver;

import io.reactivex.disposables.Disposable;

/**
 * 口诀 FSRS 服务器写回：
 * 仅在返回 true 时弹提示，返回 false 或出错时不弹失败提示 toast，出错只记日志。
 */
/*package*/ class FsrsWriteBackCallback extends DataObserver<Boolean> {

    FsrsWriteBackCallback(DoRhymeActivity activity) {
        this.activity = activity;
    }

    private final DoRhymeActivity activity;

    @Override
    public void onSuccess(Boolean ok) {
        // A null reply counts as not true, and checking null first avoids unboxing it.
        if (ok != null && ok) {
            AppUtils.postToast(
                AppUtils.getStringById(R.string.copy_java_do_rhyme_activity_011));
        }
    }

    @Override
    public void onError(Throwable t) {
        // The log line uses the exampleapp tag and the throwable's toString, or the text null. The
        // following onFinal call does nothing in this class.
        Log.e("exampleapp",
            "口诀FSRS回写失败: " + (t == null ? "null" : t.toString()));
        onFinal();
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onFinal() {
    }
}//FsrsWriteBackCallback
