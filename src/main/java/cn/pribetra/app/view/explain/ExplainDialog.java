/*
 * Plays an explanation script for one exam question in a full-screen dialog over an Activity: it
 * shows the stem, options, answer and analysis, and drives an ExplainEngine bound to a whiteboard
 * view. show2 builds the views and listeners, then posts resolveAndLoadScript. That method reads a
 * local pack or downloads one on a background thread, hands the JSON back to the main thread in
 * onScriptLoaded, and falls back to a template script through loadFallbackScript. A 500 ms status
 * ticker on the root view refreshes the status text, sleep timer, saved progress, listen-time
 * statistics and playback-service state until releaseSession sets released and removes it. The
 * dialog can be hidden into a mini control bar and resumed later, and at the end of an episode it
 * can chain to the next queued one by dismissing itself and opening a new instance. Any dismissal
 * of the dialog runs releaseSession through the dismiss listener.
 */
package cn.pribetra.app.view.explain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;
import cn.pribetra.app.container.MotionManager;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.explain.model.ExplainEvent;
import cn.pribetra.app.view.explain.model.ExplainScript;
import cn.pribetra.app.view.explain.model.RoleMeta;
import cn.pribetra.app.view.explain.tts.TtsEngine;

import app.explain.ExamExplainScripts;
import app.explain.ExplainProgressStore;
import app.explain.ListenTimeTracker;
import app.explain.PlayQueue;
import app.explain.StudyHourStore;
import app.explain.VoicePickerDialog;

import app.layer.PendingPage;

import app.listen.AudioSource;

import network.ApiClients;
import network.ApiConfig;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * AI 名师讲课播放层：全屏 Dialog 播放讲解脚本。
 *
 * <p>脚本含 events 时隐藏老题板/旁白，由 {@link ExplainWhiteboardView} 做讲义批注；
 * 否则沿用题板/旁白展示。播放资源在播放层关闭时统一释放。
 */
public class ExplainDialog {

    /** 为 true 时忽略讲解包自带的音频。 */
    public static volatile boolean skipLocalPack = false;

    /**
     * Host activity. It supplies the context for views, resources, stores and toasts, and once it
     * is finishing or destroyed the ticker ends a session that was collapsed into the mini bar.
     */
    private final Activity activity;
    /**
     * Question being explained. Its trimmed id keys the explain pack, saved progress and
     * study-time records, and its content doubles as the playback title.
     */
    private final ExamJsonBean bean;

    private Dialog dialog;
    private View rootView;
    private TextView statusView;
    private TextView descView;
    private TextView answerView;
    private TextView analysisView;
    /**
     * Order the speed button cycles through. Each tap moves to the next entry and wraps, so 1.0 →
     * 1.25 → 1.5 → 2.0 → 0.5 → 1.0; a current speed not found in the table is left unchanged.
     */
    private static final float[] speedSteps = new float[]{1.0f, 1.25f, 1.5f, 2.0f, 0.5f};
    // 定时关闭档位（分钟）：关 / 15 / 30 / 60 / 本集
    private static final int[] sleepMinutes = new int[]{0, 15, 30, 60, -1};
    /**
     * Index into sleepMinutes. 0 means the timer is off, and the entry -1 means stop at the end of
     * the current episode instead of after a number of minutes.
     */
    private int sleepLevel;
    /**
     * elapsedRealtime deadline for the minute levels; 0 when no minute level is active.
     */
    private long sleepDeadlineMs;
    private ExplainWhiteboardView whiteboard;
    private final List<TextView> optionViews = new ArrayList<>();
    private ScrollView scrollView;
    /**
     * Set the first time a sketch event scrolls the content to the bottom, so that scroll happens
     * only once per dialog.
     */
    private boolean sketchScrolled;

    private TextView playButton;
    private TextView timeView;
    private TextView speedView;
    private TextView voiceView;

    private SeekBar progressBar;
    private ExplainEngine engine;

    private ExplainScript script;
    /**
     * True from onEnd until a replay, seek or restart. It switches the play button into replay
     * mode, and it makes saveProgress clear the resume point instead of storing a position.
     */
    private boolean finished = false;

    /**
     * Self-reposting 500 ms runnable created in show2 and removed in releaseSession.
     */
    private Runnable statusTicker;
    /**
     * True while the user drags the seek bar, so that engine time updates change only the time
     * text and not the thumb being dragged.
     */
    private boolean seeking = false;
    /**
     * Timestamp of the last progress save, used by saveProgress to throttle non-forced saves to
     * one every 5 seconds.
     */
    private long lastToggleSaveMs;
    /**
     * Makes restoreResumePosition run once per dialog, even if a script is started more than once.
     */
    private boolean resumeChecked;
    /**
     * Set when the loaded script has events. The time text then stays hidden except while the seek
     * bar is dragged.
     */
    private boolean hasEvents;
    private TextView resumeView;
    private TextView sleepView;
    private TextView nextView;
    private TextView roleBubble;
    /**
     * Pending auto-advance to the next episode; null when none is scheduled.
     */
    private Runnable autoNextTask;
    /**
     * Marks a dialog opened by auto-play or from the mini bar. Such a dialog hides the
     * similar/related entries and passes the flag on when it is reopened in another activity.
     */
    private final boolean chained;
    /**
     * When true, releaseSession leaves the playback service running so the next dialog can take it
     * over.
     */
    private boolean switchingEpisode;
    /**
     * Set first thing in releaseSession. The ticker and the transport callbacks check it and stop
     * acting afterwards.
     */
    private boolean released = false;
    private ExplainPlaybackService.Host playbackHost;
    /**
     * Audio file from the explain pack, or null. Replay and restart pass it to engine.start again.
     */
    private String audioPath;
    private float speed = 1f;
    /**
     * Last volume applied, in thousandths; -1 so that the first call always sets the volume.
     */
    private long lastVolumeStep = -1L;
    private View listenTaskRow;
    private TextView listenTaskText;
    /**
     * Counter for throttling non-forced playback-state pushes.
     */
    private int pushCounter;
    /**
     * Listening time counted by this dialog only, used in the study log message.
     */
    private long listenedMs;
    /**
     * Time of the previous playing tick. It is reset to 0 whenever the engine is not playing, so
     * the gap across a pause is never counted.
     */
    private long lastTickMs;
    /**
     * Time of the last study-hour report attempt, used for the 60-second throttle.
     */
    private long lastReportMs;
    /**
     * True while a study-hour request is in flight, so that reports never overlap.
     */
    private boolean reportingHour;

    /**
     * Default entry point: a dialog that is not chained, showing the similar/related entries when
     * the question has an id.
     */
    public ExplainDialog(Activity activity, ExamJsonBean bean) {
        this(activity, bean, false);
    }

    /** chained=true：由连播或迷你条重开时创建，不显示"相似题/相关题"入口。 */
    public ExplainDialog(Activity activity, ExamJsonBean bean, boolean chained) {
        this.activity = activity;
        this.bean = bean;
        this.chained = chained;
    }

    /** 后台线程预热本题讲解语音。 */
    public static void prewarm(Activity activity, ExamJsonBean bean) {
        prewarmFrom(activity, bean, 0, 0);
    }

    /**
     * Starts prewarmInBackground on a new named thread that holds only the application context. It
     * does nothing when the activity or the bean is null. startIndex and startOffset are passed
     * through to TtsEngine.prefetch to choose where prefetching begins.
     */
    public static void prewarmFrom(Activity activity, ExamJsonBean bean, int startIndex, int startOffset) {
        if (activity != null && bean != null) {
            final Context appContext = activity.getApplicationContext();
            new Thread(() -> prewarmInBackground(appContext, bean, startIndex, startOffset),
                    "explain-tts-prep-resolve").start();
        }
    }

    /**
     * Loads the script the same way the dialog would, initialises and warms the TTS engine, then
     * prefetches the segment texts with their per-segment speeds at a base speed of 1.0. Any
     * Throwable is only logged, so a failure never escapes the worker thread.
     */
    private static void prewarmInBackground(Context context, ExamJsonBean bean, int startIndex, int startOffset) {
        try {
            ExplainScript script = loadPrewarmScript(context, bean);
            TtsEngine tts = TtsEngine.getInstance(context);
            tts.init(null);
            tts.warmUp();
            tts.prefetch(ExplainEngine.getSegmentTexts(script), ExplainEngine.getSegmentSpeeds(script), 1.0F,
                    startIndex, startOffset);
        } catch (Throwable t) {
            Log.w("AiExplain", "预热失败: " + t);
        }
    }

