/*
 * Posts a comment through the network service after rejecting empty text. On success it resets the
 * comment window and broadcasts a CommentPostedEvent on EventBus so other listeners can react. The
 * request runs off the main thread and delivers its result back on it. Its subscription is
 * registered with the activity so it can be disposed with it.
 */
package cn.pribetra.app.uilts;

import android.text.TextUtils;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.view.WindowFalse;

import de.greenrobot.event.EventBus;

import app.model2.CommentPostedEvent;

import io.reactivex.disposables.Disposable;

import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;

public class CommentHelper {

    /**
     * 发表评论
     *
     * @param content       评论内容
     * @param id            目标 ID
     * @param parentId      父评论 ID
     * @param activity      当前 Activity（用于绑定 Disposable）
     * @param commentWindow WindowFalse
     */
    public static void submitComment(String content,
                                      String id,
                                      String parentId,
                                      BaseActivity activity,
                                      WindowFalse commentWindow) {
        // Empty or null content shows a toast and sends nothing.
        if (TextUtils.isEmpty(content)) {
            AppUtils.postToast(AppUtils.getStringById(R.string.copy_java_news_operate_001));
            return;
        }
        ApiClients.getIpService().comment(content, parentId, id)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Handing the Disposable to the activity ties the request's lifetime to
                        // it.
                        activity.addDisposables(d);
                    }

                    @Override
                    public void onNext(Data data) {
                        AppUtils.postToast(AppUtils.getStringById(R.string.copy_tlm_comment_ok));
                        // Only onNext touches the window, so if the request fails the typed text
                        // stays in place.
                        commentWindow.getEdit().setText("");
                        commentWindow.hideInput();
                        // 发布成功后发事件通知
                        EventBus.getDefault().post(new CommentPostedEvent());
                    }
                });
    }
}
