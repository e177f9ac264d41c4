/*
 * Lets the user download an exam paper in one of two modes. The mode dialog leads to a PermAxis
 * unlock check, then to a paperTake request whose returned file URL is handed to DlZonePapers for
 * saving. Every outcome is reported once through an OnDone callback, and createResultCallback
 * supplies a default one that shows it as a toast. Several public methods only forward to others
 * under different names.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.PaperTakeBean;
import cn.pribetra.app.view.download.dlzone.DlZonePapers;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * 试卷下载（两种模式弹窗）。
 */
public final class PaperDownloadHelper {

    /**
     * Receives the final outcome; on success the message is the saver's message or, if that is
     * null, the file URL.
     */
    public interface OnDone {
        void done(boolean success, String message);
    }

    /**
     * Index-aligned with LABEL_RES: dialog item index which picks both the label shown and the
     * mode sent, so both arrays must keep the same order and length.
     */
    private static final String[] MODES = {"brush", "recite"};
    private static final int[] LABEL_RES = {R.string.paper_pdf_label_brush, R.string.paper_pdf_label_recite};

    /**
     * Builds the paperTake body with defaults: a null or empty mode becomes "brush", withAnswer is
     * always "0", and source is trimmed, with blank becoming "app_longpress"; e.g. source " menu "
     * is sent as "menu".
     */
    private static Map<String, Object> buildParams(String userId, String examId, String mode, String source) {
        Map<String, Object> d = new HashMap<>();
        d.put("userId", userId);
        d.put("examId", examId);
        d.put("mode", mode == null || mode.isEmpty() ? "brush" : mode);
        d.put("withAnswer", "0");
        d.put("source", source == null || source.trim().isEmpty() ? "app_longpress" : source.trim());
        return d;
    }

    /**
     * Private overload; it differs from the public startDownload by parameter order (mode before
     * title, OnDone before source), which is what keeps the two calls apart.
     */
    private static void startDownload(Activity activity, String userId, String examId, String mode,
                                      String title, final OnDone done, String source) {
        Toast.makeText(activity, activity.getString(R.string.paper_generating), Toast.LENGTH_SHORT).show();

        ApiClients.getIpService()
                .paperTake(buildParams(userId, examId, mode, source))
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<PaperTakeBean>() {
                    @Override
                    public void onNetError(int code, String errMsg) {
                        if (done != null) {
                            // Prefers the server's error text; when it is null or empty the
                            // message is the format string filled with the numeric code.
                            done.done(false, errMsg != null && !errMsg.isEmpty()
                                    ? errMsg : activity.getString(R.string.paper_download_fail_fmt, code));
                        }
                    }

                    @Override
                    public void onSuccess(PaperTakeBean data) {
                        // fileUrl is tried first and fileUrlSigned only if it is missing or empty;
                        // null data or neither URL ends in the no-URL failure.
                        String fileUrl = data == null ? null : data.getFileUrl();
                        if (fileUrl == null || fileUrl.isEmpty()) {
                            fileUrl = data == null ? null : data.getFileUrlSigned();
                        }
                        if (fileUrl == null || fileUrl.isEmpty()) {
                            if (done != null) {
                                done.done(false, activity.getString(R.string.paper_no_url));
                            }
                            return;
                        }
                        final String finalUrl = fileUrl;
                        // mode is passed as received, not with the "brush" default that
                        // buildParams applied to the request, so a null mode reaches the saver as
                        // null.
                        DlZonePapers.savePaperAsync(activity, fileUrl, examId, mode, title,
                                (success, message) -> {
                                    if (done != null) {
                                        // A null save message falls back to the resolved URL, so
                                        // callers always get some text.
                                        done.done(success, message != null ? message : finalUrl);
                                    }
                                });
                    }

                    @Override
                    public void onFinal() {
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    public static void showModeDialog(Activity activity, String userId, String examId,
                                      String title, OnDone done, String source, String variant) {
        // Without an activity or exam id nothing is shown; the callback gets the no-code message,
        // or "" when activity is null.
        if (activity == null || examId == null || examId.isEmpty()) {
            if (done != null) {
                done.done(false, activity != null
                        ? activity.getString(R.string.paper_no_download_code)
                        : "");
            }
            return;
        }
        String dialogTitle = title;
        if (dialogTitle == null || dialogTitle.isEmpty()) {
            dialogTitle = activity.getString(R.string.paper_title_download);
        }
        // A non-empty quota hint is shown on a second line under the title inside the dialog
        // title.
        String hint = PermAxis.quotaHint("paper", "download");
        String msg = hint != null && !hint.isEmpty() ? dialogTitle + "\n" + hint : dialogTitle;
        new AlertDialog.Builder(activity)
                .setTitle(msg)
                .setItems(new String[]{
                                activity.getString(LABEL_RES[0]),
                                activity.getString(LABEL_RES[1])},
                        (dialog, which) -> downloadWithPermission(activity, userId, examId,
                                MODES[which], title, done, source, variant))
                .setNegativeButton(activity.getString(R.string.copy_se_cancel), null)
                .show();
    }

    public static void downloadPaper(Activity activity, String userId, String examId,
                                     String mode, String title, OnDone done, String source) {
        // An empty variant is passed to the permission check.
        downloadWithPermission(activity, userId, examId, mode, title, done, source, "");
    }

    /** 跳过权限校验，直接生成并下载 */
    public static void downloadDirectly(Activity activity, String userId, String examId,
                                        String mode, String title, OnDone done, String source) {
        // Calls the request directly, without the PermAxis check.
        startDownload(activity, userId, examId, mode, title, done, source);
    }

    /** 下载前按 kind=download 校验 */
    public static void downloadWithPermission(Activity activity, String userId, String examId,
                                              String mode, String title, OnDone done,
                                              String source, String variant) {
        // The request starts only when PermAxis invokes run(); if it never does, done is not
        // called here.
        PermAxis.unlockThenRun(activity, "paper", "download", null, variant,
                new PermAxis.Allow() {
                    @Override
                    public void run() {
                        startDownload(activity, userId, examId, mode, title, done, source);
                    }
                });
    }

    /** 同 {@link #showModeDialog}。 */
    public static void startDownload(Activity activity, String userId, String examId,
                                     String title, OnDone done, String source, String variant) {
        // Public name collides with the private request method but shows the dialog instead.
        showModeDialog(activity, userId, examId, title, done, source, variant);
    }

    /** 同 {@link #downloadDirectly}。 */
    public static void downloadFree(Activity activity, String userId, String examId,
                                    String mode, String title, OnDone done, String source) {
        downloadDirectly(activity, userId, examId, mode, title, done, source);
    }

    /** 同 {@link #downloadPaper}。 */
    public static void downloadWithUnlock(Activity activity, String userId, String examId,
                                          String mode, String title, OnDone done, String source) {
        downloadPaper(activity, userId, examId, mode, title, done, source);
    }

    /** 同 {@link #createResultCallback}。 */
    public static OnDone resolveTarget(Activity activity) {
        return createResultCallback(activity);
    }

    /** 同 {@link #createResultCallback}。 */
    public static OnDone hostFor(Activity activity) {
        return createResultCallback(activity);
    }

    public static OnDone createResultCallback(Activity activity) {
        return (success, message) -> {
            // Skips the toast once the activity is gone or finishing, so late network results do
            // not show on a dying screen.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Success ignores the message (often the URL) and shows a fixed tip; a failure with an
            // empty message, like the "" from the null-activity guard, shows nothing.
            String msg = success ? activity.getString(R.string.paper_saved_tip) : message;
            if (msg != null && !msg.isEmpty()) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        };
    }
}
