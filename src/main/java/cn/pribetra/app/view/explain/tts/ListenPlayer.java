/*
 * Plays one exam question at a time as speech: it turns the question into a SpeechPlan of
 * segments, hands them to a TtsSpeaker, and moves through the plan from the speaker's start, done
 * and error callbacks. The main path is startQuestion, then speakRange up to the stem segment
 * (startIndex), then startThinking's countdown, then queueAnswer for the rest when the plan
 * includes the answer, and finally finishQuestion, which can ask the host page to show the next
 * question. Shared fields (playlist, segmentIndex, playing/paused/downloading, answerPhase,
 * lastVerdict) carry state between these steps. Timers, transport commands and download callbacks
 * run through one main-looper Handler. Around that core it keeps the lock-screen/notification
 * transport updated, polls voice-pack download status, prefetches the next question's audio, and
 * adds pre-recorded bank lines (filler, hurry, after-verdict) when the local engine is in use.
 */
package cn.pribetra.app.view.explain.tts;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.listen.ListenSettings;
import app.listen.ListenVoicePack;
import app.listen.SoundEffectPlayer;
import app.listen.TtsModeResolver;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.explain.ExplainPlaybackService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 听题分段播放器（编排层）。
 *
 * 把"一道题的播放"编订成一串句段（见 {@link SpeechPlan}），再交给 {@link TtsSpeaker}
 * 逐段出声。
 */
public class ListenPlayer {

    /** 页面侧回调 */
    public interface Host {
        /**
         * Returns null past either end of the list; showNextQuestion, finishQuestion, prefetchNext
         * and buildQuestionContext all read null as "no such question".
         */
        ExamJsonBean questionAt(int index);

        /** 取第 index 题用户答对与否（未知返回 null） */
        Boolean answerCorrectAt(int index);

        /** 由播放器请求翻到第 index 题（自动播下一题时） */
        void onRequestShow(int index);

        /**
         * Receives the starting segment's language text, and null when a question finishes or
         * listening stops.
         */
        void onHighlight(String readableText);

        /**
         * statusText is one of: "current/total" segment position, the answer-countdown prompt
         * during thinking, a voice-pack download label, or empty.
         */
        void onStateChanged(boolean playing, String statusText);

        /** 一题听完 */
        void onQuestionFinished(int index);

        /** 语音不可用时如实提示 */
        void onVoiceUnavailable(String msg);
    }

    /**
     * Null when the constructor got a non-Activity context; it is only passed on to
     * ListenVoicePack.requestPackInternal when a pack download is started.
     */
    private final Activity activity;
    private final Context appContext;
    private final Host host;
    /**
     * Main-looper handler for the progress ticker, the ready poller, the autoplay delay and every
     * posted restart or finish, so those steps run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SoundEffectPlayer soundPlayer;

    /**
     * Set by initSpeaker to the system engine or the local engine; null until the first successful
     * init.
     */
    private TtsSpeaker speaker;

    /**
     * -1 until the first startQuestion; resume does nothing while it is negative.
     */
    private int questionIndex = -1;
    /**
     * playing and paused are never both true: pause turns playing into paused, resumePlayback
     * reverses that, and stopPlayback, finishQuestion and startQuestion reset them together.
     */
    private boolean playing;
    private boolean paused;
    /**
     * Kept so that a restart after a voice-pack download (restartIfCurrent) replays with the same
     * with-answer choice.
     */
    private boolean withAnswer;
    /** 是否正在下载音色包 */
    private boolean downloading;
    /** 系统引擎：跳过预录库句 */
    private boolean systemEngine;
    /**
     * Set when a thinking countdown starts and cleared by cancelThinkTimer, which queueAnswer,
     * finishQuestion, pause and stopPlayback call; onUserAnswer treats a non-null timer as "inside
     * the answer window".
     */
    private CountDownTimer thinkTimer;
    /**
     * Current question's plan; mainSegments is in play order, and listen_<n> utterance ids are
     * positions in it.
     */
    private SpeechPlan playlist;
    /** 当前播到的段位置：暂停后从这里续播 */
    private int segmentIndex;
    /** 本题回答是否已入队（避免重复入队） */
    private boolean answerPhase;
    /** 用户所选选项的复述文本 */
    private String answerText;
    /** 锁屏/通知栏播放服务的宿主回调 */
    private ExplainPlaybackService.Host transportHost;
    /** 当前题本次开播时刻（SystemClock.elapsedRealtime）——进度条按真实经过时间推 */
    private long playStartMillis;

    private String highlightText;
    /** 本题是否已知作答结果 */
    private boolean hasAnswer;
    /** 当前判词：答对/答错，未知为 null */
    private Boolean lastVerdict;
    /** 思考期催促句是否已说过 */
    private boolean hurryPlayed;
    /** 引擎回落提醒是否已弹过——只提醒一次 */
    private boolean fallbackNotified;
    /** 下一题是否已预合成 */
    private boolean prefetched;
    /** 已真正开口播放过（触发 onStart）的段 id——收尾日志用它对账 */
    private final LinkedHashSet<String> startedIds = new LinkedHashSet<>();
    /** 合成失败的段 id——收尾日志用它定位来源 */
    private final LinkedHashSet<String> failedIds = new LinkedHashSet<>();