    /** 取本题讲解脚本：先本地包，无则按地址拉包；都失败时用模板脚本兜底。 */
    static ExplainScript loadPrewarmScript(Context context, ExamJsonBean bean) {
        // Uses the pack script only when it parses to at least one segment. A null or empty id
        // skips both the pack and the download. An empty or unparsable script, or any exception,
        // falls through to ExamExplainScripts.buildExplainScript.
        try {
            String qid = bean == null ? null : bean.getId();
            if (qid != null && !qid.isEmpty()) {
                AiExplainCache.AiExplainPack pack = AiExplainCache.findPack(context, qid);
                String json = pack != null ? AiExplainCache.readScript(pack.packPath) : null;
                // A download is tried only when no local script JSON was found.
                if (json == null || json.isEmpty()) {
                    String url = bean.getAiExplainUrl();
                    if (url != null && !url.isEmpty() && AiExplainCache.downloadPack(context, url, qid)) {
                        // The pack is looked up again after a successful download because only
                        // findPack yields its path.
                        AiExplainCache.AiExplainPack downloaded = AiExplainCache.findPack(context, qid);
                        json = downloaded != null ? AiExplainCache.readScript(downloaded.packPath) : null;
                    }
                }
                if (json != null && !json.isEmpty()) {
                    ExplainScript loaded = ExplainScript.fromJson(json);
                    if (loaded != null && loaded.segments != null && !loaded.segments.isEmpty()) {
                        return loaded;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w("AiExplain", "预热取包失败: " + t);
        }
        return ExamExplainScripts.buildExplainScript(bean);
    }

    /**
     * Builds and shows the player, then starts loading the script. It returns without doing
     * anything if the activity is finishing or the bean is null. The steps must run in order:
     * rootView is set before bindExplainQuota, engine before the listeners that use it, and the
     * ticker and script load are posted only after dialog.show.
     */
    public void show2() {
        if (activity == null || activity.isFinishing() || bean == null) {
            return;
        }
        // Inflated without a parent; the dialog's content view becomes its parent.
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_explain_mode, null);
        dialog = new Dialog(activity, R.style.choose_dialog_style);
        dialog.setContentView(rootView);
        MotionManager.applyToDialog(dialog);
        TextView tvTitle = rootView.findViewById(R.id.tv_explain_title);
        if (tvTitle != null) {
            tvTitle.setText(UiLabels.copy(activity, "explain_mode",
                    "explain_title", R.string.copy_explain_title));
        }
        // Needs rootView, so it must come after inflation; it fills the quota text asynchronously.
        bindExplainQuota();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent background plus match-parent width and height make the dialog cover
            // the whole window.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }
        // 点空白处不关闭播放层
        dialog.setCanceledOnTouchOutside(false);
        // Every dismissal, including from dismissPlayer, ends in releaseSession.
        dialog.setOnDismissListener(d -> onDialogDismissed(d));

        descView = rootView.findViewById(R.id.tv_explain_desc);
        answerView = rootView.findViewById(R.id.tv_explain_answer);
        analysisView = rootView.findViewById(R.id.tv_explain_analysis);
        final LinearLayout llOptions = rootView.findViewById(R.id.ll_explain_options);
        listenTaskRow = rootView.findViewById(R.id.ll_explain_listentask);
        listenTaskText = rootView.findViewById(R.id.tv_explain_listentask);
        refreshListenTask();
        // The type view is looked up without a null check; any exception is logged instead of
        // aborting show2.
        try {
            TextView tvType = rootView.findViewById(R.id.tv_explain_type);
            tvType.setText(ExamExplainScripts.questionTypeName(bean));
        } catch (Exception e) {
            LogUtils.logError(e);
        }

        String desc = ExamExplainScripts.stripHtml(bean.getContent());
        // 材料题：单独展示材料内容
        final TextView tvMaterial = rootView.findViewById(R.id.tv_explain_material);
        if (tvMaterial != null) {
            // Material text is shown only when isMaterial is 1 and the stripped text is not empty;
            // otherwise the view is hidden.
            String material = bean.getIsMaterial() == 1
                    ? ExamExplainScripts.stripHtml(bean.getMaterialContent()) : "";
            if (material.isEmpty()) {
                tvMaterial.setVisibility(View.GONE);
            } else {
                tvMaterial.setVisibility(View.VISIBLE);
                tvMaterial.setText(activity.getString(R.string.copy_exam_material_label) + material);
            }
        }
        // The two full-width spaces indent the first line. An empty stem is replaced by a
        // placeholder string.
        descView.setText("　　" + (desc.isEmpty()
                ? activity.getString(R.string.copy_exam_stem_empty) : desc));
        Log.i("AiExplain", "show() tvDesc len=" + descView.getText().length()
                + " nOpt=" + (bean.getLstQuestionAnswer() == null ? -1 : bean.getLstQuestionAnswer().size()));

        List<ExamJsonBean.LstQuestionAnswerBean> list = bean.getLstQuestionAnswer();
        if (list != null) {
            // One option view per answer entry, added in list order. Index i in optionViews is the
            // index that resolveOptionTarget receives for an "option" target, so the two orders
            // must stay the same.
            for (int i = 0; i < list.size(); i++) {
                ExamJsonBean.LstQuestionAnswerBean qa = list.get(i);
                // A label "A" becomes "A."; a null entry yields an empty label and empty content.
                String label = qa != null && qa.getLabel() != null ? qa.getLabel() + "." : "";
                String content = qa == null ? "" : ExamExplainScripts.stripHtml(qa.getContent());
                TextView opt = createOptionView(label, content);
                optionViews.add(opt);
                llOptions.addView(opt);
            }
        }
        String answer = bean.getAnswer() == null ? "" : bean.getAnswer();
        answerView.setText(activity.getString(R.string.copy_java_do_error_adapter_001) + answer);
        // The answer row is hidden when the bean has no answer.
        answerView.setVisibility(answer.isEmpty() ? View.GONE : View.VISIBLE);
        String analysis = ExamExplainScripts.stripHtml(bean.getAnalysis());
        analysisView.setText("　　" + analysis);
        analysisView.setVisibility(analysis.isEmpty() ? View.GONE : View.VISIBLE);

        // 白板：写入区为试卷卡
        whiteboard = rootView.findViewById(R.id.wv_explain_whiteboard);
        whiteboard.setWriteArea(rootView.findViewById(R.id.fl_explain_board));
        // event.target 句柄解析为题干/解析/选项视图
        whiteboard.setTargetResolver(this::resolveOptionTarget);
        // Posted so the logged heights are measured after the first layout pass.
        rootView.post(() -> logLayoutMetrics(llOptions));
        engine = new ExplainEngine(activity.getApplicationContext(), whiteboard);
        engine.setListener(new ExplainEngine.Listener() {
            @Override
            public void onTime(long positionMs) {
                // Keeps the time text and seek bar in step with playback.
                updateProgressUi(positionMs);
                // 播到示意图批注区间时把内容滚到底部
                if (script != null && script.hasEvents() && scrollView != null && !sketchScrolled) {
                    for (ExplainEvent e : script.events) {
                        if ("sketch".equals(e.type) && positionMs >= e.startMs - 400
                                && positionMs < e.startMs + 2500) {
                            sketchScrolled = true;
                            scrollView.post(this::scrollToBottom);
                            break;
                        }
                    }
                }
            }

            private void scrollToBottom() {
                // Scroll range is child height minus viewport height, clamped to 0 when the
                // content is shorter than the viewport.
                int max = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();
                scrollView.smoothScrollTo(0, Math.max(0, max));
            }

            @Override
            public void onEnd() {
                // finished is set before playNextEpisodeCountdown runs, so the forced saveProgress
                // inside it clears the resume point instead of saving a position.
                reportPlayResult(true);
                finished = true;
                playButton.setText(playButton.getContext().getString(R.string.copy_java_explain_dialog_001));
                playButton.setBackgroundResource(R.drawable.bg_btn_ghost_pink);
                playButton.setTextColor(activity.getResources().getColor(R.color.color_brand_deep));
                playNextEpisodeCountdown();
            }

            @Override
            public void onSegment(int index) {
                // Shows or hides the role label for the segment now speaking.
                updateRoleBubble(index);
            }
        });

        playButton = rootView.findViewById(R.id.tv_explain_play);
        timeView = rootView.findViewById(R.id.tv_explain_time);
        speedView = rootView.findViewById(R.id.tv_explain_speed);
        progressBar = rootView.findViewById(R.id.sb_explain_progress);
        scrollView = rootView.findViewById(R.id.sv_explain_scroll);

        playButton.setOnClickListener(v -> togglePlayPause());

        // Finds the current speed in speedSteps within 0.01 and moves to the next entry. For
        // example 1.25 is at index 1, so the speed becomes 1.5. The new speed is sent to the
        // engine, and the toast says local TTS applies it from the next segment.
        speedView.setOnClickListener(v -> {
            int idx = -1;
            for (int i = 0; i < speedSteps.length; i++) {
                if (Math.abs(speedSteps[i] - speed) < 0.01f) { idx = i; break; }
            }
            if (idx >= 0) {
                speed = speedSteps[(idx + 1) % speedSteps.length];
            }
            speedView.setText(speedLabel(speed));
            if (engine != null) engine.setSpeed(speed);
            AppUtils.showToastQueued(activity, "倍速 " + speedLabel(speed) + "（本地语音从下一段起生效）");
        });

        // 收起按钮：听过 3 秒以上收起成迷你条继续播放，否则直接关闭
        rootView.findViewById(R.id.tv_explain_close).setOnClickListener(v -> {
            // Collapsing needs more than 3 s of progress and a player that has not finished;
            // otherwise the close button releases everything.
            if (hasListenedEnough()) {
                collapsePlayer();
            } else {
                dismissPlayer();
            }
        });

        // The similar/related entries appear only for an unchained dialog whose question has a
        // non-empty trimmed id. Each entry dismisses the player before opening the layer page.
        String qid = bean != null && bean.getId() != null ? bean.getId().trim() : "";
        final View llOnward = rootView.findViewById(R.id.ll_explain_onward);
        if (llOnward != null && !chained && !qid.isEmpty()) {
            llOnward.setVisibility(View.VISIBLE);
            PendingPage.setPending(qid);
            rootView.findViewById(R.id.tv_explain_similar).setOnClickListener(v -> openLayerPage("layer_page.content.L12", qid));
            rootView.findViewById(R.id.tv_explain_relate).setOnClickListener(v -> openLayerPage("layer_page.content.L11", qid));
        }
        voiceView = rootView.findViewById(R.id.tv_explain_voice);
        // While the TTS engine is busy the button shows the quality-tier name instead of a voice
        // number.
        final String voiceBusyTag =
                engine != null && engine.isTtsBusy() ? currentVoiceName() : null;
        voiceView.setText(voiceBusyTag != null
                ? voiceBusyTag : voiceLabel(engine == null ? 0 : engine.getTtsStatus()));
        // 长按音色按钮：排队补量一次 NPU 读数
        voiceView.setOnLongClickListener(v -> {
            if (engine != null && engine.isTtsBusy()) {
                TtsEngine.requestNpuProbe();
                AppUtils.showToastQueued(activity,
                        "已排队：下次进入讲解会补量一次 NPU 读数（本机可能不支持，属正常）");
                return true;
            }
            return false;
        });
        // 点击音色按钮：打开音色选择
        voiceView.setOnClickListener(v -> {
            // Checks run in order: no engine, busy TTS (a hint is shown), audio-file mode (voices
            // don't apply), TTS not ready. Only after all of these is the picker opened.
            if (engine == null) return;
            if (engine.isTtsBusy()) {
                showVoiceHint();
                return;
            }
            if (engine.isAudioFileMode()) {
                AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_explain_dialog_003));
                return;
            }
            final TtsEngine tts = engine.getTtsEngine();
            if (tts == null || !engine.isTtsSpeaking()) {
                AppUtils.showToastQueued(activity, "讲解语音未就绪，暂不可切换音色（检查存储空间后重进讲解）");
                return;
            }
            // Playback is paused while the picker is open. The callback resumes it only if it was
            // playing before, is still paused and has not finished.
            boolean was = engine.isPlaying();
            if (was) engine.pause();
            VoicePickerDialog picker =
                    new VoicePickerDialog(activity, tts, engine.getTtsStatus(), () -> {
                        refreshVoiceLabel();
                        if (was && !engine.isPlaying() && !finished) {
                            engine.resume();
                            updatePlayButton(true);
                        }
                    });
            picker.show();
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar runs from 0 to 1000. With totalMs 120000, progress 250 previews 30000 ms
                // while dragging; the engine seeks only on release.
                if (fromUser && engine != null && script != null) {
                    updateProgressUi((long) (script.totalMs * progress / 1000f));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The time text is forced visible during a drag, even for event scripts where it
                // is normally hidden.
                seeking = true;
                if (timeView != null) timeView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // v2 脚本：松手后收起时长显示
                if (timeView != null && hasEvents) timeView.setVisibility(View.GONE);
                if (engine != null && script != null) {
                    // Seeking after the end clears finished, so the button returns to the play
                    // state and the next save stores a position instead of clearing it.
                    if (finished) {
                        finished = false;
                        updatePlayButton(false);
                    }
                    // totalMs is a long, so the product does not overflow before the division by
                    // 1000.
                    engine.seekTo(script.totalMs * seekBar.getProgress() / 1000L);
                    // Forced save and push, so the new position is stored and reaches the
                    // notification at once.
                    saveProgress(true);
                    pushPlaybackState(true);
                }
            }
        });

        rootView.findViewById(R.id.tv_explain_replay).setOnClickListener(v -> restartFromBeginning());

        // 断点续听提示：点击从头听
        resumeView = rootView.findViewById(R.id.tv_explain_resume);
        if (resumeView != null) {
            resumeView.setOnClickListener(v -> restartFromBeginning());
        }
        // 定时关闭：关 → 15 → 30 → 60 分 → 本集，循环切换
        sleepView = rootView.findViewById(R.id.tv_explain_sleep);
        if (sleepView != null) {
            refreshSleepLabel();
            sleepView.setOnClickListener(v -> cycleSleepTimer());
        }
        // 下一集入口：仅当播放队列里有下一集时显示
        nextView = rootView.findViewById(R.id.tv_explain_next);
        if (nextView != null) {
            if (isCurrentPrefetched()) nextView.setVisibility(View.VISIBLE);
            nextView.setOnClickListener(v -> playNextEpisode());
        }

        // 注册为播放服务的传输宿主：通知栏的播放/暂停/拖动指令转给引擎
        playbackHost = new ExplainPlaybackService.Host() {
            @Override
            public void onTransportPlay() {
                // Each callback first checks released, because commands can still arrive after the
                // session is torn down.
                if (released || engine == null || script == null) return;
                // Play after the end restarts from the beginning instead of resuming.
                if (finished) { restartFromBeginning(); return; }
                if (!engine.isPlaying()) {
                    cancelAutoNext();
                    engine.resume();
                    updatePlayButton(true);
                    pushPlaybackState(true);
                }
            }

            @Override
            public void onTransportPause() {
                if (released || engine == null) return;
                // Pausing from the notification also cancels a pending auto-advance to the next
                // episode.
                cancelAutoNext();
                if (engine.isPlaying()) {
                    engine.pause();
                    updatePlayButton(false);
                }
                saveProgress(true);
                pushPlaybackState(true);
            }

            @Override
            public void onTransportSeekTo(long positionMs) {
                if (released || engine == null || script == null) return;
                // A seek always clears finished; unlike the seek bar, it does not restyle the play
                // button.
                finished = false;
                engine.seekTo(positionMs);
                pushPlaybackState(true);
            }
        };
        ExplainPlaybackService.setHost(playbackHost);

        // 讲课角色标签：取自脚本 roleMeta.label，放在标题右侧
        roleBubble = new TextView(activity);
        roleBubble.setTextColor(ContextCompat.getColor(activity, R.color.color_dawn_top));
        roleBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        roleBubble.setBackgroundResource(R.drawable.shape_ai_avatar);
        roleBubble.setPadding(dp(8), dp(2), dp(8), dp(2));
        roleBubble.setVisibility(View.GONE);
        LinearLayout headLl = rootView.findViewById(R.id.ll_explain_header);
        if (headLl != null) {
            TextView headerTitle = rootView.findViewById(R.id.tv_explain_title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(8);
            lp.gravity = Gravity.CENTER_VERTICAL;
            // Inserted right after the title. If the title is not a child of the header,
            // indexOfChild gives -1 and the label goes first.
            headLl.addView(roleBubble, Math.max(0, headLl.indexOfChild(headerTitle) + 1), lp);
        }
        // Theme is applied again after the views are configured.
        applyThemeSkin();
        dialog.show();
        // statusView is looked up only after show; the ticker checks it for null.
        statusView = rootView.findViewById(R.id.tv_explain_status);
        // 每 500ms 刷新状态文案、定时器、进度存档与听课统计
        statusTicker = new Runnable() {
            @Override
            public void run() {
                // Stops the ticker for good once the session is released, because the runnable is
                // not posted again.
                if (released || statusView == null) return;
                if (engine != null) {
                    // A pack audio file needs no synthesis status, so the status line is hidden.
                    if (engine.isAudioFileMode()) {
                        statusView.setText("");
                        statusView.setVisibility(View.GONE);
                    } else {
                    // TTS not yet speaking: shows the prepare error in the brand colour if there
                    // is one, otherwise the current stage text or a default "preparing" string.
                    if (!engine.isTtsSpeaking()) {
                        String err = TtsEngine.getPrepareError();
                        if (!err.isEmpty()) {
                            statusView.setText("讲解语音准备失败：" + err);
                            statusView.setTextColor(activity.getResources().getColor(R.color.color_brand_deep));
                        } else {
                            String prep = TtsEngine.getStageText();
                            statusView.setText(prep.isEmpty()
                                    ? activity.getString(R.string.copy_java_explain_dialog_004) : prep);
                            statusView.setTextColor(activity.getResources().getColor(R.color.legacy_text_sub_b));
                        }
                    } else {
                        String stage = TtsEngine.getStageText();
                        // 合成进度
                        int segTotal = TtsEngine.getSegmentTotal();
                        int segDone = TtsEngine.getSegmentDone();
                        // Synthesis progress is added only while the stage mentions synthesis and
                        // not readiness. With 8 segments and 3 done it shows 4/8.
                        String segExtra = (segTotal > 0 && segDone < segTotal
                                && stage.contains("合成") && !stage.contains("已备好"))
                                ? "（" + Math.min(segDone + 1, segTotal) + "/" + segTotal + " 段合成中…）" : "";
                        // 后台已生成的音频段数
                        int audTotal = TtsEngine.getAudioTotal();
                        int audReady = TtsEngine.getAudioReady();
                        // Background audio count is shown only when more than one segment exists
                        // and not all are ready.
                        if (audTotal > 1 && audReady < audTotal) {
                            segExtra += "（后台已生成 " + audReady + "/" + audTotal + " 段）";
                        }
                        // 播放中：缓冲时长与本机合成耗时倍率
                        if (stage.contains("播放中")) {
                            TtsEngine ts = TtsEngine.peekInstance();
                            if (ts != null) {
                                long bufMs = ts.getBufferedMs();
                                // The realtime factor is shown only when it is at least 1.0.
                                double rt = ts.getRealtimeFactor();
                                String tag = "缓冲 " + (bufMs / 1000) + "s";
                                if (rt >= 1.0) tag += " · 本机 " + String.format(Locale.US, "%.1f", rt) + "× 耗时";
                                segExtra += "（" + tag + "）";
                            }
                        }
                        // 未在播放：备课倍率
                        if (!stage.contains("播放中")) {
                            TtsEngine ts = TtsEngine.peekInstance();
                            // Prep ratio is shown only when positive; below 1.0 it is labelled as
                            // keeping up.
                            double lead = ts == null ? -1 : ts.getPrepRatio();
                            if (lead > 0) {
                                segExtra += "（备课 " + String.format(Locale.US, "%.1f", lead)
                                        + "× · " + (lead < 1.0 ? "追得上" : "追不上") + "）";
                            }
                        }
                        // 本集已累计听课时长
                        if (stage.contains("播放中")) {
                            // Minutes listened to this episode come from StudyHourStore and are
                            // omitted below one minute.
                            String qidNow = bean != null && bean.getId() != null
                                    ? bean.getId().trim() : "";
                            String studied = formatMinutes(
                                    StudyHourStore.getStudyTime(activity, qidNow));
                            if (!studied.isEmpty()) segExtra += "（本集已听 " + studied + "）";
                        }
                        statusView.setText((stage.isEmpty()
                                ? activity.getString(R.string.copy_java_explain_dialog_005) : stage) + segExtra);
                        statusView.setTextColor(activity.getResources().getColor(R.color.legacy_text_sub_b));
                    }
                    }
                }
                // The sleep timer is checked on every tick, whether or not the engine is playing.
                checkSleepTimer();
                // Progress saving, listen time, study-hour reporting and the daily task row update
                // only while playing.
                if (engine != null && engine.isPlaying()) {
                    saveProgress(false);
                    accumulateListenTime();
                    reportStudyTime(false);
                    refreshListenTask();
                } else {
                    // Clears the tick origin so the first tick after resuming only records a start
                    // time.
                    lastTickMs = 0L;
                }
                // A non-forced push goes through on every fourth tick, so about every 2 seconds.
                pushPlaybackState(false);
                ExplainControlBar.updateView();
                // 已收起成迷你条且宿主页面已结束：收尾整个会话
                if (ExplainControlBar.isBoundTo(ExplainDialog.this)
                        && (activity.isFinishing() || activity.isDestroyed())) {
                    finishSession();
                    return;
                }
                rootView.postDelayed(this, 500);
            }
        };
        rootView.post(statusTicker);

        // Posted after the ticker, so the script loads on a later pass of the main loop, once the
        // dialog is showing.
        rootView.post(this::resolveAndLoadScript);
    }

    /** 解析讲解包地址并开始加载；无地址时直接用模板脚本兜底。 */
    private void resolveAndLoadScript() {
        // The engine is null if the session was released before this post ran.
        if (engine == null) {
            return;
        }
        String aiExplainUrl = bean == null ? null : bean.getAiExplainUrl();
        // 后端未给地址时按题目 id 拼 CDN 地址
        if (aiExplainUrl == null || aiExplainUrl.isEmpty()) {
            String qidFb = bean != null ? bean.getId() : null;
            if (qidFb != null && !qidFb.isEmpty()) {
                // Builds the fallback URL from the lesson host, "ai_explain/" and the question id.
                aiExplainUrl = ApiConfig.lessonHostWithSlash + "ai_explain/" + qidFb;
                Log.i("AiExplain", "aiExplainUrl 空 → CDN 兜底 " + aiExplainUrl);
            }
        }
        if (aiExplainUrl == null || aiExplainUrl.isEmpty()) {
            loadFallbackScript();
            return;
        }
        // Loads on a background thread; an empty URL goes to the template script instead.
        fetchScriptAsync(aiExplainUrl);
    }

    /** 在后台线程下载并读取讲解包。 */
    private void fetchScriptAsync(final String url) {
        if (statusView != null) {
            statusView.setText(statusView.getContext().getString(R.string.copy_java_explain_dialog_002));
        }
        // Gives an empty id when the bean is null; findPack gets that value as it is.
        final String qid = bean != null ? bean.getId() : "";
        new Thread(() -> loadScriptInBackground(qid, url)).start();
    }

    /** 后台线程：先查本地包，没有再按地址拉包，结果交回主线程。 */
    private void loadScriptInBackground(String qid, String aiExplainUrl) {
        String scriptJson = null;
        String audioCandidate = null;
        // Runs off the main thread. A local pack wins; a download is tried only if no script JSON
        // was read from the local pack.
        AiExplainCache.AiExplainPack pack = AiExplainCache.findPack(activity, qid);
        if (pack != null) {
            scriptJson = AiExplainCache.readScript(pack.packPath);
            audioCandidate = pack.audioPath;
            Log.i("AiExplain", "V2 本地包命中: " + pack.packPath + " qid=" + qid);
        }
        if (scriptJson == null && aiExplainUrl != null && !aiExplainUrl.isEmpty()) {
            if (AiExplainCache.downloadPack(activity, aiExplainUrl, qid)) {
                pack = AiExplainCache.findPack(activity, qid);
                if (pack != null) {
                    scriptJson = AiExplainCache.readScript(pack.packPath);
                    audioCandidate = pack.audioPath;
                }
            }
        }
        // The flag drops only the pack audio. The pack script is still used, and engine.start
        // receives a null audio path.
        if (skipLocalPack) audioCandidate = null;
        final String fScriptJson = scriptJson;
        final String fAudio = audioCandidate;
        // Results are handed back to the main thread because onScriptLoaded touches views and the
        // engine.
        rootView.post(() -> onScriptLoaded(fScriptJson, fAudio));
    }

    /** 主线程：套用解析结果并开始播放，解析失败时走模板兜底。 */
    private void onScriptLoaded(String scriptJson, String audioCandidate) {
        ExplainScript loaded = (scriptJson != null && !scriptJson.isEmpty())
                ? ExplainScript.fromJson(scriptJson) : null;
        Log.i("AiExplain", "pack 加载 json=" + (scriptJson == null ? -1 : scriptJson.length())
                + " script=" + (loaded == null ? "null" : "ok")
                + " segs=" + (loaded != null && loaded.segments != null ? loaded.segments.size() : -1)
                + " audio=" + (audioCandidate != null ? "ok" : "null"));
        // A script with no segments counts as a failure and goes to the template fallback.
        if (loaded != null && loaded.segments != null && !loaded.segments.isEmpty()) {
            script = loaded;
            finished = false;
            Log.i("AiExplain", "pack 解析 v2=" + (script.hasEvents() ? 1 : 0)
                    + " events=" + (script.events == null ? -1 : script.events.size())
                    + " blocks=" + (script.writeBlocks == null ? -1 : script.writeBlocks.size()));
            // v2：隐藏老题板/旁白，由白板展示讲义
            if (script.hasEvents()) {
                View tvAvatar = rootView.findViewById(R.id.tv_explain_avatar);
                if (tvAvatar != null) tvAvatar.setVisibility(View.GONE);
                View tvTitle = rootView.findViewById(R.id.tv_explain_title);
                if (tvTitle != null) tvTitle.setVisibility(View.GONE);
                View tvType = rootView.findViewById(R.id.tv_explain_type);
                if (tvType != null) tvType.setVisibility(View.GONE);
                View tvStatus = rootView.findViewById(R.id.tv_explain_status);
                if (tvStatus != null) tvStatus.setVisibility(View.GONE);
                if (timeView != null) timeView.setVisibility(View.GONE); // 拖动进度条时才显示
                // Marks the script as an event script, so seek-bar drags show and then hide the
                // time text.
                hasEvents = true;
                final View board = rootView.findViewById(R.id.fl_explain_board);
                if (board != null) board.setVisibility(View.GONE);
                View tvAnswer = rootView.findViewById(R.id.tv_explain_answer);
                if (tvAnswer != null) tvAnswer.setVisibility(View.GONE);
                View tvAnalysis = rootView.findViewById(R.id.tv_explain_analysis);
                if (tvAnalysis != null) tvAnalysis.setVisibility(View.GONE);
                // 先放一个高占位，白板排版完成后再按实际内容高度收缩
                final LinearLayout llQ = rootView.findViewById(R.id.ll_explain_question);
                final View spacer = new View(activity);
                // A 900 dp spacer keeps room below the question until fitSpacerToWhiteboard knows
                // the real whiteboard height.
                spacer.setLayoutParams(new LinearLayout.LayoutParams(1, dp(900)));
                llQ.addView(spacer);
                fitSpacerToWhiteboard(llQ, spacer);
            }
            // Start, then restore the resume point, then push state. restoreResumePosition seeks
            // the engine, so it has to follow engine.start.
            audioPath = audioCandidate;
            engine.start(script, audioPath);
            restoreResumePosition();
            pushPlaybackState(true);
            refreshVoiceLabel();
            updatePlayButton(true);
        } else {
            loadFallbackScript();
        }
    }

    /** 讲解包缺失或解析失败时用模板脚本 + 语音合成播放。 */
    private void loadFallbackScript() {
        if (engine == null) return;
        // Warns about the TTS warm-up delay only when TTS is not already speaking.
        if (!engine.isTtsSpeaking()) {
            AppUtils.showToastQueued(activity, "讲解语音准备中，首次约需 10~60 秒…");
        }
        engine.resumeTtsSpeaking();
        // Template script built from the question itself, played through speech synthesis with no
        // audio file.
        script = ExamExplainScripts.buildExplainScript(bean);
        finished = false;
        engine.start(script);
        restoreResumePosition();
        pushPlaybackState(true);
        refreshVoiceLabel();
        updatePlayButton(true);
        // 15 秒后仍未就绪则提示原因
        rootView.postDelayed(this::warnVoiceNotReady, 15000);
    }

    /** 等白板算出内容底部后，按其高度调整占位与白板高度；最多重试 80 次。 */
    private void fitSpacerToWhiteboard(final LinearLayout container, final View spacer) {
        // One-element array so the anonymous runnable can change the attempt count.
        final int[] attempts = {0};
        Runnable fit = new Runnable() {
            @Override
            public void run() {
                int docBottom = whiteboard != null ? whiteboard.getContentHeight() : 0;
                // && binds tighter than ||. The loop ends once the whiteboard content height and
                // the container height are both positive, or after 80 retries. At 80 ms plus 80 ×
                // 50 ms this is about four seconds.
                if (docBottom > 0 && container.getHeight() > 0 || attempts[0]++ >= 80) {
                    String msg;
                    if (docBottom > 0 && container.getHeight() > 0) {
                        int oldHeight = spacer.getLayoutParams().height;
                        int containerHeight = container.getHeight();
                        int boardHeight = dp(12) + docBottom;
                        // Sizes the spacer so the container's other content plus the spacer equals
                        // the board height. At density 3, with container 4000, old spacer 2700 and
                        // docBottom 1800: board = 36 + 1800 = 1836, other content = 1300, new
                        // spacer = 536 (minimum 10 dp).
                        int newHeight = Math.max(dp(10), boardHeight - (containerHeight - oldHeight));
                        spacer.getLayoutParams().height = newHeight;
                        if (whiteboard != null) {
                            ViewGroup.LayoutParams lp = whiteboard.getLayoutParams();
                            lp.height = boardHeight;
                            whiteboard.setLayoutParams(lp);
                        }
                        spacer.requestLayout();
                        whiteboard.requestLayout();
                        msg = "fitV2Spacer docBottom=" + docBottom + " llH=" + containerHeight + " spacer "
                                + oldHeight + "->" + newHeight + " wbH=" + boardHeight;
                    } else {
                        // After the retries run out with a container still unmeasured, the method
                        // returns without posting again, so no resize happens.
                        if (container.getHeight() <= 0) {
                            return;
                        }
                        // Timeout fallback: a 6 dp spacer, and the whiteboard takes the
                        // container's full height.
                        spacer.getLayoutParams().height = dp(6);
                        if (whiteboard != null) {
                            ViewGroup.LayoutParams lp = whiteboard.getLayoutParams();
                            lp.height = container.getHeight();
                            whiteboard.setLayoutParams(lp);
                        }
                        spacer.requestLayout();
                        if (whiteboard != null) {
                            whiteboard.requestLayout();
                        }
                        msg = "fitV2Spacer annot-only wbH=" + container.getHeight();
                    }
                    Log.i("AiExplain", msg);
                    return;
                }
                rootView.postDelayed(this, 50L);
            }
        };
        rootView.postDelayed(fit, 80L);
    }

    private void logLayoutMetrics(LinearLayout options) {
        Log.i("AiExplain", "tvDesc h=" + descView.getHeight()
                + " lines=" + (descView.getLayout() != null ? descView.getLayout().getLineCount() : -1)
                + " optCount=" + optionViews.size()
                + " llOpt h=" + (options != null ? options.getHeight() : -1));
    }

    /** 白板批注目标：desc = 题干，analysis = 解析，option = 第 index 个选项。 */
    private TextView resolveOptionTarget(String kind, int index) {
        // Maps an event target kind to a view. An unknown kind or an out-of-range option index
        // yields null.
        if ("desc".equals(kind)) {
            return descView;
        }
        if ("analysis".equals(kind)) {
            return analysisView;
        }
        if ("option".equals(kind) && index >= 0 && index < optionViews.size()) {
            return optionViews.get(index);
        }
        return null;
    }

    /** 当前题是否为播放队列的当前集且有下一集。 */
    private boolean isCurrentPrefetched() {
        if (bean == null || bean.getId() == null) return false;
        String qid = bean.getId().trim();
        // True only when this question is the queue's current item and the queue has a next item.
        return !qid.isEmpty() && qid.equals(PlayQueue.current())
                && PlayQueue.getNext() != null;
    }

    /** 收起播放层：声音继续，交给迷你条控制。 */
    private void collapsePlayer() {
        // hide keeps the dialog, engine and ticker alive and does not fire the dismiss listener,
        // so audio continues and the mini bar takes control.
        cancelAutoNext();
        saveProgress(true);
        try {
            if (dialog != null && dialog.isShowing()) dialog.hide();
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
        ExplainControlBar.bindPlayer(this);
        AppUtils.showToastQueued(activity, "已收起，声音继续（App 底部可暂停）");
        Log.i("AiExplain", "收起成迷你条 qid="
                + (bean == null ? "" : bean.getId()));
    }

    /** 迷你条关闭：停止播放并关闭播放层。 */
    void finishSession() {
        // Releases the mini bar binding before dismissing, which in turn releases the engine and
        // stops the playback service.
        ExplainControlBar.release();
        dismissPlayer();
    }

    /** 迷你条「继续播放」：同页直接重新显示，换页则重开播放层。 */
    void resumeIn(Activity host) {
        // A resume from the mini bar first releases the bar. In the same activity the hidden
        // dialog is simply shown again.
        ExplainControlBar.release();
        if (host == null || host.isFinishing()) return;
        if (host == activity) {
            try {
                if (dialog != null && !dialog.isShowing()) dialog.show();
            } catch (Throwable t) {
                Log.w("AiExplain", "迷你条回播放层失败: " + t);
            }
            return;
        }
        // In another activity the id and title are read before dismissSilently, which releases
        // this session without stopping the playback service. A minimal bean is then built with
        // the CDN pack URL, empty answer and analysis, and the same chained flag.
        final String qid = bean != null && bean.getId() != null ? bean.getId().trim() : "";
        final String title = getContentTitle();
        dismissSilently();
        if (qid.isEmpty()) return;
        try {
            ExamJsonBean b = new ExamJsonBean();
            b.setId(qid);
            b.setAiExplainUrl(ApiConfig.lessonHostWithSlash + "ai_explain/" + qid);
            b.setType("1");
            b.setContent(title);
            b.setAnswer("");
            b.setAnalysis("");
            new ExplainDialog(host, b, chained).show2();
        } catch (Throwable t) {
            Log.w("AiExplain", "迷你条重开播放层失败: " + t);
            AppUtils.showToastQueued(host, "没打开讲解页，请回目录再点");
        }
    }

    /**
     * Position and total are 0 before the engine or script exists.
     */
    long getPositionMs() { return engine == null ? 0 : engine.getCurrentPositionMs(); }

    long getTotalMs() { return script == null ? 0 : script.totalMs; }

    String getContentTitle() {
        // Falls back to a fixed title when the question has no content.
        return bean != null && bean.getContent() != null ? bean.getContent() : "名师讲课";
    }

    boolean isPlaying() { return engine != null && engine.isPlaying(); }

    /** 迷你条的播放/暂停 */
    void togglePlaybackFromHostEntry() { togglePlayPause(); }

    Activity getActivity() { return activity; }

    /** 把播放状态推给播放服务；非强制时每 4 次才推一次。 */
    private void pushPlaybackState(boolean force) {
        // Nothing is pushed until a script is loaded.
        if (engine == null || script == null) {
            return;
        }
        // The counter advances only on non-forced calls and passes when its old value is a
        // multiple of 4: calls 0, 4, 8…
        if (!force && pushCounter++ % 4 != 0) {
            return;
        }
        String title = bean != null && bean.getContent() != null ? bean.getContent() : "";
        ExplainPlaybackService.startPlayback(activity, title,
                script.totalMs, engine.isPlaying(), engine.getCurrentPositionMs(), speed);
    }

    /** 播放队列中的下一集。 */
    private void playNextEpisode() {
        // Cancels any countdown first, so a manual tap and the timer never both advance.
        cancelAutoNext();
        if (!isCurrentPrefetched()) return;
        final String[] n = PlayQueue.getNext();
        if (n == null || activity == null || activity.isFinishing()) return;
        // The current position is saved before the queue moves on.
        saveProgress(true);
        // Advances the queue, schedules prefetch for the new current item and the next two, and
        // trims cached packs tied to the new current item.
        PlayQueue.next();
        ExplainCacheHelper.schedulePrefetch(activity, PlayQueue.current(), PlayQueue.peek(2));
        ExplainCacheHelper.trimPlayed(activity, PlayQueue.current());
        // Set before dismissPlayer so releaseSession keeps the playback service running for the
        // next dialog.
        switchingEpisode = true;
        dismissPlayer();
        try {
            ExamJsonBean b = new ExamJsonBean();
            b.setId(n[0]);
            b.setAiExplainUrl(ApiConfig.lessonHostWithSlash + "ai_explain/" + n[0]);
            b.setType("1");
            b.setContent(n[1]);
            b.setAnswer("");
            b.setAnalysis("");
            // The next episode opens as a chained dialog on the same activity, with the id and
            // title taken from the queue entry.
            new ExplainDialog(activity, b, true).show2();
        } catch (Throwable t) {
            Log.w("AiExplain", "连播下一集失败: " + t);
            AppUtils.showToastQueued(activity, "下一集没打开，请回目录再点");
        }
    }

    /** 定时器：到点暂停播放，否则刷新剩余时间标签。 */
    private void checkSleepTimer() {
        // With the timer off the volume is reset to 1, a no-op when it is already 1.
        if (sleepLevel == 0) { updateVolumeRamp(false); return; }
        int m = sleepMinutes[sleepLevel];
        // Fade-out applies only while the engine is playing.
        boolean ramping = engine != null && engine.isPlaying();
        updateVolumeRamp(ramping);
        // Only minute levels have a deadline. The "this episode" level is handled in
        // playNextEpisodeCountdown.
        if (m > 0 && sleepDeadlineMs > 0 && SystemClock.elapsedRealtime() >= sleepDeadlineMs) {
            // Turns the timer off before pausing, then does a forced save and push so the pause is
            // recorded.
            sleepLevel = 0; sleepDeadlineMs = 0; refreshSleepLabel();
            if (engine != null && engine.isPlaying()) {
                engine.pause(); updatePlayButton(false);
            }
            updateVolumeRamp(false);
            saveProgress(true);
            pushPlaybackState(true);
            AppUtils.showToastQueued(activity, "定时到点，已暂停讲解");
            Log.i("AiExplain", "定时关闭到点，已暂停");
            return;
        }
        refreshSleepLabel();
    }

    /** 定时标签：有分钟档时显示剩余分钟，否则显示"本集"或"关"。 */
    private void refreshSleepLabel() {
        if (sleepView == null) return;
        int m = sleepMinutes[sleepLevel];
        if (m > 0) {
            long remain = Math.max(0, sleepDeadlineMs - SystemClock.elapsedRealtime());
            // Rounds the remaining time up to whole minutes, never below 1: 61000 ms shows 2, and
            // 0 ms shows 1.
            sleepView.setText("定时 " + Math.max(1, (remain + 59999) / 60000) + "分");
        } else {
            sleepView.setText(m == -1 ? "定时 本集" : "定时 关");
        }
        Log.i("AiExplain", "定时标签刷新 -> " + sleepView.getText());
    }

    /** 定时最后 15 秒线性降低音量（最低 0.12），其余时候为 1。 */
    private void updateVolumeRamp(boolean ramping) {
        float v = 1f;
        if (ramping && sleepLevel > 0 && sleepMinutes[sleepLevel] > 0 && sleepDeadlineMs > 0) {
            long remain = sleepDeadlineMs - SystemClock.elapsedRealtime();
            // Linear fade over the last 15 s: 7500 ms left gives 0.5, and 1000 ms left gives
            // 0.067, clamped to 0.12. A deadline already past also gives 0.12.
            if (remain < 15000) v = Math.max(0.12f, remain / 15000f);
        }
        // Rounded to thousandths so repeated ticks at the same volume skip setVolume.
        long k = (long) (v * 1000);
        if (k == lastVolumeStep) return; // 音量未变化时不重复设置
        lastVolumeStep = k;
        if (engine != null) engine.setVolume(v);
    }

    /** 语音仍未就绪且有错误原因时提示。 */
    private void warnVoiceNotReady() {
        // Runs 15 s after the fallback starts. It stays silent if TTS is speaking by then or there
        // is no error text.
        if (engine == null || engine.isTtsSpeaking()) return;
        String err = TtsEngine.getPrepareError();
        if (!err.isEmpty()) {
            AppUtils.showToastQueued(activity, "讲解语音未就绪：" + err + "（当前为系统音色）");
        }
    }

    private void refreshVoiceLabel() {
        if (voiceView == null || engine == null) return;
        // A cloud source shows only its own label; other sources add the quality name or the voice
        // number.
        AudioSource src = engine.getAudioSource();
        if (src.isCloud()) {
            voiceView.setText(src.label());
        } else {
            voiceView.setText(src.label() + " · "
                    + (engine.isTtsBusy() ? currentVoiceName() : voiceLabel(engine.getTtsStatus())));
        }
    }

    /** 克隆音色下点击音色按钮时的说明，附引擎自检信息。 */
    private void showVoiceHint() {
        String base = "当前为推荐音质（" + currentVoiceName()
                + " · 4 步 + 真人参考音）；实测更快的 2 步档与更高的 8 步档都听不清，已撤下";
        String err = TtsEngine.getSelfCheckInfo();
        if (err != null && err.length() > 0) base += "。引擎自检：" + err;
        // Adds the long-press hint only when self-check info exists and does not mention NPU.
        if (err != null && err.indexOf("NPU") < 0) {
            base += "；长按此按钮可补量一次 NPU 读数";
        }
        AppUtils.showToastQueued(activity, base);
    }

    /** 定时循环：关 → 15 → 30 → 60 分 → 本集。 */
    private void cycleSleepTimer() {
        // Wraps from the "this episode" level back to off.
        sleepLevel = (sleepLevel + 1) % sleepMinutes.length;
        int m = sleepMinutes[sleepLevel];
        Log.i("AiExplain", "定时点击 level=" + sleepLevel + " m=" + m);
        if (m > 0) {
            // Long multiplication, so 60 minutes becomes 3,600,000 ms without int overflow.
            sleepDeadlineMs = SystemClock.elapsedRealtime() + m * 60000L;
            AppUtils.showToastQueued(activity, "定时关闭：" + m + " 分钟后自动暂停");
        } else {
            sleepDeadlineMs = 0;
            AppUtils.showToastQueued(activity, m == -1
                    ? "定时关闭：本集讲完自动停（不再连播下一集）" : "定时关闭：已关闭");
        }
        refreshSleepLabel();
    }

    /** 已听超过 3 秒且未播完。 */
    private boolean hasListenedEnough() {
        // More than 3000 ms played and not finished; this decides between collapsing and closing.
        return engine != null && script != null && !finished
                && engine.getCurrentPositionMs() > 3000;
    }

    /**
     * Tracker failures are logged and not rethrown, so playback is never interrupted by reporting.
     */
    private void reportPlayResult(boolean completed) {
        String qid = bean != null ? bean.getId() : "";
        try {
            EventTracker.initialize(activity);
            EventTracker.trackEvent("business",
                    completed ? "explain_play_done" : "explain_play_interrupt",
                    "explain_mode", qid, "", "{\"complete\":" + completed + "}");
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
        Log.i("AiExplain", "report qid=" + qid + " complete=" + completed + " (no-endpoint)");
    }

    /**
     * Only records the event; playback continues whatever the quota state.
     */
    private void reportQuotaExceeded(int used, int limit) {
        try {
            EventTracker.initialize(activity);
            EventTracker.trackEvent("business", "explain_quota_exceeded", "ai_explain_voice",
                    String.valueOf(used), "", "{\"used\":" + used + ",\"limit\":" + limit + "}");
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
        Log.i("explain-quota", "quota exceeded (honest prompt, not blocking) used=" + used + " limit=" + limit);
    }

    /** 查询并展示讲解语音的免费额度。 */
    private void bindExplainQuota() {
        // Fills the quota row asynchronously. Without the view, the activity or a stored user id
        // it returns and leaves the row as inflated.
        try {
            TextView quotaView = null;
            if (rootView != null) {
                quotaView = rootView.findViewById(R.id.tv_explain_quota);
            }
            if (quotaView == null || activity == null) {
                return;
            }
            String userId = AppPreferences.getInstance().getString("user_id", "");
            if (userId == null || userId.isEmpty()) {
                return;
            }
            final TextView target = quotaView;
            // The request runs on an IO thread and the callbacks on the main thread, which is why
            // they can set text directly.
            ApiClients.getIpService().useScene(userId, "ai_explain_voice")
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<UseSceneBean>() {
                        @Override
                        public void onNetError(int code, String msg) {
                            // A network error shows an "unavailable" string instead of hiding the
                            // row.
                            Log.e("explain-quota", "useScene fail code=" + code + " msg=" + msg);
                            if (target != null) {
                                target.setText(R.string.copy_explain_quota_unavailable);
                                target.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }

                        @Override
                        public void onSuccess(UseSceneBean quota) {
                            if (quota == null || target == null) {
                                return;
                            }
                            int used = quota.getUsed();
                            int usableLimit = quota.usableLimit();
                            // "month" periods are labelled as this month; any other value as
                            // today.
                            String period = "month".equals(quota.getFreePeriod()) ? "本月" : "今日";
                            String text;
                            // The quota is limited only when both usableLimit and remain are
                            // non-negative. With limit 5: used 5 gives 0 remaining, an over-quota
                            // notice and a report; used 2 shows 3 remaining. Otherwise the row
                            // shows no limit.
                            if (usableLimit >= 0 && quota.getRemain() >= 0) {
                                int remain = Math.max(0, usableLimit - used);
                                if (remain <= 0) {
                                    text = period + "免费额度已用完（已用 " + used + "/" + usableLimit
                                            + "），本次为超额使用";
                                    reportQuotaExceeded(used, usableLimit);
                                } else {
                                    text = period + "剩余 " + remain + " 次（已用 " + used + "/"
                                            + usableLimit + "）";
                                }
                            } else {
                                text = period + "不限次";
                            }
                            target.setText(text);
                            target.setVisibility(View.VISIBLE);
                        }
                    });
        } catch (Exception e) {
            Log.e("explain-quota", "bindExplainQuota error", e);
        }
    }

    /** 每日听课任务进度：仅登录且今日有听课时长时显示。 */
    private void refreshListenTask() {
        if (listenTaskRow == null || listenTaskText == null) {
            return;
        }
        try {
            // Logged-out users count as 0 seconds, which hides the row.
            String userId = AppPreferences.getInstance().getString("user_id");
            int seconds;
            if (userId != null && !userId.trim().isEmpty()) {
                seconds = ListenTimeTracker.getTodaySeconds(activity);
            } else {
                seconds = 0;
            }
            if (seconds <= 0) {
                listenTaskRow.setVisibility(View.GONE);
                return;
            }
            // Caps at the 10-minute goal. 250 s shows 4/10, and below 3 minutes a first-listen
            // reward hint is added.
            int minutes = Math.min(seconds / 60, 10);
            String text = "每日听 " + 10 + " 分钟 · 已听 " + minutes + "/" + 10 + " 分钟"
                    + (seconds / 60 >= 3 ? "" : " · 听满 3 分钟得首听奖励");
            listenTaskText.setText(text);
            listenTaskRow.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    /** 按当前段的 roleId 显示角色标签；teacher 或无 roleMeta 时隐藏。 */
    private void updateRoleBubble(int index) {
        if (roleBubble == null) {
            return;
        }
        if (script != null && script.segments != null && index >= 0 && index < script.segments.size()) {
            String roleId = script.segments.get(index).roleId;
            Log.i("AiExplain", "roleBubble seg=" + index + " rid=" + roleId + " metaHas="
                    + (script.roleMeta != null && script.roleMeta.containsKey(roleId)));
            // Shown only for a non-teacher role that has an entry in roleMeta. The text falls back
            // to the role id when the entry or its label is null.
            if (roleId != null && !"teacher".equals(roleId)
                    && script.roleMeta != null && script.roleMeta.containsKey(roleId)) {
                RoleMeta meta = script.roleMeta.get(roleId);
                roleBubble.setText(meta != null && meta.label != null ? meta.label : roleId);
                roleBubble.setVisibility(View.VISIBLE);
                return;
            }
        }
        roleBubble.setVisibility(View.GONE);
    }

    private void openLayerPage(String layerCode, String qid) {
        // The player is dismissed before the layer page opens.
        dismissPlayer();
        LayerPageActivity.start(activity, layerCode, null, null, qid);
    }

    private int dp(int dp) {
        // Converts dp to pixels with the display density, rounded: 8 dp at density 3 becomes 24
        // px.
        float dpr = activity.getResources().getDisplayMetrics().density;
        return Math.round(dpr * dp);
    }

    private TextView createOptionView(String label, String content) {
        TextView tv = new TextView(activity);
        tv.setTextColor(ContextCompat.getColor(activity, R.color.text_main_v2));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setLineSpacing(4f, 1f);
        tv.setPadding(0, dp(5), 0, dp(5));
        // An option with no content shows only its label.
        tv.setText(content == null || content.isEmpty() ? label : label + " " + content);
        return tv;
    }

    private void updatePlayButton(boolean playing) {
        playButton.setText(activity.getString(playing ? R.string.copy_explain_pause : R.string.copy_java_explain_dialog_006));
        playButton.setBackgroundResource(playing ? R.drawable.bg_btn_primary : R.drawable.bg_btn_ghost_pink);
        playButton.setTextColor(playing ? 0xFFFFFFFF : activity.getResources().getColor(R.color.color_brand_deep));
        // Theme is applied again because the button's background and colour were just changed.
        applyThemeSkin();
    }

    private void applyThemeSkin() {
        if (rootView == null) return;
        try {
            // ThemeApplier failures are logged only.
            Log.i("ExplainSkin",
                    "themeBackfill applied=" + ThemeApplier.applyTheme(rootView));
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    private void updateProgressUi(long positionMs) {
        if (timeView == null || script == null) {
            return;
        }
        timeView.setText(formatTime(positionMs) + " / " + formatTime(script.totalMs));
        if (progressBar == null || seeking) {
            return;
        }
        // Per-mille of the total, clamped to 0–1000: 45000 ms of 180000 ms gives 250. A total of 0
        // gives 0.
        int progress = script.totalMs <= 0 ? 0 : (int) (positionMs * 1000L / script.totalMs);
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 1000) {
            progress = 1000;
        }
        progressBar.setProgress(progress);
    }

    private void togglePlayPause() {
        if (engine == null || script == null) {
            return;
        }
        cancelAutoNext();
        // After the end, the button restarts the same script and audio path from the top and
        // scrolls the content up.
        if (finished) {
            finished = false;
            if (scrollView != null) scrollView.smoothScrollTo(0, 0); // 重播时回到顶部
            engine.start(script, audioPath);
            updatePlayButton(true);
        } else if (engine.isPlaying()) {
            engine.pause();
            updatePlayButton(false);
            // Pausing forces a save, which also forces a study-hour report.
            saveProgress(true);
        } else {
            engine.resume();
            updatePlayButton(true);
        }
        // Every branch ends with a forced push so the notification reflects the new state at once.
        pushPlaybackState(true);
    }

    /** 从头重播：清除本集断点并重新开始。 */
    private void restartFromBeginning() {
        if (engine == null || script == null) {
            return;
        }
        String qid = bean != null && bean.getId() != null ? bean.getId().trim() : "";
        // Clears the saved resume point so a later open starts at 0.
        if (!qid.isEmpty()) {
            ExplainProgressStore.clearProgress(activity, qid);
        }
        if (resumeView != null) {
            resumeView.setVisibility(View.GONE);
        }
        finished = false;
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
        engine.start(script, audioPath);
        updatePlayButton(true);
        pushPlaybackState(true);
    }

    private String voiceLabel(int ttsStatus) {
        if (engine != null && engine.isTtsBusy()) return "克隆音";
        int nn = VoicePickerDialog.displayNumber(ttsStatus);
        // Uses the picker's display number when positive, otherwise the raw status plus 1.
        return nn > 0 ? "音色 " + nn : "音色 " + (ttsStatus + 1);
    }

    private static String currentVoiceName() {
        return TtsEngine.qualityLabel(TtsEngine.getQualityTier());
    }

    private static String speedLabel(float value) {
        if (Math.abs(value - 0.5f) < 0.01f) {
            return "0.5x";
        }
        if (Math.abs(value - 1.0f) < 0.01f) {
            return "1.0x";
        }
        if (Math.abs(value - 1.25f) < 0.01f) {
            return "1.25x";
        }
        if (Math.abs(value - 1.5f) < 0.01f) {
            return "1.5x";
        }
        if (Math.abs(value - 2.0f) < 0.01f) {
            return "2.0x";
        }
        // Speeds outside the table fall back to the float's own text, for example 0.75 gives
        // "0.75x".
        return value + "x";
    }

    private static String formatMinutes(long ms) {
        long min = ms / 60000;
        // Under a minute returns an empty string, which callers treat as nothing to show.
        return min <= 0 ? "" : min + " 分钟";
    }

    /** 累计真正在播放的听课时长（两拍间隔超过 10 秒不计）。 */
    private void accumulateListenTime() {
        long now = SystemClock.elapsedRealtime();
        long prev = lastTickMs;
        lastTickMs = now;
        // The first playing tick after a reset only records the start point.
        if (prev <= 0) return; // 首拍只记录起点
        long d = now - prev;
        // Gaps over 10 s, such as after the main thread stalls, are discarded so they are not
        // counted as listening.
        if (d <= 0 || d > 10000) return;
        listenedMs += d;
        // The same interval feeds the daily listen tracker, this dialog's counter and the
        // per-question store.
        ListenTimeTracker.addListenTime(activity, d);
        String qid = bean != null && bean.getId() != null ? bean.getId().trim() : "";
        if (qid.isEmpty()) return;
        long tot = StudyHourStore.addStudyTime(activity, qid, d);
        long prevMin = (tot - d) / 60000;
        // Logs only when the total crosses a whole minute: tot 60200 with d 500 goes from 0 to 1
        // minute and logs.
        if (tot / 60000 != prevMin)
            Log.i("AiExplain", "听课统计：本集累计 " + tot / 1000
                    + "s（本次 " + listenedMs / 1000 + "s）");
    }

    /**
     * 上报本集待上报的听课学时。非强制时需攒满 60 秒且距上次上报 60 秒以上；
     * 单次上报 1~3600 秒，成功后才从本地扣除。
     */
    private void reportStudyTime(boolean force) {
        try {
            // The daily listen tracker reports on every call, before any of the per-question
            // checks below.
            ListenTimeTracker.reportListenTime(activity, force);
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
        // Skips while a previous request is in flight.
        if (bean == null || bean.getId() == null || reportingHour) return;
        String qid = bean.getId().trim();
        if (qid.isEmpty()) return;
        final long recent = StudyHourStore.getRecentStudyTime(activity, qid);
        if (recent <= 0) return;
        final long now = SystemClock.elapsedRealtime();
        // Non-forced calls need 60 s pending and 60 s since the last attempt. The attempt time is
        // set before the user check, so a logged-out user is also throttled.
        if (!force && (recent < 60_000L || now - lastReportMs < 60_000L)) return;
        lastReportMs = now;
        String userId = AppPreferences.getInstance().getString("user_id");
        if (userId == null || userId.trim().isEmpty()) return;
        // Whole seconds clamped to 1–3600: 90500 ms sends 90, 500 ms (forced only) sends 1, and
        // five hours sends 3600.
        final int add = (int) Math.min(3600, Math.max(1, recent / 1000));
        reportingHour = true;
        try {
            ApiClients.getIpService()
                    .reportStudyHour(userId.trim(), "audio", qid, add, null)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new BaseObserver<Data>() {
                        @Override
                        public void onFinal() {
                            // Clears the in-flight flag when the request ends.
                            reportingHour = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            Log.w("AiExplain", "听课学时上报失败，留本地待重发 qid=" + qid);
                        }

                        @Override
                        public void onNext(Data data) {
                            if (data != null && data.getCode() == 0) {
                                // Local time is deducted only after the server returns code 0;
                                // otherwise it stays stored for a later report.
                                StudyHourStore.deductStudyTime(activity, qid, add * 1000L);
                                Log.i("AiExplain", "听课学时上报 +" + add + "s qid=" + qid);
                                return;
                            }
                            Log.w("AiExplain", "听课学时上报未入库，留本地待重发 qid=" + qid);
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }
                    });
        } catch (Throwable t) {
            // If building or subscribing throws, the flag is cleared here so later reports are not
            // blocked.
            reportingHour = false;
            LogUtils.logError(t);
        }
    }

    private static String formatTime(long ms) {
        long sec = Math.max(0, ms) / 1000L;
        // Minutes and zero-padded seconds: 125000 ms gives "2:05", and negative values give
        // "0:00".
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }

    /** 关闭播放层并释放播放资源。 */
    private void dismissPlayer() {
        // Releases before dismissing. The dismiss listener then runs releaseSession a second time
        // and finds the engine already null.
        releaseSession();
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                LogUtils.logError(e);
            }
        }
    }

    /** 释放引擎、停止状态轮询并注销播放宿主；换集时不停止播放服务。 */
    private void releaseSession() {
        // released is set first so the ticker and transport callbacks stop at once.
        released = true;
        ExplainControlBar.unbindPlayer(this);
        if (rootView != null && statusTicker != null) rootView.removeCallbacks(statusTicker);
        cancelAutoNext();
        // The save comes before the engine is released because it reads the engine's position.
        saveProgress(true);
        if (engine != null) {
            engine.release();
            engine = null;
        }
        ExplainPlaybackService.unregisterHost(playbackHost);
        playbackHost = null;
        // The service stays up when switching episodes, so the next dialog takes over the
        // notification.
        if (!switchingEpisode) {
            ExplainPlaybackService.stopPlayback(activity);
        }
    }

    private void dismissSilently() {
        // The finally block restores the flag even if dismissing throws.
        switchingEpisode = true;
        try {
            dismissPlayer();
        } finally {
            switchingEpisode = false;
        }
    }

    private void cancelAutoNext() {
        if (autoNextTask != null && rootView != null) {
            // Removes the pending callback as well as clearing the reference, so a cancelled
            // countdown never fires.
            rootView.removeCallbacks(autoNextTask);
        }
        autoNextTask = null;
    }

    /** 本集播完：已收起则结束会话；定时为"本集"则停止；否则 4 秒后连播下一集。 */
    private void playNextEpisodeCountdown() {
        // Saves first; because finished is already set, this clears the resume point.
        saveProgress(true);
        // A session collapsed into the mini bar ends at the end of the episode instead of
        // chaining.
        if (ExplainControlBar.isBoundTo(this)) {
            finishSession();
            return;
        }
        // The "this episode" timer stops here and leaves sleepLevel as it is.
        if (sleepMinutes[sleepLevel] == -1) {
            AppUtils.showToastQueued(activity, "本集讲完，已按定时停止");
            return;
        }
        // Chains only when this question is the queue's current item and the queue has a next one.
        if (!isCurrentPrefetched()) return;
        final String[] n = PlayQueue.getNext();
        if (nextView != null) {
            nextView.setText("4 秒后接着听下一集 · 点这里立即");
            nextView.setVisibility(View.VISIBLE);
        }
        // Fires after 4 s unless cancelled by a tap, pause, seek or release.
        autoNextTask = () -> playNextEpisode();
        if (rootView != null) rootView.postDelayed(autoNextTask, 4000);
        Log.i("AiExplain", "本集讲完，连播下一集 " + n[0]);
    }

    /** 断点续听：每个播放层只检查一次。 */
    private void restoreResumePosition() {
        // Marked as checked before the id and saved-value tests, so it never runs again for this
        // dialog even when nothing is restored.
        if (resumeChecked || engine == null || script == null || bean == null) return;
        resumeChecked = true;
        String qid = bean.getId() == null ? "" : bean.getId().trim();
        if (qid.isEmpty()) return;
        // The total is passed along with the id when reading the saved position; a result of 0 or
        // less means nothing to restore.
        long saved = ExplainProgressStore.getProgress(activity, qid, script.totalMs);
        if (saved <= 0) return;
        engine.seekTo(saved);
        if (resumeView != null) {
            resumeView.setText("已从上次 " + formatTime(saved) + " 继续 · 点这里从头听");
            resumeView.setVisibility(View.VISIBLE);
        }
        Log.i("AiExplain", "断点续听：本集上次听到 " + saved
                + "ms，已接上");
    }

    /** 保存播放进度；非强制时最多 5 秒一次。 */
    private void saveProgress(boolean force) {
        // Needs an engine, a script and a question id.
        if (engine == null || script == null || bean == null) return;
        long now = SystemClock.elapsedRealtime();
        // Non-forced saves happen at most once every 5 s; forced ones always run and reset the
        // throttle.
        if (!force && now - lastToggleSaveMs < 5000) return;
        lastToggleSaveMs = now;
        String qid = bean.getId() == null ? "" : bean.getId().trim();
        if (qid.isEmpty()) return;
        long posMs = engine.getCurrentPositionMs();
        // 播完清除断点，否则保存当前位置
        if (finished) {
            // A finished episode clears its resume point.
            ExplainProgressStore.clearProgress(activity, qid);
        } else {
            ExplainProgressStore.saveProgress(activity, qid, posMs, script.totalMs);
        }
        // Every forced save also forces a study-hour report.
        if (force) reportStudyTime(true);
        // 播完或接近末尾时隐藏续听提示
        if (resumeView != null && resumeView.getVisibility() == View.VISIBLE
                && (finished || (script.totalMs > 0 && posMs >= script.totalMs - 5000))) {
            resumeView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on any dismissal of the dialog, however it is closed.
     */
    private void onDialogDismissed(DialogInterface dialogInterface) {
        // 无论何种方式关闭播放层都释放播放资源
        releaseSession();
    }

}
