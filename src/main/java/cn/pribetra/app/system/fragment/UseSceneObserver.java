/*
 * Decides what happens after the useScene request for a QuestionBankFragment paper. A network
 * error or a null bean goes straight to loadGroupPaper. When the used count is above a
 * non-negative free limit, a confirmation dialog appears instead, and its positive button
 * continues through continueWithCoin2. In every other case a toast reports usage and the paper
 * loads. The exam name, group code and paper code given at construction are carried into whichever
 * call follows.
 */
package cn.pribetra.app.system.fragment;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.uilts.LogUtils;

import network.DataObserver;

import io.reactivex.disposables.Disposable;

/** 题库：useScene 接口回调 */
class UseSceneObserver extends DataObserver<UseSceneBean> {

    final QuestionBankFragment fragment;
    final String examName;
    final String groupCode;
    final String paperCode;

    UseSceneObserver(QuestionBankFragment fragment, String examName, String groupCode, String paperCode) {
        this.fragment = fragment;
        this.examName = examName;
        this.groupCode = groupCode;
        this.paperCode = paperCode;
    }

    @Override
    public void onNetError(int respcode, String respinfo) {
        Log.e("yhzj", "useScene onNetError code=" + respcode + " msg=" + respinfo);
        // 网络错误时直接走 loadGroupPaper
        fragment.loadGroupPaper(examName, groupCode, paperCode);
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onSuccess(UseSceneBean bean) {
        Log.e("yhzj", "useScene onSuccess bean=" + (bean == null ? "null" : bean.getUsed() + "/" + bean.getFreeLimit()));
        if (bean != null) {
            int used = bean.getUsed();
            int freeLimit = bean.getFreeLimit();
            // 仅在 freeLimit 与 remain 均不小于 0 且 used > freeLimit 时弹出扣币确认
            boolean quotaOk = freeLimit < 0 || bean.getRemain() < 0 ? true : false;
            boolean exceeded = !quotaOk && used > freeLimit;
            if (exceeded) {
                try {
                    new AlertDialog.Builder(fragment.getContext())
                            .setTitle(R.string.copy_java_question_bank_fragment_070)
                            .setMessage(fragment.buildFreeQuotaMessage(examName, used, freeLimit, bean))
                            .setPositiveButton(fragment.continueWithCoinLabel(bean.getCost()), new UseSceneDialogClickListener(this))
                            .setNegativeButton("取消", null)
                            .show();
                } catch (Exception e) {
                    LogUtils.logIgnored(e);
                }
                // Returning here leaves loading to the dialog's positive button; the cancel button
                // has no listener.
                return;
            }
            // A negative freeLimit is shown as a string resource instead of the number, so the
            // toast reads "3/" followed by that label, not "3/-1".
            Toast.makeText(fragment.getContext(),
                    fragment.getContext().getString(R.string.copy_java_question_bank_fragment_024) + examName + "（"
                            + used + "/" + (freeLimit < 0 ? (Object) fragment.getString(R.string.copy_java_question_bank_fragment_074) : freeLimit) + "）",
                    Toast.LENGTH_SHORT).show();
        }
        fragment.loadGroupPaper(examName, groupCode, paperCode);
    }
}
