/*
 * Wraps the doc2exam HTTP endpoints. Each public method checks its required ids, then builds
 * either a GET query or a form POST against the gateway base URL, and all of them share one
 * enqueue path. Responses are read as a JSON envelope: a "code" of 0 means success, and the "data"
 * object is passed on together with the HTTP status. Every outcome reaches a non-null Cb by a post
 * to the main looper, including rejected input, transport failure and parse errors, so callbacks
 * always run later on the UI thread.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import network.AddHeaderInterceptor;
import network.AiGateway;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * doc2exam 云端接口封装，结果在主线程回调。
 */
public final class Doc2ExamBankApi {

    /**
     * Shared by all calls; posting through it moves OkHttp's background callbacks onto the UI
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Cb {
        /**
         * success is true only when the body's code field is 0, and data may be null. httpCode is
         * -1 when no response status was obtained.
         */
        void done(boolean success, JSONObject data, int httpCode);
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            // If encoding throws, the raw text goes into the query unchanged.
            return s;
        }
    }

    /** 查询评审状态。 */
    public static void fetchReviewStatus(Context ctx, String userId, String paperHash, Cb cb) {
        // Missing ids end the call before any network work, but the callback still fires, with
        // httpCode -1.
        if (userId == null || paperHash == null || paperHash.trim().isEmpty()) {
            deliverResult(cb, false, null, -1);
            return;
        }
        // Both values are percent-encoded because they sit in the query string; a hash containing
        // "&" would otherwise split off an extra parameter.
        String url = buildUrl("/api/doc2exam/review_status?user_id=" + urlEncode(userId)
                + "&paper_hash=" + urlEncode(paperHash));
        executeGet(url, cb);
    }

    /** 提交评审，只传元数据。 */
    public static void submitReview(Context ctx, String userId, String paperHash, String title, String remark, Cb cb) {
        if (userId == null || paperHash == null || paperHash.trim().isEmpty()) {
            deliverResult(cb, false, null, -1);
            return;
        }
        // A null title or remark is sent as an empty string, so the form always carries all four
        // fields.
        FormBody body = new FormBody.Builder()
                .add("user_id", userId)
                .add("paper_hash", paperHash)
                .add("title", title == null ? "" : title)
                .add("remark", remark == null ? "" : remark)
                .build();
        executePost(buildUrl("/api/doc2exam/submit_review"), body, cb);
    }

    /** 提交答卷。 */
    public static void submitAnswers(Context ctx, String userId, String examId,
                                     String answersJson, String attemptId, int durationSec, Cb cb) {
        if (userId == null || examId == null || examId.trim().isEmpty()) {
            deliverResult(cb, false, null, -1);
            return;
        }
        // Null answers default to "[]". Duration is clamped at zero, so -5 is sent as "0".
        FormBody body = new FormBody.Builder()
                .add("user_id", userId)
                .add("exam_id", examId)
                .add("answers", answersJson == null ? "[]" : answersJson)
                .add("attempt_id", attemptId == null ? "" : attemptId)
                .add("duration_sec", String.valueOf(Math.max(durationSec, 0)))
                .build();
        executePost(buildUrl("/api/doc2exam/answer_record"), body, cb);
    }

    /** 拉取用户某份试卷的做题明细。 */
    public static void fetchMyDetail(Context ctx, String userId, String paperHash, Cb cb) {
        if (userId == null || paperHash == null || paperHash.trim().isEmpty()) {
            deliverResult(cb, false, null, -1);
            return;
        }
        String url = buildUrl("/api/doc2exam/my/detail?user_id=" + urlEncode(userId)
                + "&paper_hash=" + urlEncode(paperHash));
        executeGet(url, cb);
    }

    /** 拉取用户的试卷列表（最多 50 条） */
    public static void fetchMyExams(Context ctx, String userId, Cb cb) {
        // Here only userId is required.
        if (userId == null || userId.trim().isEmpty()) {
            deliverResult(cb, false, null, -1);
            return;
        }
        String url = buildUrl("/api/doc2exam/my?user_id=" + urlEncode(userId) + "&limit=50");
        executeGet(url, cb);
    }

    private static OkHttpClient buildClient() {
        // Each request gets a fresh client with a 6 s connect timeout, a 20 s read timeout and the
        // AddHeaderInterceptor.
        return new OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new AddHeaderInterceptor())
                .build();
    }

    private static void executeGet(String url, Cb cb) {
        Request req = new Request.Builder().url(url).get().build();
        enqueueRequest(req, cb);
    }

    private static void executePost(String url, FormBody body, Cb cb) {
        Request req = new Request.Builder().url(url).post(body).build();
        enqueueRequest(req, cb);
    }

    private static void enqueueRequest(Request req, Cb cb) {
        // The call completes asynchronously. This catch only covers exceptions thrown while
        // creating the client or enqueueing.
        try {
            buildClient().newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("Doc2ExamBankApi", "请求失败：" + e.getMessage());
                    deliverResult(cb, false, null, -1);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // These defaults mean an empty body yields ok=false and data=null while still
                    // carrying the real HTTP code.
                    boolean ok = false;
                    JSONObject data = null;
                    int code = -1;
                    try {
                        // The status is read before the body, so a parse failure still reports it.
                        code = response.code();
                        String text = response.body() == null ? "" : response.body().string();
                        if (text != null && !text.isEmpty()) {
                            JSONObject root = new JSONObject(text);
                            // Success follows the envelope, not the HTTP status. HTTP 200 with
                            // {"code":1} gives ok=false and code=200, and a missing code field
                            // reads as -1, which also means failure.
                            ok = root.optInt("code", -1) == 0;
                            data = root.optJSONObject("data");
                        }
                    } catch (Exception pe) {
                        Log.i("Doc2ExamBankApi", "解析失败：" + pe.getMessage());
                    } finally {
                        // Closing in finally releases the response even when reading or parsing
                        // throws.
                        try { response.close(); } catch (Exception ignore) {}
                    }
                    deliverResult(cb, ok, data, code);
                }
            });
        } catch (Exception e) {
            Log.i("Doc2ExamBankApi", "请求异常：" + e.getMessage());
            deliverResult(cb, false, null, -1);
        }
    }

    private static void deliverResult(final Cb cb, final boolean ok, final JSONObject data, final int code) {
        // With a null callback the result is dropped.
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() { cb.done(ok, data, code); }
        });
    }

    private static String buildUrl(String path) {
        // Trailing slashes are stripped so that joining with a path starting with "/" gives a
        // single slash: "host/" + "/api/x" becomes "host/api/x". A null base is treated as empty.
        String base = AiGateway.getBaseUrl();
        if (base == null) base = "";
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + path;
    }
}