    /** 播放期进度刷新：定时推锁屏/通知栏进度 */
    private static final long PROGRESS_TICK_MS = 2000;
    /**
     * Reposts itself every PROGRESS_TICK_MS after pushing progress. Only releasePlaybackService or
     * the next bindPlaybackService removes it, so stopPlayback alone leaves the ticks running.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            pushProgress();
            handler.postDelayed(this, PROGRESS_TICK_MS);
        }
    };


    // ---------- 就绪轮询：音色包下载期间刷新状态提示 ----------

    private static final long POLL_INTERVAL_MS = 3000;

    /**
     * Reposts itself every POLL_INTERVAL_MS until the pack is ready or playlist is null. It only
     * refreshes the status line; the replay after download comes from the download callback via
     * postRestart.
     */
    private final Runnable readyPoller = new Runnable() {
        @Override
        public void run() {
            if (playlist == null) {
                return;
            }
            if (ListenVoicePack.isPackReady(appContext)) {
                host.onStateChanged(true, "");
                return;
            }

            // 包还没好：在控制栏提示进度，3 秒后再看
            host.onStateChanged(true, ListenVoicePack.isDownloading() ? ListenVoicePack.getStatusLabel(appContext) : "");
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /**
     * Handed to PlanBuilder.buildPlan and to the filler and after-verdict bank picks; the hurry
     * pick passes null instead.
     */
    private final Map<String, Integer> clipCache = new HashMap<>();

    /**
     * Registered on the speaker under the "listen_" prefix in startQuestion and removed in
     * stopPlayback; it turns engine callbacks into playlist progress.
     */
    private final TtsSpeaker.UtteranceListener utteranceListener = new TtsSpeaker.UtteranceListener() {
        @Override
        public void onStart(String id) {
            startedIds.add(id);
            // Only ids of the form listen_<number> map to a position; listen_pick and
            // listen_line_… ids parse to -1 and take the log-only branch.
            int idx = parseSegmentIndex(id);
            if (idx >= 0 && playlist != null && idx < playlist.size()) {
                // segmentIndex follows the segment that actually began speaking. This lets pause
                // and resumePlayback restart from the audible segment rather than the last one
                // queued.
                segmentIndex = idx;
                Log.i(TAG, "段开念 " + id);
                SpeechPlan.Segment seg = playlist.mainSegments.get(idx);
                if (seg.speaker != null) {
                    soundPlayer.play(seg.speaker);
                }
                setHighlight(seg.language);
                host.onStateChanged(true, currentStatusText());
            } else if (playlist != null) {
                Log.i(TAG, "段开念 " + id);
            }
        }

        @Override
        public void onDone(String id) {
            // -1 from the pick line or bank lines is ignored by onSegmentDone, so only real
            // playlist positions advance the question.
            onSegmentDone(parseSegmentIndex(id));
        }

        @Override
        public void onError(String id) {
            // Recorded for every id, even ones outside the playlist, so finishQuestion can list
            // failures that never started.
            failedIds.add(id);
            int errIdx = parseSegmentIndex(id);

            // 最后一段合成失败不会触发 onDone：按收尾处理
            if (errIdx >= 0 && playlist != null && errIdx == playlist.size() - 1) {
                Log.w(TAG, "最后一段合成失败，按收尾处理：" + id);
                finishQuestion();
            }

            // 非首段失败：题干段失败照常进思考期，末段失败收尾
            if (errIdx > 0 && playlist != null && errIdx < playlist.size()) {
                if (errIdx == playlist.startIndex) {
                    startThinking();
                } else if (errIdx == playlist.size() - 1) {
                    // 末尾段失败放 handler 里收尾
                    handler.post(() -> finishQuestion());
                }
                return;
            }
            // The speaker's own last error text is preferred; the local engine's static message is
            // used only when no speaker exists yet.
            String detail = speaker != null ? speaker.lastErrorText() : TtsEngine.lastErrorMessage();
            if (detail == null) {
                detail = "";
            }
            // An empty detail adds nothing to the message; otherwise a full-width colon prefixes
            // it.
            reportVoiceUnavailable(appContext.getString(R.string.listen_engine_synth_failed_fmt, detail.isEmpty() ? "" : "：" + detail));
            handler.post(() -> finishQuestion());
        }
    };


    public ListenPlayer(Context ctx, Host host) {
        // Only an Activity context is kept as activity. The application context is used for
        // resources and engines, so it does not hold a page.
        this.activity = ctx instanceof Activity ? (Activity) ctx : null;
        this.appContext = ctx.getApplicationContext();
        this.host = host;
        this.soundPlayer = SoundEffectPlayer.getInstance(appContext);
    }

    /** 引擎停声 */
    private void stopSpeaking() {

        // Engine errors on stop are logged and swallowed so teardown can continue.
        try {
            if (speaker != null) {
                speaker.stop();
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 听题播放停下时的收摊：取消思考期计时器 + 停轮询 + 引擎停声 + 解绑 utteranceListener。
     */
    private void stopPlayback() {
        // playlist, questionIndex and the transport service are left alone, so togglePause and
        // resume can restart the same question; release also tears down the service.
        playing = false;
        paused = false;
        downloading = false;
        cancelThinkTimer();
        handler.removeCallbacks(readyPoller);
        stopSpeaking();
        soundPlayer.setVoiceActive(false);
        if (speaker != null) {
            try {

                // After removal, callbacks for this question's ids no longer reach onSegmentDone
                // or finishQuestion.
                speaker.removeScopedListener(utteranceListener);
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
        }
    }

    /** 思考期计时器取消 */
    private void cancelThinkTimer() {
        // Safe to call repeatedly: a null timer returns at once, and the field is nulled after
        // cancelling.
        if (thinkTimer == null) {
            return;
        }
        try {
            thinkTimer.cancel();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        thinkTimer = null;
    }

    /** 接上锁屏/通知栏播放服务并开始推进度 */
    private void bindPlaybackService() {
        try {
            // The transport host is created once per player and reused for every question that
            // binds.
            if (transportHost == null) {
                transportHost = new ExplainPlaybackService.Host() {
                    @Override
                    public void onTransportPlay() {
                        handler.post(() -> {
                            if (appContext == null) {
                                return;
                            }
                            // Transport play calls resume, which restarts the current question
                            // from its first segment; it does not continue from segmentIndex like
                            // resumePlayback.
                            if (!playing || paused) {
                                resume();
                            }
                        });
                    }
                    @Override
                    public void onTransportPause() {
                        handler.post(() -> {
                            if (playing && !paused) {
                                pause();
                            }
                        });
                    }
                    @Override
                    public void onTransportSeekTo(long pos) {
                    }};
            }
            ExplainPlaybackService.setHost(transportHost);
            // The start time is reset per question so pushProgress measures time elapsed for this
            // question only.
            playStartMillis = SystemClock.elapsedRealtime();
            pushProgress();
            // Removing before posting keeps a single ticker chain, even though bind runs on every
            // startQuestion.
            handler.removeCallbacks(progressTicker);
            handler.postDelayed(progressTicker, PROGRESS_TICK_MS);
            Log.i("ListenPlayer", "后台播放服务已接（锁屏/通知栏可控）");
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** 停播后解绑 transport Host 并停掉播放服务 */
    private void releasePlaybackService() {
        try {
            // Stops the ticker first so it cannot restart the service after
            // stopPlayback(appContext).
            handler.removeCallbacks(progressTicker);
            if (transportHost != null) {
                ExplainPlaybackService.unregisterHost(transportHost);
            }
            ExplainPlaybackService.stopPlayback(appContext);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 改判：按用户作答结果改写判词段（含对应音效）。
     */
    private void rewriteVerdict(boolean correct) {
        // Only called from onUserAnswer, which has already checked that playlist is non-null.
        // repeatCount is used as the verdict segment's position, and out-of-range values leave the
        // plan unchanged.
        var plan = playlist;
        int idx = plan.repeatCount;
        if (idx < 0 || idx >= plan.size()) {
            return;
        }
        var seg = plan.mainSegments.get(idx);
        String wrdt = correct ? "答对了，这题的分你拿到了。"
                : "不好意思，这道题你没答对，所以这道题就不能得分了。";
        lastVerdict = correct;
        Log.i(TAG, "判词改口 → " + wrdt);
        // The replacement keeps index, speed, delay, voice and language; only the text and the
        // trailing sound-effect name change. lastVerdict is set so speakAfterVerdict can pick a
        // matching reaction line.
        plan.mainSegments.set(idx, new SpeechPlan.Segment(wrdt, seg.index, seg.speed, seg.delayMillis, seg.voice, seg.language, correct ? "sfx_right" : "sfx_wrong"));
    }

    /** 状态栏显示的总段数：不含答案且有 endIndex 时只算到它 */
    private int segmentCount() {
        var plan = playlist;
        if (plan == null) {
            return 0;
        }
        // Example: 8 segments, endIndex 5, not ended: the status reads up to "x/5". If ended, or
        // endIndex ≤ 0, it counts all 8.
        return (plan.ended || plan.endIndex <= 0) ? plan.size() : plan.endIndex;
    }

    /** 日志用：把播放队列逐段列出（每段最多 40 字） */
    private static String describePlaylist(SpeechPlan plan) {
        var sb = new StringBuilder();
        for (int i = 0; i < plan.size(); i++) {
            String t = plan.mainSegments.get(i).text;
            // Example: a 50-character text logs as its first 40 characters plus "…"; null texts
            // log as "null".
            if (t != null && t.length() > 40) {
                t = t.substring(0, 40) + "…";
            }
            if (i > 0) {
                sb.append(" / ");
            }
            sb.append("[").append(i).append("]").append(t);
        }
        return sb.toString();
    }

    private static final String TAG = "ListenPlayer";
    private void reportVoiceUnavailable(String msg) {
        // The engine is not switched; the message goes to the page as it is.
        Log.w(TAG, "不换嗓，如实提示: " + msg);
        host.onVoiceUnavailable(msg);
    }

    /**
     * 公布答案入队：从答案段起逐段入队，先复述用户所选选项。
     */
    private void queueAnswer(long firstDelay) {
        // Queues everything after the stem once the answer is due. It is called with 0 from
        // onUserAnswer, the countdown's onFinish, or startThinking when there is no thinking time;
        // plans without the answer (ended false) return at once.
        var plan = playlist;
        if (plan == null || !plan.ended) {
            return;
        }
        // Set before the bounds check, so even an empty answer section stops onFinish and
        // onUserAnswer from queueing a second time.
        answerPhase = true;
        cancelThinkTimer();
        // The next question is prefetched at most once per question; prefetched is reset in
        // startQuestion.
        if (!prefetched) {
            prefetched = true;
            prefetchNext();
        }
        int ansFrom = plan.startIndex;
        int end = plan.endIndex;
        // Example: startIndex 3, endIndex 6 gives 6; endIndex -1 gives 4; endIndex 2 gives 4, so
        // the answer never starts at or before the stem.
        int firstSeg = Math.max(ansFrom + 1, end < 0 ? ansFrom + 1 : end);
        if (firstSeg >= playlist.size()) {
            return;
        }
        Log.i(TAG, "公布答案 入队（从 " + playlist.mainSegments.get(firstSeg).voice + " 起，静音 " + firstDelay + "ms，点名段=" + (answerText != null) + "）");
        // 首段静音只加在第一个入队的段上
        long first = firstDelay;
        boolean rec = answerText != null && !answerText.isEmpty();
        if (rec) {
            speaker.speak(answerText, TtsSpeaker.QUEUE_ADD, "listen_pick", 1.0f, first, ListenSettings.getSidValue(1));
            first = 0;
        }
        // 答案段还没合成好：先插一句填缝句垫着
        if (!systemEngine && !isSegmentsReady(firstSeg)) {
            QuestionBank.Question fill = QuestionBank.pickFillQuestion(buildQuestionContext(questionIndex),
                    (long) (questionIndex + 1) * 29 + 7, clipCache);
            if (fill != null) {
                Log.i(TAG, "位点 FILL 选 " + fill.id + " 前置=" + fill.condition + " 层=" + fill.tier);
                Log.i(TAG, "填缝 " + fill.id + " " + fill.text + "（答案段还没合成好）");
                speaker.speakClip(fill.id + ".wav", fill.text, TtsSpeaker.QUEUE_ADD, "listen_line_" + fill.id, 0,
                        ListenSettings.getSidValue(fill.level));
            }
        }
        // 有复述或已知作答时跳过 silent 段
        boolean hasAnswer = rec || this.hasAnswer;
        {
            var a = playlist.mainSegments.get(firstSeg);
            if (!hasAnswer || !a.silent) {
                // A bank segment under the system engine is neither played nor replaced.
                if (a.cacheKey != null && !systemEngine) {
                    speaker.speakClip(a.cacheKey, a.text, TtsSpeaker.QUEUE_ADD, a.voice, first, ListenSettings.getSidValue(a.index));
                } else if (a.cacheKey == null) {
                    speaker.speak(a.text, TtsSpeaker.QUEUE_ADD, a.voice, a.speed, first, ListenSettings.getSidValue(a.index), a.rate);
                }
                // If the verdict segment is the first one queued, the reaction line goes in right
                // behind it.
                if (firstSeg == playlist.repeatCount) {
                    speakAfterVerdict();
                }
            }
        }
        for (int i = firstSeg + 1; i < playlist.size(); i++) {
            var seg = playlist.mainSegments.get(i);
            // With a known answer, silent segments are dropped and the following ones still keep
            // their own delays.
            if (hasAnswer && seg.silent) {
                continue;
            }
            if (seg.cacheKey != null) {

                // The system engine has no pre-recorded bank audio, so bank segments are skipped.
                if (systemEngine) {

                    continue;
                }

                speaker.speakClip(seg.cacheKey, seg.text, TtsSpeaker.QUEUE_ADD, seg.voice, seg.delayMillis, ListenSettings.getSidValue(seg.index));
            } else {
                speaker.speak(seg.text, TtsSpeaker.QUEUE_ADD, seg.voice, seg.speed, seg.delayMillis, ListenSettings.getSidValue(seg.index), seg.rate);
            }
            // The after-verdict reaction is queued directly behind the verdict segment, wherever
            // it falls in the tail.
            if (i == playlist.repeatCount) {
                speakAfterVerdict();
            }
        }
    }

    /**
     * 入队 [from, until) 区间的段，不跳过 silent 段。
     */
    private void speakRange(int from, int until, boolean firstInterrupts) {
        // Used for the stem section in startQuestion and for resuming in resumePlayback; neither
        // path skips silent segments.
        speakSegments(from, until, firstInterrupts, false);
    }

    /**
     * 往引擎送一段区间 [from, until) 的段入队。firstInterrupts 控首段要不要打断当前队列；
     * skipSilent=true 时跳过 silent 段。
     */
    private void speakSegments(int from, int until, boolean firstInterrupts, boolean skipSilent) {
        if (playlist == null) {
            return;
        }
        // Listen mode is reasserted on every batch.
        if (speaker != null) speaker.setListenMode(true);

        // Negative from is clamped to 0, and until is capped at the plan size.
        int cursor = Math.max(0, from);
        boolean interrupt = firstInterrupts;
        for (; cursor < Math.min(until, playlist.size()); cursor++) {
            var seg = playlist.mainSegments.get(cursor);
            int sid = ListenSettings.getSidValue(seg.index);
            long delay = seg.delayMillis;
            // With the answer in the plan, the stem segment starts with no lead-in delay.
            if (cursor == playlist.startIndex && playlist.ended) {
                delay = 0;
            }
            // Skipping happens before interrupt is cleared, so QUEUE_FLUSH moves to the first
            // segment actually sent.
            if (skipSilent && seg.silent) {
                continue;
            }
            if (seg.cacheKey != null) {

                if (systemEngine) {

                    continue;
                }

                speaker.speakClip(seg.cacheKey, seg.text, interrupt ? TtsSpeaker.QUEUE_FLUSH : TtsSpeaker.QUEUE_ADD, seg.voice, delay, sid);
            } else {
                speaker.speak(seg.text, interrupt ? TtsSpeaker.QUEUE_FLUSH : TtsSpeaker.QUEUE_ADD, seg.voice, seg.speed, delay, sid, seg.rate);
            }
            // After the first queued segment, everything appends, so one range flushes the old
            // queue at most once.
            interrupt = false;
        }
    }

    /**
     * 按引擎路由取系统语音或本地引擎，可用则设为当前 speaker。
     */
    private boolean initSpeaker() {

        try {

            // The resolver picks system or local. Each branch reapplies the user's speech rate and
            // full volume before checking availability.
            boolean useLocal = TtsModeResolver.resolveUseLocal(appContext);
            if (!useLocal) {
                SystemTtsEngine sys = SystemTtsEngine.getInstance(appContext);
                sys.setRate(speechRate());
                sys.setVolume(1.0f);
                if (sys.isAvailable()) {
                    speaker = sys;
                    Log.i("ListenPlayer", "听题引擎=系统语音 引擎包=" + sys.getEngineName());
                    return true;
                }
                // An unavailable system engine returns false without trying the local engine;
                // startQuestion then reports the missing system engine.
                return false;
            }
            TtsEngine tts = TtsEngine.getInstance(appContext);
            tts.setRate(speechRate());
            tts.setVolume(1.0f);
            // The local engine not being ready is how startQuestion decides to start a voice-pack
            // download.
            if (tts.isEngineReady()) {
                speaker = tts;
                return true;
            }
            return false;
        } catch (Throwable t) {
            Log.w("ListenPlayer", "本地引擎不可用: " + t);
            return false;
        }

    }

    /** 退出听题模式：当前 speaker 与已有的本地引擎实例都关掉听题模式 */
    private void exitListenMode() {
        try {
            if (speaker != null) speaker.setListenMode(false);
            // peekInstance is used so that leaving listen mode does not create a local engine that
            // was never made.
            TtsEngine tts = TtsEngine.peekInstance();
            if (tts != null) tts.setListenMode(false);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 位点判定上下文：前面有同一大题的题时标记 sameClassAhead。
     */
    private QuestionBank.AnswerFlags buildQuestionContext(int i) {
        // Starts from PlanBuilder's flags for the question and adds sameClassAhead when an earlier
        // question shares its class id.
        var flags = PlanBuilder.flagsFor(host.questionAt(i));
        try {
            ExamJsonBean q = host.questionAt(i);
            String cls = q == null ? null : q.getQuestionClassId();
            // A missing or blank class id leaves sameClassAhead as PlanBuilder set it.
            if (cls == null || cls.trim().isEmpty()) {
                return flags;
            }
            // Scans backwards across non-matching questions; a null question stops the scan
            // without setting the flag.
            for (int j = i - 1; j >= 0; j--) {
                ExamJsonBean prev = host.questionAt(j);
                if (prev == null) {
                    return flags;
                }
                if (cls.equals(prev.getQuestionClassId())) {
                    flags.sameClassAhead = true;
                    return flags;
                }
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        return flags;
    }

    /**
     * 题首冷启动时先垫一句填缝库句；返回是否垫了。
     */
    private boolean speakFiller() {

        try {

            // Bank lines are pre-recorded clips, which the system engine path does not play.
            if (systemEngine) {

                return false;
            }

            if (speaker == null || playlist == null) {
                return false;
            }
            QuestionBank.Question fill = QuestionBank
                    .pickFillQuestion(buildQuestionContext(questionIndex), (long) (questionIndex + 1) * 13 + 5, clipCache);
            if (fill == null) {
                return false;
            }
            Log.i(TAG, "位点 FILL 选 " + fill.id + " 前置=" + fill.condition + " 层=" + fill.tier);
            Log.i(TAG, "填缝 " + fill.id + " " + fill.text);
            // QUEUE_FLUSH puts the filler at the head. startQuestion then queues the stem with
            // firstInterrupts false, so it waits behind the filler instead of cutting it off.
            speaker.speakClip(fill.id + ".wav", fill.text, TtsSpeaker.QUEUE_FLUSH, "listen_line_" + fill.id, 0,
                    ListenSettings.getSidValue(fill.level));
            return true;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return false;
        }
    }

    /**
     * Reached from the last segment's onDone, from an error on the last or first segment, from a
     * timed-out countdown without the answer, or from startThinking with no thinking time. Unlike
     * stopPlayback it keeps the listener and the transport.
     */
    private void finishQuestion() {
        playing = false;
        paused = false;
        // 对账：合成失败且从未触发 onStart 的段
        {
            // Lists failed ids that never fired onStart; a failure after a start does not count as
            // missing.
            var missed = new java.util.ArrayList<String>();
            for (String id : failedIds) {
                if (!startedIds.contains(id)) {
                    missed.add(id);
                }
            }
            Log.i(TAG, "本题结算 段数=" + (playlist == null ? 0 : playlist.size())
                    + " 播放=" + startedIds.size() + " 缺=" + missed.size()
                    + (missed.isEmpty() ? "" : " " + missed));
        }
        cancelThinkTimer();

        soundPlayer.setVoiceActive(false);
        host.onHighlight(null);

        // 预合成下一题
        int idx = questionIndex;
        // Called even if queueAnswer already prefetched; prefetchNext rebuilds and prewarms again.
        prefetchNext();
        // Autoplay only when another question exists. The 1200 ms delay lets the page show the
        // finished state before moving on.
        if (ListenSettings.isAutoplay() && host.questionAt(idx + 1) != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any new start, pause or change of question within the delay cancels the
                    // auto-advance.
                    if (playing || paused || questionIndex != idx) {
                        return;
                    }
                    host.onRequestShow(idx + 1);
                }
            }, 1200L);
        }
        host.onQuestionFinished(idx);
        host.onStateChanged(false, currentStatusText());
    }

    /**
     * 从文本批量生成句库。
     *
     * 输入格式：每行 {@code key|sid|文本}。
     *
     * @param sourceText    每行 {@code key|sid|文本}
     * @param engineId      引擎包 id
     * @param speakerReference 克隆语音名
     * @param targetEncoding 日志标签，可为空
     * @param strength      克隆强度
     * @return 成功生成的文件数
     */
    public static int buildLibraryClips(Context ctx, String sourceText, String engineId, String speakerReference,
                                        String targetEncoding, float strength) {

        try {

            List<String> keys = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            List<Integer> sids = new ArrayList<>();
            // Example: "q01|2|你好" gives key q01, sid 2, text 你好. A text may contain further '|'
            // because it runs from the second one to the end.
            for (String line : sourceText.split("\n")) {
                if (line == null) {
                    continue;
                }
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                int a = line.indexOf('|');
                int b = line.indexOf('|', a + 1);
                // a ≤ 0 means no '|' or an empty leading key; b ≤ a means no second '|', since
                // indexOf returns -1. Such lines are skipped silently.
                if (a <= 0 || b <= a) {
                    continue;
                }
                String key = line.substring(0, a).trim();
                // A non-numeric sid throws. The outer catch then returns 0 for the whole batch,
                // not just for that line.
                int sid = Integer.parseInt(line.substring(a + 1, b).trim());
                String txt = line.substring(b + 1).trim();
                if (key.isEmpty() || txt.isEmpty()) {
                    continue;
                }
                keys.add(key);
                texts.add(txt);
                sids.add(sid);
            }
            String encLabel = (targetEncoding != null && !targetEncoding.isEmpty()) ? " tag=" + targetEncoding : "";
            Log.i("ListenPlayer", "库句生成开始 共 " + keys.size() + " 句" + encLabel);
            TtsEngine tts = TtsEngine.getInstance(ctx);

            // The three lists stay aligned by index; the engine's reported success count is
            // returned as is.
            int n = tts.generateClips(keys, texts, sids, engineId, speakerReference, strength);
            Log.i("ListenPlayer",
                    "库句生成结束 成功 " + n + "/" + keys.size() + "（引擎=" + engineId + " 克隆人=" + speakerReference + "）" + encLabel);
            return n;
        } catch (Throwable t) {
            Log.w("ListenPlayer", "库句生成失败: " + t);
            return 0;
        }

    }

    /** 第一个非库句段是否已合成好 */
    private boolean isFirstSegmentReady() {
        // Checks only the first non-bank segment. Bank clips are taken as ready, and a missing
        // speaker, a missing plan or an error all count as ready, so startQuestion skips the
        // filler in those cases.
        try {
            if (speaker == null || playlist == null) {
                return true;
            }
            for (var seg : playlist.mainSegments) {
                if (seg.cacheKey != null) {
                    continue;
                }
                return speaker.isSegmentReady(seg.voice, seg.text, seg.speed,
                        ListenSettings.getSidValue(seg.index));
            }
            return true;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return true;
        }
    }

    private void setHighlight(String langText) {
        highlightText = langText;
        host.onHighlight(langText);
    }

    private void notifyIdle() {
        host.onStateChanged(false, currentStatusText());
    }

    private void restartIfCurrent(int index) {
        handler.removeCallbacks(readyPoller);
        // Runs after a download finishes. It replays only if the user is still on that question
        // and has not stopped; playing stays true through the download branch of startQuestion.
        if (questionIndex == index && playing) {
            startQuestion(index, withAnswer);
        }
    }

    private void postRestart(int index) {
        handler.post(() -> restartIfCurrent(index));
    }

    private void onPackDownloadFailed() {
        handler.removeCallbacks(readyPoller);
        // Clears downloading and playing so isPlaying and togglePause see an idle player.
        downloading = false;
        playing = false;
        reportVoiceUnavailable(appContext.getString(R.string.listen_pack_download_failed));
        host.onStateChanged(false, currentStatusText());
    }

    private void postDownloadFailed() {
        // The download failure callback is posted so state changes happen on the main thread.
        handler.post(this::onPackDownloadFailed);
    }

    /** 播下一题 */
    public void showNextQuestion() {
        // Only asks the page to show the next question; the page decides whether playback starts.
        if (host.questionAt(questionIndex + 1) == null) {
            return;
        }
        host.onRequestShow(questionIndex + 1);
    }

    private void onSegmentDone(int pos) {
        var plan = playlist;
        if (plan == null || pos < 0) {
            return;
        }
        // The stem's completion opens the thinking period; if the stem is also the last segment,
        // thinking takes precedence and finishing comes from the countdown path.
        if (pos == plan.startIndex) {
            startThinking();
        } else if (pos == plan.size() - 1) {
            finishQuestion();
        }
    }

    // ---------- 作答事件 ----------

    private String findAnswerText(String label) {
        ExamJsonBean current = host.questionAt(questionIndex);
        var opts = current == null ? null : current.getLstQuestionAnswer();
        if (opts == null) {
            return "";
        }
        // Labels match after trimming and ignoring case; null options are skipped, and no match
        // gives "".
        for (var item : opts) {
            if (item == null) {
                continue;
            }
            String id = item.getLabel() == null ? "" : item.getLabel().trim();
            if (id.equalsIgnoreCase(label)) {
                return PlanBuilder.formatContent(item.getContent());
            }
        }
        return "";
    }

    private int parseSegmentIndex(String id) {
        try {
            // Ids with a non-numeric tail, such as listen_pick, throw inside parseInt and return
            // -1.
            if (id != null && id.startsWith("listen_")) {
                return Integer.parseInt(id.substring("listen_".length()));
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }


    private String buildUserAnswer(String label) {
        try {
            if (label == null) {
                return null;
            }
            label = label.trim();
            // "-1" is treated as no selection, just like null or blank.
            if (label.isEmpty() || "-1".equals(label)) {
                return null;
            }
            // An empty merged result also counts as no answer, so queueAnswer adds no pick line.
            String mine = PlanBuilder.mergeAnswer(label, findAnswerText(label));
            return mine.isEmpty() ? null : mine;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return null;
        }
    }

    private void prefetchNext() {
        try {
            if (speaker == null || playlist == null) {
                return;
            }
            // Uses the current plan's ended flag and an unknown verdict (null), so the prewarmed
            // audio matches a fresh start with the same answer setting.
            ExamJsonBean next = host.questionAt(questionIndex + 1);
            if (next == null) {
                return;
            }
            SpeechPlan plan = PlanBuilder.buildPlaylist(next, questionIndex + 1, playlist.ended, null,
                    buildQuestionContext(questionIndex + 1), ListenSettings.isDialogMode());
            if (plan.size() == 0) {
                return;
            }
            prewarmPlaylist(speaker, plan);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 思考期间预合成点名段（listen_pick）。
     */
    private void prewarmAnswerSegments() {
        try {
            // Pre-synthesizes only tail segments whose voice is "listen_pick", so the pick line is
            // ready once the user answers during the countdown.
            if (speaker == null || playlist == null || playlist.tailSegments.isEmpty()) {
                return;
            }
            List<String> texts = new ArrayList<>();
            List<Float> speeds = new ArrayList<>();
            List<String> voices = new ArrayList<>();
            List<Integer> sids = new ArrayList<>();
            for (var seg : playlist.tailSegments) {
                if (!"listen_pick".equals(seg.voice)) {
                    continue;
                }
                texts.add(seg.text);
                speeds.add(seg.speed);
                voices.add(seg.voice);
                sids.add(ListenSettings.getSidValue(seg.index));
            }
            if (texts.isEmpty()) {
                return;
            }
            speaker.prewarmToDiskAsync(texts, speeds, 1.0f, 0, 0, voices, sids);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 预合成某题的播放稿：仅本地引擎且处于听题模式时。
     */
    public static void prewarmQuestion(ExamJsonBean q, int index, Boolean answerCorrect) {
        try {
            // Runs only under local-engine routing with an engine already in listen mode, so a
            // page call never creates an engine or synthesizes while listening is off.
            if (!TtsModeResolver.resolveUseLocal(HjApplication.getInstance())) {
                return;
            }
            // 只有听题页在引擎上挂着时才做
            TtsEngine eng = TtsEngine.peekInstance();
            if (eng == null || !eng.isListenMode()) {
                return;
            }
            if (q == null) {
                return;
            }
            SpeechPlan plan = PlanBuilder.buildPlaylist(q, index, ListenSettings.isReadAnswer(), answerCorrect,
                    PlanBuilder.flagsFor(q), ListenSettings.isDialogMode());
            if (plan.size() == 0) {
                return;
            }
            prewarmPlaylist(eng, plan);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private static void prewarmPlaylist(TtsSpeaker speaker, SpeechPlan plan) {
        if (speaker == null || plan == null) {
            return;
        }
        // Texts, speeds, voices and sids are built as parallel lists in pending-segment order,
        // using fixed rate 1.0 and zero for the two numeric slots, as prewarmAnswerSegments does.
        var segs = plan.getPendingSegments();
        List<String> texts = new ArrayList<>(segs.size());
        List<Float> speeds = new ArrayList<>(segs.size());
        List<String> voices = new ArrayList<>(segs.size());
        List<Integer> sids = new ArrayList<>(segs.size());
        for (var seg : segs) {
            texts.add(seg.text);
            speeds.add(seg.speed);
            voices.add(seg.voice);
            sids.add(ListenSettings.getSidValue(seg.index));
        }
        speaker.prewarmToDiskAsync(texts, speeds, 1.0f, 0, 0, voices, sids);
    }

    /** 当前状态串 */
    private String currentStatusText() {
        return statusTextWithRemaining(-1);
    }

    /** remaining >= 0 时显示作答倒计时，否则显示 段号/总段数 */
    private String statusTextWithRemaining(long remaining) {
        if (playlist == null) {
            return "";
        }
        if (remaining >= 0) {
            return appContext.getString(R.string.listen_answer_prompt_fmt, remaining);
        }
        // segmentIndex is 0-based, so the first segment reads "1/total".
        return (segmentIndex + 1) + "/" + segmentCount();
    }

    /** 推一次当前题播放进度到锁屏/通知栏，按实际经过时间算 */
    private void pushProgress() {
        try {
            if (appContext == null) {
                return;
            }
            long total = playlist == null ? 0 : playlist.getDurationMillis();
            // Position is clamped to [0, total]. Example: 75 s elapsed on a 60 s plan reports 60
            // s, and a clock before the start reports 0.
            long pos = Math.max(0, Math.min(total, SystemClock.elapsedRealtime() - playStartMillis));
            // Called on every tick; the playing flag turns false while paused or downloading, so
            // the transport shows a paused state.
            ExplainPlaybackService.startPlayback(appContext,
                    appContext.getString(R.string.listen_now_playing_fmt,
                            questionIndex + 1, playlist != null && playlist.ended
                                    ? appContext.getString(R.string.listen_now_playing_answered) : ""),
                    total, playing && !paused && !downloading, pos, 1.0f);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    // ---------- 下载 / 引擎 ----------

    /** 音色包未就绪：发起下载，下好后重播当前题；返回是否已发起 */
    private boolean ensureDownloaded(int index) {
        try {
            // false means nothing was started: either the pack is present or the request threw.
            // startQuestion then reports the pack as not ready.
            if (ListenVoicePack.isPackReady(appContext)) {
                return false;
            }
            handler.removeCallbacks(readyPoller);
            // The poller is restarted before the request, so the status line updates from the
            // first moment.
            handler.post(readyPoller);
            // Both callbacks are posted onto the handler; success replays this question only if it
            // is still current and playing.
            ListenVoicePack.requestPackInternal(activity, () -> postRestart(index), this::postDownloadFailed);
            return true;
        } catch (Throwable t) {
            reportVoiceUnavailable(appContext.getString(R.string.listen_pack_download_failed));
            LogUtils.logIgnored(t);
            return false;
        }
    }

    /** 从 fromIndex 起第一个非库句段是否已合成好 */
    private boolean isSegmentsReady(int fromIndex) {
        try {
            if (speaker == null || playlist == null) {
                return true;
            }
            // Same rule as isFirstSegmentReady but starting at fromIndex: the first non-bank
            // segment decides, and no such segment counts as ready.
            for (int i = Math.max(0, fromIndex); i < playlist.size(); i++) {
                var seg = playlist.mainSegments.get(i);
                if (seg.cacheKey != null) {
                    continue;
                }
                return speaker.isSegmentReady(seg.voice, seg.text, seg.speed,
                        ListenSettings.getSidValue(seg.index));
            }
            return true;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return true;
        }
    }

    // ---------- 口播库句 ----------

    /** 思考期倒计时剩 3 秒时说一句催促库句 */
    private void speakHurry() {
        try {
            // Called from the countdown only in dialog mode, and at most once per question through
            // hurryPlayed.
            if (systemEngine) { return; }
            if (!ListenSettings.isSfxEnabled() || speaker == null || playlist == null) {
                return;
            }
            QuestionBank.AnswerFlags ctx = buildQuestionContext(questionIndex);
            ctx.hurryWindow = true;
            Log.i(TAG, QuestionBank.describeFlags(ctx));
            // Example: question index 2 gives seed 3 × 17 + 3 = 54. No clip cache is passed for
            // this stage.
            long seed = (long) (questionIndex + 1) * 17 + 3;
            QuestionBank.Question q = QuestionBank
                    .pickQuestion(QuestionBank.Stage.HURRY, ctx, seed, null);
            if (q == null) {
                return;
            }
            Log.i(TAG, "位点 HURRY 选 " + q.id + " 前置=" + q.condition + " 层=" + q.tier);
            Log.i(TAG, "催促 " + q.id + " " + q.text);
            // QUEUE_ADD so the hurry line does not cut off anything still playing in the thinking
            // window.
            speaker.speakClip(q.id + ".wav", q.text, TtsSpeaker.QUEUE_ADD,
                    "listen_line_" + q.id, 0, ListenSettings.getSidValue(q.level));
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** 判词段之后按对错补一句情绪库句 */
    private void speakAfterVerdict() {
        try {
            if (systemEngine) { return; }
            // Needs a plan that includes the answer and a known verdict, either from the page at
            // start or from rewriteVerdict.
            if (speaker == null || playlist == null || !playlist.ended) {
                return;
            }
            Boolean verdict = lastVerdict;
            if (verdict == null) {
                return;
            }
            QuestionBank.AnswerFlags ctx = buildQuestionContext(questionIndex);
            ctx.answerRight = verdict;
            ctx.answerWrong = !verdict;
            Log.i(TAG, QuestionBank.describeFlags(ctx));
            // Example: question index 2 answered correctly gives 3 × 41 + 7 = 130; wrong gives
            // 134.
            long seed = (long) (questionIndex + 1) * 41 + (verdict ? 7 : 11);
            QuestionBank.Question q = QuestionBank
                    .pickQuestion(QuestionBank.Stage.AFTER_VERDICT, ctx, seed, clipCache);
            if (q == null) {
                return;
            }
            Log.i(TAG, "位点 AFTER_VERDICT 选 " + q.id + " 前置=" + q.condition + " 层=" + q.tier);
            Log.i(TAG, "情绪 " + q.reaction + " " + q.id + " " + q.text);
            speaker.speakClip(q.id + ".wav", q.text, TtsSpeaker.QUEUE_ADD,
                    "listen_line_" + q.id, 0, ListenSettings.getSidValue(q.level));
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private float speechRate() {
        return ListenSettings.getTtsSpeed();
    }

    /** 思考期：倒计时结束后公布答案（含答案）或收尾（不含答案） */
    private void startThinking() {
        var plan = playlist;
        // With the answer, the user's think time is used (e.g. 10 s → 10000 ms); without it, the
        // plan's own pauseMillis.
        long thinkMillis = plan.ended ? ListenSettings.getThinkSeconds() * 1000L : plan.pauseMillis;
        if (thinkMillis <= 0) {
            // No thinking time: with the answer it queues the tail at once, and without the answer
            // queueAnswer returns and the question finishes.
            queueAnswer(0);
            if (!playlist.ended) {
                finishQuestion();
    
            }
            return;
        }
        cancelThinkTimer();
        Log.i(TAG, "思考期开始 " + (thinkMillis / 1000) + "s（含答案=" + plan.ended + "）");

        thinkTimer = new CountDownTimer(thinkMillis, 500) {
            @Override
            public void onTick(long left) {
                // Rounds up to whole seconds: 2400 ms left shows 3, 100 ms shows 1.
                long remaining = (left + 999) / 1000;
                if (playlist.ended) {
                    if (ListenSettings.isDialogMode()) {
                        if (remaining <= 3 && !hurryPlayed) {
                            hurryPlayed = true;
                            speakHurry();
                        }
                    } else {
                            // Outside dialog mode each 500 ms tick plays a sound: the tick sound,
                            // then the hurry sound from 2 seconds left.
                            soundPlayer.play(remaining <= 2 ? "sfx_hurry" : "sfx_think_tick");
                    }
                }
                host.onStateChanged(true, statusTextWithRemaining(remaining));
            }

            @Override
            public void onFinish() {
                // Without the answer the countdown is only a pause: the timeout sound plays and
                // the question ends.
                if (!playlist.ended) {
                    soundPlayer.play("sfx_timeout");
                    finishQuestion();
                    return;
                }
                // If the user already answered, onUserAnswer has queued the tail and cancelled
                // this timer, so this guard covers a race with the final tick.
                if (!answerPhase) {
                    queueAnswer(0);
                }
                host.onStateChanged(true, currentStatusText());
            }
        }.start();

        // Prewarming starts after the timer so the pick line is synthesized while the user thinks.
        if (playlist.ended) {
            prewarmAnswerSegments();
        }
    }

    // ---------- 对外操作 ----------

    public void stopListening() {
        // Keeps the transport service bound; release is the call that also stops it.
        stopPlayback();
        exitListenMode();

        host.onHighlight(null);
        host.onStateChanged(false, currentStatusText());
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    /**
     * Playing pauses, paused resumes from the current segment, and idle with a known plan restarts
     * the current question from the top.
     */
    public void togglePause() {
        if (playing) {
            pause();
        } else if (paused) {
            resumePlayback();
        } else if (playlist != null) {
            startFrom(questionIndex);
        }
    }

    public boolean isPlaying() {
        // Reports false during a voice-pack download even though playing is already true.
        return playing && !downloading;
    }

    /** 播上一题 */
    public void showPreviousQuestion() {
        if (questionIndex <= 0) {
            return;
        }
        host.onRequestShow(questionIndex - 1);
    }

    /**
     * 页面回传的作答事件：仅语音模式且题号对得上时处理。
     */
    public boolean onAnswerEvent(String source, boolean play, int question, String opt, boolean ok) {
        Log.i(TAG, "收到作答事件[" + source + "] index=" + question + " label=" + opt + " voiceMode=" + play
                + " 当前题=" + getQuestionIndex());
        // true means the event reached onUserAnswer, which may still ignore it when no countdown
        // is running.
        if (!play || playlist == null) {
            return false;
        }
        if (question != getQuestionIndex()) {
            return false;
        }
        onUserAnswer(opt, ok);
        return true;
    }

    /**
     * 用户作答：仅在含答案且思考期中有效，改判词后公布答案。
     */
    public void onUserAnswer(String label, boolean correct) {
        Log.i(TAG, "作答事件 label=" + label + " correct=" + correct + " withAnswer="
                + (playlist != null && playlist.ended) + " playing=" + playing
                + " paused=" + paused + " answerPhase=" + answerPhase + " 思考中=" + (thinkTimer != null));
        // An answer counts only inside the thinking window of a plan with the answer, while
        // actively playing and before the tail was queued; otherwise it is dropped.
        if (playlist == null || !playlist.ended || !playing || paused) {
            return;
        }
        if (answerPhase) {
            return;
        }
        if (thinkTimer == null) {
            return;
        }
        // The verdict is rewritten before queueing, so the tail speaks the user's actual result
        // and the reaction line can match it.
        rewriteVerdict(correct);
        String ansText = buildUserAnswer(label);
        if (ansText != null) {
            answerText = ansText;
            Log.i(TAG, ansText);
        }
        queueAnswer(0);
    }

    // ---------- 播放 ----------

    /**
     * 暂停：停声并取消思考期计时。
     */
    public void pause() {
        if (!playing) {
            return;
        }
        // segmentIndex and playlist are kept so resumePlayback can resume from the segment that
        // was speaking.
        playing = false;
        paused = true;

        stopSpeaking();
        cancelThinkTimer();
        // Status is posted rather than sent directly, so the page receives it after the current
        // call returns.
        handler.post(this::notifyIdle);
    }

    /**
     * 从指定题开始听
     */
    public void startFrom(int index) {

        // Uses the user's read-answer setting; resume and togglePause go through here too.
        startQuestion(index, ListenSettings.isReadAnswer());
    }

    /**
     * 开播第 index 题；answer 为是否含答案。
     */
    public void startQuestion(int index, boolean answer) {
        // Stops any earlier question first, so its timer, poller and listener cannot act on the
        // new plan.
        stopPlayback();

        ExamJsonBean item = host.questionAt(index);
        if (item == null) {
            Log.w("ListenPlayer", "听题无稿：questionAt(" + index + ") 为空");
            reportVoiceUnavailable(appContext.getString(R.string.listen_voice_unavailable));
            host.onStateChanged(false, "");
            return;
        }
        questionIndex = index;
        Boolean rightHit = host.answerCorrectAt(index);
        SpeechPlan prepared;
        try {
            // A build failure or an empty plan reports the voice as unavailable and leaves the old
            // playlist in place.
            prepared = PlanBuilder.buildPlan(item, index, answer, rightHit,
                    buildQuestionContext(index), ListenSettings.isDialogMode(), clipCache);
        } catch (Throwable t) {
            Log.e(TAG, "听题稿生成失败（已兜底，不崩）", t);
            reportVoiceUnavailable(appContext.getString(R.string.listen_voice_unavailable));
            host.onStateChanged(false, "");
            return;
        }
        if (prepared.size() == 0) {
            Log.w(TAG, "听题稿为空（0 段）：本题不出声");
            reportVoiceUnavailable(appContext.getString(R.string.listen_voice_unavailable));
            host.onStateChanged(false, "");
            return;
        }
        playlist = prepared;
        Log.i(TAG, "听题稿 " + (answer ? "含答案" : "不含答案") + " 段数=" + prepared.size()
                + " " + describePlaylist(prepared));
        // Per-question state is reset only after a usable plan exists. The verdict known from the
        // page seeds hasAnswer and lastVerdict.
        segmentIndex = 0;
        playing = true;
        paused = false;
        withAnswer = answer;
        answerPhase = false;
        answerText = null;
        hasAnswer = rightHit != null;
        lastVerdict = rightHit;
        startedIds.clear();
        failedIds.clear();
        hurryPlayed = false;
        prefetched = false;

        // The entry sound is skipped for the first question.
        if (index > 0) soundPlayer.play("sfx_q_in");
        boolean useLocal = TtsModeResolver.resolveUseLocal(appContext);
        systemEngine = !useLocal;
        Log.i(TAG, "听题引擎路由 " + TtsModeResolver.getLastReason());
        if (useLocal) {
            TtsEngine tts = TtsEngine.getInstance(appContext);
            tts.setListenMode(true);
            // The fallback notice is shown at most once per player instance; fallbackNotified is
            // never reset.
            if (!fallbackNotified && tts.engineFallbackToVits()) {
                fallbackNotified = true;
                Log.w(TAG, "听题引擎回落：选了本地克隆，实际走 fanchen-C");
                reportVoiceUnavailable(appContext.getString(R.string.listen_clone_fallback));
            }
        }
        if (!initSpeaker()) {
            // The system engine has nothing to download, so its failure ends here with the engine
            // name in the message.
            if (!useLocal) {
                playing = false;
                downloading = false;
                SystemTtsEngine sys = SystemTtsEngine.peekInstance();
                String engineName = sys != null ? sys.getEngineName() : "";
                reportVoiceUnavailable(appContext.getString(R.string.listen_system_engine_missing, engineName));
                host.onStateChanged(false, currentStatusText());
                return;
            }
            // 本地音色包未就绪：发起下载，下好后自动重播
            if (ensureDownloaded(index)) {
                downloading = true;
                host.onStateChanged(false, currentStatusText());
                return;
            }
            playing = false;
            downloading = false;
            reportVoiceUnavailable(appContext.getString(R.string.listen_pack_not_ready));
            host.onStateChanged(false, currentStatusText());
            return;
        }
        downloading = false;
        // Order matters: shared clips, the transport service and the listener are all set up
        // before any segment is queued, so the first onStart is seen.
        speaker.ensureSharedClips();
        bindPlaybackService();
        soundPlayer.setVoiceActive(true);
        speaker.addScopedListener("listen_", utteranceListener);
        // 首段还没合成好：先垫一句填缝句，题干段跟在后面排队
        boolean coldStart = !isFirstSegmentReady();
        if (coldStart && !speakFiller()) {
            Log.i(TAG, "题首冷启动且没有可用填缝句（照旧直接开口）");
        }
        int start = playlist.startIndex;
        // Example: startIndex 4 queues segments 0–4 now; the rest wait for queueAnswer. A negative
        // startIndex queues the whole plan.
        speakRange(0, start >= 0 ? start + 1 : playlist.size(), !coldStart);
        host.onStateChanged(true, currentStatusText());
    }

    /** 重播当前题 */
    public void resume() {
        // Restarts from the first segment rather than from the paused segment.
        int index = questionIndex;
        if (index >= 0) {
            startFrom(index);
        }
    }

    public void release() {
        // Full teardown: the service and ticker first, then playback state, then listen mode on
        // the engines.
        releasePlaybackService();
        stopPlayback();
        exitListenMode();
    }

    /**
     * 从暂停处的段续播。
     */
    public void resumePlayback() {
        if (!paused) {
            return;
        }
        paused = false;
        playing = true;
        // Requires an existing speaker; initSpeaker reapplies rate and volume before speaking
        // again.
        if (speaker != null && initSpeaker()) {
            int from = Math.max(0, segmentIndex);
            var plan = playlist;
            // Example with startIndex 4: paused at segment 2 replays 2–4, and finishing 4 starts
            // the countdown again. Paused at 6 replays 6 to the end.
            int until = (plan.startIndex >= 0 && from <= plan.startIndex) ? (plan.startIndex + 1) : plan.size();
            speakRange(from, until <= from ? playlist.size() : until, true);
            host.onStateChanged(true, currentStatusText());
        } else {
            reportVoiceUnavailable(appContext.getString(R.string.listen_pack_not_ready));
        }
    }
}
