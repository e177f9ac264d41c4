/*
 * Positive-button handler for the over-quota dialog. It ignores the dialog and which, and resumes
 * through continueWithCoin2 with the exam name, group code and paper code stored on the observer.
 */
package cn.pribetra.app.system.fragment;

import android.content.DialogInterface;

/** 题库：扣币继续按钮回调 */
class UseSceneDialogClickListener implements DialogInterface.OnClickListener {

    final UseSceneObserver observer;

    UseSceneDialogClickListener(UseSceneObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        observer.fragment.continueWithCoin2(observer.examName, observer.groupCode, observer.paperCode);
    }
}
