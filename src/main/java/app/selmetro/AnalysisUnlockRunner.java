package app.selmetro;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.ErrorLogger;

/**
 * Runs after the analysis is unlocked. It refreshes the analysis when hosted by SelmeTroActivity and
 * otherwise shows a toast.
 */
class AnalysisUnlockRunner implements Runnable {
    final SelmeTroPagerAdapter pager;

    AnalysisUnlockRunner(SelmeTroPagerAdapter pager) {
        this.pager = pager;
    }

    @Override
    public void run() {
        try {
            if (pager.activity instanceof SelmeTroActivity) {
                ((SelmeTroActivity) pager.activity).refreshAnalysis();
            } else {
                AppUtils.showToastQueued(pager.activity, pager.activity.getString(R.string.copy_perm930_analysis_unlocked_manual));
            }
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }
}
