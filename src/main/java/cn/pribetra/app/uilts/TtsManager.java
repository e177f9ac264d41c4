/*
 * Gives UI code one shared entry point for reading text aloud through TtsEngine. startSpeaking
 * turns the text into plain, whitespace-collapsed sentences and queues them. When the engine is
 * not ready, it parks the text and asks ListenVoicePack to fetch a voice pack through the most
 * recently seen Activity; speakPending or cancelPending then resumes or drops the parked text.
 * Feedback appears as long toasts posted to the main thread, and synthesis errors are announced at
 * most once per startSpeaking call. getInstance fills the activity field, and a lifecycle callback
 * clears it when that Activity is destroyed.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.view.explain.tts.TtsEngine;
import cn.pribetra.app.view.explain.tts.TtsSpeaker;

import java.util.ArrayList;
import java.util.List;

import app.listen.ListenVoicePack;

/**
 * UI 层的朗读入口。
 * 内部直接调用 TtsEngine 进行 TTS 播报，并在异常或缺资源时通过 Toast 给用户可见反馈。
 *
 * 典型用法：
 *   1. 给页面加一个朗读按钮：TextView btn = TtsManager.createSpeakButton(ctx, "朗读", getCurrentText())
 *   2. 程序化朗读：TtsManager.getInstance(ctx).startSpeaking(text)
 *   3. 一键朗读/停止（按钮回调用）：TtsManager.getInstance(ctx).speakOrStop(text)
 *   4. 停止朗读：TtsManager.getInstance(ctx).stopSpeaking()
 */
@SuppressWarnings("UnusedReturnValue")
public class TtsManager {

    private static final String TAG = "TtsManager";

    /**
     * Process-wide singleton that holds the application context. The activity field keeps the last
     * Activity passed to getInstance, for requesting downloads, until that Activity is destroyed.
     */
    private static volatile TtsManager instance;

    /**
     * Only ever the application context, because getInstance is the sole caller of the
     * constructor. This keeps it valid for the whole process and lets the constructor register
     * lifecycle callbacks.
     */
    private final Context context;
    /**
     * showToast needs the main looper, so every message goes through this handler whatever thread
     * calls showMessage or showDownloadNeeded.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered under "ui_", the same string that begins every utterance id built in
     * speakSegments. onError shows the failure toast only for the first error since the last
     * startSpeaking reset errorNotified.
     */
    private final TtsSpeaker.UtteranceListener utteranceListener = new TtsSpeaker.UtteranceListener() {
        @Override public void onStart(String utteranceId) {
        }

        @Override public void onDone(String utteranceId) {
        }

        @Override public void onError(String utteranceId) {
            Log.w(TAG, "本地引擎合成失败，不换手机自带嗓，如实提示");
            if (errorNotified) return;
            errorNotified = true;
            showMessage(R.string.copy_tts_pack_failed);
        }
    };

    /**
     * The last Activity seen by getInstance. It is used only to host the voice-pack download
     * request and is set back to null when that Activity is destroyed.
     */
    private Activity activity;
    private boolean errorNotified;
    // 下载悬停：非空 = 朗读已排队，等 ListenVoicePack 下载音源包完成后再念。
    private CharSequence pendingText;
    /**
     * True while a download started by startSpeaking is outstanding. isSpeechAvailable reports
     * false during that time, so a further speakOrStop starts speaking again instead of stopping.
     */
    private boolean downloadPending;

