/*
 * Uploads locally pending listening time on a background thread, sending one blocking request per
 * attachment listed by StudyHourStore.listRecords. A static flag lets only one pass run at a time.
 * It is set only after the user id and pending-list checks pass, and it is cleared in a finally
 * block or when scheduling fails. Each accepted response deducts exactly the submitted amount
 * through StudyHourStore.deductStudyTime, and rejected or failed requests leave the record
 * untouched for a later call.
 */
package app.explain;

import android.content.Context;
import android.util.Log;

import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;

import executor.TaskExecutors;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports locally pending explain-audio listening time in the background,
 * one request per attachment. Only accepted amounts are deducted locally.
 */
public final class StudyHourReporter {

    /**
     * Shared by all callers: true while a reporting pass is queued or running.
     */
    private static final AtomicBoolean reporting = new AtomicBoolean(false);

    public static void reportPendingStudyHours(Context context) {
        if (context == null) {
            return;
        }
        String userId;
        try {
            // Reading the id can throw, so the lookup is guarded; without a user id nothing is
            // reported.
            userId = AppPreferences.getInstance()
                    .getStringOrEmpty("user_id");
        } catch (Throwable ignore) {
            return;
        }
        if (userId == null || userId.trim().isEmpty()) {
            return;
        }
        // The list is read on the calling thread before the flag is taken, so an empty ledger
        // returns without touching the flag.
        List<String[]> pending = StudyHourStore.listRecords(context);
        if (pending.isEmpty()) {
            return;
        }
        // A second call while a pass is in flight returns here instead of reporting the same
        // pending amounts twice.
        if (!reporting.compareAndSet(false, true)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        String normalizedUserId = userId.trim();
        try {
            TaskExecutors.getInstance().background().execute(new Runnable() {
                @Override
                public void run() {
                    // Counts accepted items only, for the summary log.
                    try {        int reported = 0;
                        for (String[] item : pending) {
                            String attachmentId = item[0];
                            long supplementMs;
                            try {
                                // Entries whose amount does not parse are skipped and stay in the
                                // store.
                                supplementMs = Long.parseLong(item[1]);
                            } catch (Throwable ignore) {
                                continue;
                            }
                            // Report whole seconds, clamped to 1..3600.
                            int submittedSeconds = (int) Math.min(3600L,
                                    Math.max(1L, supplementMs / 1000L));
                            // Through the clamp above, 2500 submits 2, 400 submits 1 and 5000000
                            // submits 3600. blockingFirst waits for the response on this
                            // background thread.
                            try {
                                Data response = ApiClients.getIpService()
                                        .reportStudyHour(
                                                normalizedUserId,
                                                "audio",
                                                attachmentId,
                                                submittedSeconds,
                                                null)
                                        .blockingFirst();
                                // Only code 0 counts as accepted. The deduction passes
                                // submittedSeconds times 1000, so submitting 2 removes 2000 from
                                // the pending field, clamped at zero.
                                if (response != null && response.getCode() == 0) {
                                    // Remove only the submitted amount so
                                    // listening that occurred during the
                                    // request survives for the next report.
                                    StudyHourStore.deductStudyTime(appContext,
                                            attachmentId,
                                            (long) submittedSeconds * 1000L);
                                    reported++;
                                    Log.i("AiExplain",
                                            "听课学时补传 +"
                                                    + submittedSeconds + "s"
                                                    + " qid=" + attachmentId);
                                } else {
                                    // Not accepted: the local record stays
                                    // for the next attempt.
                                    Log.w("AiExplain",
                                            "听课学时补传未入库，留本地待重发 qid="
                                                    + attachmentId);
                                }
                            } catch (Throwable e) {
                                Log.w("AiExplain",
                                        "听课学时补传失败，留本地待重发 qid="
                                                + attachmentId);
                            }
                        }
                        if (reported > 0) {
                            Log.i("AiExplain",
                                    "听课学时补传完成：共 " + reported
                                            + " 集");
                        }
                    } finally {
                        reporting.set(false);
                    }}
            });
        } catch (Throwable e) {
            // execute itself failed, so run() and its finally never happen; the flag is released
            // here instead.
            reporting.set(false);
            LogUtils.logIgnored(e);
        }
    }
}
