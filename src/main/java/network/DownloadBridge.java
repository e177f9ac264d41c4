/*
 * Exposes methods that a WebView page calls from JavaScript to start document and paper downloads,
 * open the assets screen and report page events to the hosting activity. These calls arrive off
 * the main thread, so toasts, dialogs and activity launches are posted through runOnUiThread.
 * nativeCallback dispatches on a type string: most types parse data as JSON, copy named fields
 * into an event object and post it on the default EventBus. A few types finish the activity, and a
 * type no branch names finishes it and shows a queued toast.
 */
package network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.model2.CommentEvent;
import app.model2.CommentListEvent;
import app.model2.CommentUpEvent;
import app.model2.ExamEvent;
import app.model2.LabelBox;
import app.model2.OpenIdEvent;
import app.model2.ShareEvent;
import app.model2.StringPair;
import app.model2.TextBox;
import app.model2.TextHolder;
import app.model2.TitleHolder;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.upzone.MyAssetsActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.GsonUtils;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.download.dlzone.DlZoneDocs;
import cn.pribetra.app.view.download.dlzone.DlZonePapers;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBridge {
    // 供 H5 调用的 JS 接口：资料/试卷下载、文章评论等回调
    private Activity activity;

    /**
     * Keeps the activity the bridge acts on: it shows the toasts and dialogs, runs the UI work and
     * is finished by the close-type callbacks.
     */
    public DownloadBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void downloadDoc(final String paramsJson) {
        // Expects JSON with docId (falling back to id) and title; a null argument is read as {} so
        // missing keys become empty strings. The login check runs on the UI thread: with no stored
        // user_id a toast asks the user to log in and nothing is downloaded. Otherwise
        // DlZoneDocs.startDownload runs and its message is toasted whether or not it succeeded.
        // Parse and other errors are only logged.
        try {
            JSONObject o = new JSONObject(paramsJson == null ? "{}" : paramsJson);
            final String docId = o.optString("docId", o.optString("id", ""));
            final String title = o.optString("title", "");
            final String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (userId == null || userId.isEmpty()) {
                        Toast.makeText(activity, "登录后才能下载到「我的下载」", Toast.LENGTH_LONG).show();
                        return;
                    }
                    DlZoneDocs.startDownload(activity, userId, docId, title, new DlZoneDocs.OnDone() {
                        public void done(boolean ok, String message) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    // 试卷下载（examId/mode 来自 JS 参数）
    @JavascriptInterface
    public void downloadPaper(final String paramsJson) {
        // Same flow as downloadDoc, but for an exam: mode is kept only when it is exactly recite,
        // so Recite, an empty value or anything else becomes brush, and h5_paper is passed as a
        // fixed extra argument.
        try {
            JSONObject o = new JSONObject(paramsJson == null ? "{}" : paramsJson);
            final String examId = o.optString("examId", "");
            String m = o.optString("mode", "brush");
            final String mode = "recite".equals(m) ? "recite" : "brush";
            final String title = o.optString("title", "");
            final String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (activity == null) return;
            final String paperMode = mode;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (userId == null || userId.isEmpty()) {
                        Toast.makeText(activity, "登录后才能下载到「我的下载」", Toast.LENGTH_LONG).show();
                        return;
                    }
                    DlZonePapers.downloadPaper(activity, userId, examId, paperMode, title, "h5_paper", new DlZonePapers.OnDone() {
                        public void done(boolean ok, String message) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * Routes a page event by type. Fields are read with optString, so a missing key becomes an
     * empty string; when data is not valid JSON the exception is printed and nothing is posted.
     */
    @JavascriptInterface
    public void nativeCallback(String type, String data) {
        if (type.equals("comment")) {
            try {
                // comment posts a CommentEvent built from id, comment_id and nick_name, in that
                // order.
                JSONObject jsonObject = new JSONObject(data);
                String id = jsonObject.optString("id");
                String commentId = jsonObject.optString("comment_id");
                String nickName = jsonObject.optString("nick_name");
                EventBus.getDefault().post(new CommentEvent(id, commentId, nickName));
            } catch (JSONException e) {
                // 处理JSON解析异常
                e.printStackTrace();
            }
        } else if (type.equals("up")) {
            try {
                // up passes comment_id and the is_cancel text unchanged, so whoever receives
                // CommentUpEvent interprets that text.
                JSONObject jsonObject = new JSONObject(data);
                String commentId = jsonObject.optString("comment_id");
                String isCancel = jsonObject.optString("is_cancel");
                EventBus.getDefault().post(new CommentUpEvent(commentId, isCancel));
            } catch (JSONException e) {
                // 处理JSON解析异常
                e.printStackTrace();
            }
        } else if (type.equals("report")) {
            try {
                // report uses the generic StringPair: first the comment id, then the user id.
                JSONObject jsonObject = new JSONObject(data);
                String commentId = jsonObject.optString("comment_id");
                String userId = jsonObject.optString("user_id");
                EventBus.getDefault().post(new StringPair(commentId, userId));
            } catch (JSONException e) {
                // 处理JSON解析异常
                e.printStackTrace();
            }
        } else if (type.equals("comment_list")) {
            try {
                // comment_list still needs data to parse as JSON, but the CommentListEvent it
                // posts carries no fields.
                JSONObject jsonObject = new JSONObject(data);
                String id = jsonObject.optString("id");
                Bundle args = new Bundle();
                args.putString("id", id);
                EventBus.getDefault().post(new CommentListEvent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("share")) {

            try {
                // share and share_img read the same eight fields and post identical ShareEvents,
                // so a receiver cannot tell which type sent it.
                JSONObject jsonData = new JSONObject(data);
                String id = jsonData.optString("id");
                String url = jsonData.optString("url");
                String title = jsonData.optString("title");
                String thumbnail = jsonData.optString("thumbnail");
                String summary = jsonData.optString("summary");
                String canComment = jsonData.optString("canComment");
                String canShare = jsonData.optString("canShare");
                String shareType = jsonData.optString("shareType");
                EventBus.getDefault().post(new ShareEvent(id, url, title, thumbnail, summary, canComment, canShare, shareType));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (type.equals("close") || type.equals("back")) {
            // close and back both end the hosting activity.
            activity.finish();
        } else if (type.equals("get_data")) {
            return;
        } else if (type.equals("disable_comment")) {
            // disable_comment and show_share both post a LabelBox, told apart only by its 0 or 1
            // value.
            EventBus.getDefault().post(new LabelBox("0"));
        } else if (type.equals("alert")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                String title = jsonObject.optString("title");
                String content = jsonObject.optString("content");
                // The dialog is built on the calling thread but shown on the UI thread; both
                // buttons only dismiss it, so the page gets no answer back.
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(content);
                builder.setPositiveButton(activity.getString(R.string.copy_cs_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.copy_se_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        builder.show();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if ("show_buy".equals(type)){
            // show_buy maps the whole payload onto TitleHolder with Gson and posts that object
            // itself rather than a wrapper event.
            TitleHolder titleHolder = GsonUtils.fromJson(data, TitleHolder.class);
            EventBus.getDefault().post(titleHolder);
        } else  if ("show_share".equals(type)) {
            EventBus.getDefault().post(new LabelBox("1"));
        } else if ("share_img".equals(type)) {

            try {
                JSONObject jsonData = new JSONObject(data);
                String id = jsonData.optString("id");
                String url = jsonData.optString("url");
                String title = jsonData.optString("title");
                String thumbnail = jsonData.optString("thumbnail");
                String summary = jsonData.optString("summary");
                String canComment = jsonData.optString("canComment");
                String canShare = jsonData.optString("canShare");
                String shareType = jsonData.optString("shareType");
                EventBus.getDefault().post(new ShareEvent(id, url, title, thumbnail, summary, canComment, canShare, shareType));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if ("get_data".equals(type)) {
            return;
        } else if ("browser_title".equals(type)) {
            try {
                // browser_title passes only the title field, wrapped in a TextHolder.
                JSONObject jsonData = new JSONObject(data);
                String title = jsonData.optString("title");
                EventBus.getDefault().post(new TextHolder(title));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("login".equals(type)) {
            try {
                // login forwards callback_uri in a TextBox; openid, below, posts an empty
                // OpenIdEvent and ignores data.
                JSONObject jsonData = new JSONObject(data);
                String callback_uri = jsonData.optString("callback_uri");
                EventBus.getDefault().post(new TextBox(callback_uri));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("openid".equals(type)) {
            EventBus.getDefault().post(new OpenIdEvent());
        } else if ("event_exam".equals(type)) {
            try {
                // event_exam copies nine fields into ExamEvent, passing them in the order they are
                // read here.
                JSONObject jsonData = new JSONObject(data);
                String id = jsonData.optString("id");
                String exam_uri = jsonData.optString("exam_uri");
                String title = jsonData.optString("title");
                String desc = jsonData.optString("desc");
                String exam_time = jsonData.optString("exam_time");
                String question_num = jsonData.optString("question_num");
                String exam_title = jsonData.optString("exam_title");
                String exam_id = jsonData.optString("exam_id");
                String event_id = jsonData.optString("event_id");
                EventBus.getDefault().post(new ExamEvent(id, exam_uri, title, desc, exam_time, question_num, exam_title, exam_id, event_id));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("spokesman") || type.equals("spokesteam") ||
                type.equals("spokesmanJS") || type.equals("spokesteamJS")) {
        } else{
            // Reached only by types that no branch above names; the four spokesman types are
            // matched with an empty body to keep them out of here, because this branch closes the
            // page and shows a toast.
            activity.finish();
            AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_all_web_interface_001));
        }
    }

    // 打开《我的资产》
    @JavascriptInterface
    public void openMyAssets() {
        // Launches MyAssetsActivity on the UI thread; failures both in posting and in starting the
        // activity are logged and dropped, so the page sees no error.
        try {
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        activity.startActivity(new Intent(activity, MyAssetsActivity.class));
                    } catch (Throwable t) {
                        LogUtils.logIgnored(t);
                    }
                }
            });
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }
}