    private TtsManager(Context context) {
        this.context = context;
        TtsEngine.getInstance(context).addScopedListener("ui_", utteranceListener);
        // Only an Application can register these callbacks, which is why the constructor expects
        // the context from getApplicationContext().
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) { }
                @Override public void onActivityStarted(Activity a) { }
                @Override public void onActivityResumed(Activity a) { }
                @Override public void onActivityPaused(Activity a) { }
                @Override public void onActivityStopped(Activity a) { }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) { }
                @Override public void onActivityDestroyed(Activity a) {
                    // Drops the reference, so a destroyed Activity is neither kept alive nor used
                    // to start a download.
                    if (activity == a) activity = null;
                }
            });
        }
    }

    /**
     * 从任意 Context 取到它背后的 Activity（支持 ContextWrapper 多层包装），找不到返回 null。
     */
    private static Activity findActivity(Context ctx) {
        Context c = ctx;
        // Unwraps at most eight levels. It stops at the first Activity, at a wrapper whose base is
        // itself, or at a context that is not a wrapper; a theme wrapper around an Activity
        // resolves on the second pass.
        for (int i = 0; i < 8 && c != null; i++) {
            if (c instanceof Activity) return (Activity) c;
            if (c instanceof ContextWrapper) {
                Context next = ((ContextWrapper) c).getBaseContext();
                if (next == c) return null;
                c = next;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * 创建一个朗读按钮，点击时朗读或停止。
     *
     * @param context  上下文
     * @param label    按钮文字，传空用默认文字
     * @param textProvider 点击时要朗读的文字
     */
    public static TextView createSpeakButton(final Context context,
                                             String label,
                                             final CharSequence textProvider) {
        // The click listener captures the CharSequence passed here, and each click toggles between
        // speaking it and stopping.
        TextView btn = new TextView(context);
        btn.setText(TextUtils.isEmpty(label) ? context.getString(R.string.copy_java_tts_manager_003) : label);
        btn.setTextSize(11);
        btn.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
        btn.setBackgroundResource(R.drawable.bg_btn_ghost_pink);
        int hPad = context.getResources().getDimensionPixelSize(R.dimen.dp_8);
        int vPad = context.getResources().getDimensionPixelSize(R.dimen.dp_2);
        btn.setPadding(hPad, vPad, hPad, vPad);

        btn.setOnClickListener(v -> onSpeakButtonClick(context, textProvider, v));
        return btn;
    }

    /**
     * 把一段文字拆成若干句依次排进 TTS 队列；第一句清空原有队列，其余句追加。
     * 拆句规则见 {@link #splitSentences}。
     */
    private void speakSegments(TtsEngine engine, String plain) {
        List<String> segments = splitSentences(plain);
        // Each piece gets a distinct id from the current time and its index. The first piece uses
        // QUEUE_FLUSH to drop anything still queued, and the rest use QUEUE_ADD so they play in
        // order.
        for (int i = 0; i < segments.size(); i++) {
            engine.speak(segments.get(i),
                    (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    "ui_" + System.currentTimeMillis() + "_" + i);
        }
    }

    /**
     * Creates the instance with double-checked locking on the volatile field. Every call, not only
     * the first, also records the caller's Activity when one can be found, so later downloads are
     * hosted by the most recent screen.
     */
    public static TtsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TtsManager.class) {
                if (instance == null) {
                    instance = new TtsManager(context.getApplicationContext());
                }
            }
        }
        Activity act = findActivity(context);
        if (act != null) instance.activity = act;
        return instance;
    }

    private static void onSpeakButtonClick(Context context,
                                            CharSequence textProvider,
                                            View button) {
        TtsManager inst = getInstance(context);
        inst.speakOrStop(textProvider);
    }

    /** 下载音源包完成后继续念先前悬停的文字。 */
    private void speakPending() {
        // Reads and clears the parked state before speaking, so speakOrStop no longer treats a
        // download as outstanding. Text cleared meanwhile by stopSpeaking is null here and is
        // silently skipped.
        CharSequence text = pendingText;
        pendingText = null;
        downloadPending = false;
        if (TextUtils.isEmpty(text)) return;
        speakSegments(TtsEngine.getInstance(context), text.toString());
    }

    /** 下载音源包失败/取消：清掉悬停队列，给提示。 */
    private void cancelPending() {
        pendingText = null;
        downloadPending = false;
        showDownloadNeeded();
    }

    private void showToast(CharSequence hint) {
        try {
            Toast.makeText(context, hint, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** 把可能含 HTML 标签的朗读文本清洗成纯文字，免得被 TTS 念出标签。 */
    private static String toPlainText(CharSequence raw) {
        // Returns "" for null. Markup is removed and whitespace runs collapse to one space, so
        // "<b>Hi</b>\n  there" becomes "Hi there".
        if (raw == null) return "";
        String s = raw.toString();
        try {
            s = Html.fromHtml(s).toString();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        return s.replaceAll("\\s+", " ").trim();
    }

    /** 按中英文结尾标点把整段文本拆成若干句；过碎的片段合并，过超的按上限硬切，避免胡念。 */
    private static List<String> splitSentences(String plain) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            cur.append(c);
            boolean end = (c == '。' || c == '！' || c == '？' || c == '；' || c == '\n'
                    || c == '!' || c == '?' || c == ';' || c == '.');
            // A sentence mark ends a piece only once the piece holds at least 8 characters;
            // otherwise the text keeps accumulating. Any piece reaching 80 characters is cut
            // regardless. So "Hi. How are you today?" stays one piece, because "Hi." is only 3
            // characters long at its period.
            if ((end && cur.length() >= 8) || cur.length() >= 80) {
                String s = cur.toString().trim();
                if (!s.isEmpty()) out.add(s);
                cur.setLength(0);
            }
        }
        // Text after the last cut that has no closing mark becomes the final piece.
        String tail = cur.toString().trim();
        if (!tail.isEmpty()) out.add(tail);
        return out;
    }

    private void showMessage(int resId) {
        postMessage(context.getString(resId));
    }

    private void showDownloadNeeded() {
        // err is dereferenced, so getLastError is expected to return a non-null string. The reason
        // is appended in parentheses only when it is non-empty.
        String err = ListenVoicePack.getLastError();
        postMessage(context.getString(R.string.copy_tts_pack_need_download)
                + (err.isEmpty() ? "" : "（原因：" + err + "）"));
    }

    private void postMessage(CharSequence hint) {
        mainHandler.post(() -> showToast(hint));
    }

    /**
     * 当前朗读引擎是否就绪。
     *
     * @return 引擎就绪返回 true
     */
    public boolean isTtsReady() {
        try {
            return TtsEngine.getInstance(context).isReady();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 当前是否正在朗读。
     *
     * @return 正在朗读返回 true
     */
    public boolean isSpeechAvailable() {
        // 悬停等待下载时算"未在朗读"。
        if (downloadPending) return false;
        // Any engine failure reads as not speaking.
        try {
            return TtsEngine.getInstance(context).isSpeaking();
        } catch (Throwable t) {
            return false;
        }
    }

    public void setSpeechRate(float speechRate) {
        try {
            // Clamps to the range 0.1 to 3.0, so 5 becomes 3 and 0 becomes 0.1, before handing the
            // rate to the engine.
            if (speechRate < 0.1f) speechRate = 0.1f;
            if (speechRate > 3f) speechRate = 3f;
            TtsEngine.getInstance(context).setRate(speechRate);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    public void startSpeaking(CharSequence text) {
        String plain = toPlainText(text);
        if (TextUtils.isEmpty(plain)) {
            return;
        }
        TtsEngine engine = TtsEngine.getInstance(context);
        // Listen mode is switched on here and switched off again only in stopSpeaking.
        engine.setListenMode(true);
        // Resets the once-per-request error toast, so each new request can report one synthesis
        // failure.
        errorNotified = false;
        if (engine.isReady()) {
            pendingText = null;
            downloadPending = false;
            speakSegments(engine, plain);
            return;
        }
        // 引擎未就绪：悬停队列，下载音源包；下载完成后念这段，失败才提示。不换手机自带嗓。
        pendingText = plain;
        // The Activity is read once, so the null check and the download request use the same
        // value.
        Activity act = activity;
        // Without a live Activity no download can be requested, so the parked text is dropped and
        // the user is told a pack is needed.
        if (act == null) {
            pendingText = null;
            downloadPending = false;
            showDownloadNeeded();
            return;
        }
        downloadPending = true;
        showMessage(R.string.copy_tts_pack_downloading);
        // On success the parked text is spoken through speakPending; otherwise cancelPending
        // clears it and shows the reason.
        ListenVoicePack.requestPackInternal(act,
                () -> speakPending(),
                () -> cancelPending());
    }

    /**
     * Stops when speech is in progress, otherwise starts; while a download is pending this starts
     * again rather than stops.
     */
    public void speakOrStop(CharSequence textProvider) {
        if (isSpeechAvailable()) {
            stopSpeaking();
        } else {
            startSpeaking(textProvider);
        }
    }

    /**
     * Clears the parked text first, so a download that completes later finds nothing to speak.
     */
    public void stopSpeaking() {
        pendingText = null;
        downloadPending = false;
        try {
            TtsEngine engine = TtsEngine.getInstance(context);
            engine.stop();
            engine.setListenMode(false);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }
}
