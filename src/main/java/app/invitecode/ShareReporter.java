/*
 * Reports a share to the task-event service for the logged-in user, at most one attempt per 60
 * seconds within the process. The result is only logged, and any exception is caught so callers
 * are never interrupted.
 */
package app.invitecode;

import android.util.Log;

import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

public final class ShareReporter {
    /**
     * Starts at 0, so the first call always passes the window check; volatile makes the last stamp
     * visible across threads.
     */
    private static volatile long lastReportTime = 0L;

    public static void reportShared() {
        try {
            long now = System.currentTimeMillis();
            // Report at most once per minute.
            if (now - lastReportTime < 60_000L) {
                return;
            }
            // The stamp is set before the user id check, so a call at t without a login still
            // blocks a call at t+30000 made after login.
            lastReportTime = now;

            String userId = AppPreferences.getInstance().getString("user_id", "");
            if (userId == null || userId.trim().isEmpty()) {
                return;
            }

            // Success and failure are only logged; neither resets the window, so a failed report
            // is not retried within the minute.
            ApiClients.getIpService()
                    .taskEvent(userId, "share", "", 1)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<Boolean>() {
                        @Override
                        public void onSuccess(Boolean counted) {
                            Log.i("app-share", "share task event reported, counted=" + counted);
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            Log.w("app-share", "share task event fail " + code + " " + msg);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    });
        } catch (Throwable e) {
            Log.w("app-share", "reportShared fail", e);
        }
    }
}
