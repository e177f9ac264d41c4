/*
 * Plays an explanation script against one position clock, which feeds a whiteboard view and a
 * listener with the time, segment changes and the end. When AudioSource marks the given path as
 * cloud, a MediaPlayer plays the MP3 and its position is the clock. Otherwise every segment is
 * queued on a TTS speaker, and the clock is real time scaled by speed, frozen until the speaker
 * reports that an utterance started. A main-thread tick reposts itself, reads the clock, pushes it
 * out and calls finish once it reaches the script total. Media errors switch to TTS from the
 * current segment, while TTS errors or a stalled engine let the clock run silently after a single
 * toast. start must come first, since resume and seekTo return early without a script and pause
 * returns early when not playing.
 */
package cn.pribetra.app.view.explain;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.explain.model.ExplainEvent;
import cn.pribetra.app.view.explain.model.ExplainScript;
import cn.pribetra.app.view.explain.model.ExplainSegment;
import cn.pribetra.app.view.explain.tts.TtsEngine;
import cn.pribetra.app.view.explain.tts.TtsSpeaker;

import java.util.ArrayList;
import java.util.List;

import app.listen.AudioSource;

/**
 * AI 讲解总控：唯一真相源是讲解时钟。
 *  - LOCAL  ：逐段 TTS 朗读（段后按 pauseAfterMs 静音），按倍速调速率。
 *  - CLOUD  ：云端 MP3，MediaPlayer 当时钟 + 音频播放器。
 */
public class ExplainEngine {

    /**
     * onEnd is sent only from finish; onSegment carries an index from segmentIndexAt or from a
     * parsed utterance id.
     */
    public interface Listener {
        void onTime(long ms);
        void onSegment(int index);
        void onEnd();
    }

    private static final int TTS_STALE_MS = 6000;   // 首次检查 TTS 是否卡住的延迟
    /**
     * Used instead of TTS_STALE_MS for the first stall check when isTtsBusy is true at start.
     */
    private static final int TTS_NEVER_STARTED_MS = 600000;  // 引擎忙时首次检查的延迟
    /**
     * Each retry waits 2000 ms, so 300 retries span about ten minutes after the first check.
     */
    private static final int TTS_MAX_RETRY = 300;     // 重试次数上限
    private static final long TICK_FAST_MS = 50;      // 引擎要求快速刷新时的时钟间隔
    private static final long TICK_DEFAULT_MS = 33;     // 默认 ~30Hz

    /**
     * Created in the constructor and shut down in release; speak, stop, rate and volume calls go
     * through activeSpeaker.
     */
    private final TtsSpeaker primarySpeaker;
    private TtsSpeaker activeSpeaker;

    /**
     * Returns texts in script order, or an empty list for a null script or segment list; null
     * texts are kept as null entries.
     */
    public static List<String> getSegmentTexts(ExplainScript script) {
        List<String> texts = new ArrayList<>();
        if (script != null && script.segments != null) for (ExplainSegment seg : script.segments) texts.add(seg.text);
        return texts;
    }

    /**
     * Non-positive speeds become 1.0, e.g. segment speeds 0 and 1.5 give [1.0, 1.5].
     */
    public static List<Float> getSegmentSpeeds(ExplainScript script) {
        List<Float> speeds = new ArrayList<>();
        if (script != null && script.segments != null) for (ExplainSegment seg : script.segments) speeds.add(seg.speed > 0 ? seg.speed : 1.0f);
        return speeds;
    }

    private final ExplainWhiteboardView whiteboard;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context appContext;

    /** 若 pos 位于某事件段内，返回该事件段的结束时间，否则 -1。 */
    private long findEventEndMs(long pos) {
        if (script == null || script.events == null) return -1;
        // The first matching event in list order wins; the window is half-open, e.g. start 1000
        // with dur 500 covers 1000 up to 1499.
        for (ExplainEvent ev : script.events) {
            if (pos >= ev.startMs && pos < ev.startMs + ev.durMs) return ev.startMs + ev.durMs;
        }
        return -1;
    }

    /**
     * Only affects the CLOUD player; any exception from reading or setting PlaybackParams is only
     * logged.
     */
    private void applySpeed() {
        if (mediaPlayer == null) return;
        try {
            PlaybackParams pp = mediaPlayer.getPlaybackParams();
            pp.setSpeed(speed);
            mediaPlayer.setPlaybackParams(pp);
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    private ExplainScript script;
    private Listener listener;

    // ===== 状态 =====
    private boolean playing;
    /**
     * In TTS mode the clock is basePositionMs plus the real time since playStartRealtime times
     * speed; in CLOUD mode basePositionMs only holds the position saved at pause or seek.
     */
    private long basePositionMs;
    private long playStartRealtime;
    /**
     * Set by finish and cleared by start, seekTo and stop; resume does nothing while it is set.
     */
    private boolean finished;
    /**
     * -1 makes the first CLOUD tick or seek report onSegment, because segmentIndexAt never returns
     * below 0.
     */
    private int currentSegment = -1;
    private float speed = 1.0f;

    // 事件等待：音频已暂停，时钟按真实时间推进到 eventResumeMs
    private boolean waitingForEvent = false;
    private long eventResumeMs = 0;
    private long eventPauseMs = 0;
    private long eventPauseRealtime = 0;
    /**
     * When true, reaching eventResumeMs ends playback instead of restarting audio; only
     * onMediaCompletion sets it.
     */
    private boolean endAfterEvent = false;

    // ===== LOCAL 模式：TTS 逐段朗读 =====
    /** 等待 TTS 开口期间为 true，此时时钟不推进 */
    private volatile boolean ttsSpeaking = false;

    // ===== CLOUD 模式：MediaPlayer =====
    private MediaPlayer mediaPlayer;
    /**
     * Chosen on each start from AudioSource.isCloud and cleared by fallbackAfterError; it decides
     * which clock and which output every public method uses.
     */
    private boolean audioFileMode;
    private AudioSource audioSource = AudioSource.LOCAL;   // 本次讲解音频的来源
    /**
     * Until the player is prepared, seekTo stores the target in pendingSeekMs instead of seeking.
     */
    private boolean mediaPrepared;
    /**
     * Reset by start, so the unavailable toast appears at most once per start.
     */
    private boolean ttsErrorShown = false;
    private long pendingSeekMs = -1;

    // ===== 时钟循环 =====
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // pause, stop and finish clear playing, so a tick that is already queued ends here
            // without reposting.
            if (!playing) return;

            long pos;
            if (audioFileMode) {
                // 事件等待：音频已暂停，按真实时间推进时钟
                if (waitingForEvent) {
                    long rt = SystemClock.elapsedRealtime();
                    // The clock advances from eventPauseMs in real time, not scaled by speed; e.g.
                    // audio completing at 20000 with events ending at 23000 reaches 23000 about 3
                    // s later and, with endAfterEvent set, finishes.
                    long elapsed = rt - eventPauseRealtime;
                    pos = eventPauseMs + elapsed;
                    if (pos >= eventResumeMs) {
                        waitingForEvent = false;
                        if (endAfterEvent) {
                            finish();
                            return;
                        }
                        // Restarts the audio at the event end and reports that position for this
                        // tick.
                        try { mediaPlayer.seekTo((int) eventResumeMs); mediaPlayer.start(); } catch (Exception e) { LogUtils.logException(e); }
                        pos = eventResumeMs;
                    }
                } else {
                    pos = currentMediaPositionMs();
                    // 检测是否到达事件标记时间段
                    if (script != null && script.hasEvents()) {
                        long eventEnd = findEventEndMs(pos);
                        if (eventEnd > 0 && pos >= eventEnd + 400 && pos < eventEnd + 30000) {
                            // 暂停音频，等待事件段结束
                            try { mediaPlayer.pause(); } catch (Exception e) { LogUtils.logException(e); }
                            waitingForEvent = true;
                            eventResumeMs = eventEnd;
                            eventPauseMs = pos;
                            eventPauseRealtime = SystemClock.elapsedRealtime();
                            endAfterEvent = false;
                        }
                    }
                }
                whiteboard.setCurrentTime(pos);
                if (listener != null) listener.onTime(pos);
                // Comparing with currentSegment makes onSegment fire once per change, including
                // when the position moves backwards.
                int seg = segmentIndexAt(pos);
                if (seg != currentSegment) {
                    currentSegment = seg;
                    if (listener != null) listener.onSegment(seg);
                }
                // Ends playback once the media position reaches the script's totalMs, even if the
                // audio is longer.
                if (!finished && script != null && pos >= script.totalMs) {
                    finish();
                    return;
                }
            } else {
                // TTS 尚未开口：冻结时钟
                if (ttsSpeaking) {
                    // Resetting the start time on every frozen tick keeps the elapsed time near
                    // zero, so the clock holds at basePositionMs until onUtteranceStart clears
                    // ttsSpeaking.
                    playStartRealtime = SystemClock.elapsedRealtime();
                    handler.postDelayed(this, 33);
                    return;
                }
                // In TTS mode, segment changes are reported by onUtteranceStart, not by this tick.
                pos = getCurrentPositionMs();
                whiteboard.setCurrentTime(pos);
                if (listener != null) listener.onTime(pos);
                if (!finished && script != null && pos >= script.totalMs) {
                    finish();
                    return;
                }
            }
            handler.postDelayed(this, tickInterval());
        }
    };

    // 定时检查 TTS 是否卡住，超过重试次数则转兜底
    private int ttsRetryCount = 0;
    private final Runnable ttsRetryRunnable = this::retryTtsOrFallback;

    /**
     * Utterance ids have the form explain_<index> set in speakFrom; ids that do not parse give -1,
     * which the start and done handlers ignore.
     */
    private final TtsSpeaker.UtteranceListener utteranceListener = new TtsSpeaker.UtteranceListener() {
        @Override
        public void onStart(String utteranceId) {
            onUtteranceStart(parseSegmentIndex(utteranceId));
        }
        @Override
        public void onDone(String utteranceId) {
            onUtteranceDone(parseSegmentIndex(utteranceId));
        }
        @Override
        public void onError(String utteranceId) {
            if (utteranceId != null && utteranceId.startsWith("explain_")) {
                // 此处直接进兜底
            }
            // Any error, whatever its id, goes to fallbackAfterError.
            fallbackAfterError();
        }
    };

    /**
     * Keeps the application context rather than the caller's; the speaker is created and
     * initialised once and reused for every start.
     */
    public ExplainEngine(Context context, ExplainWhiteboardView whiteboard) {
        this.appContext = context.getApplicationContext();
        this.whiteboard = whiteboard;
        this.primarySpeaker = TtsEngine.create(appContext);
        this.activeSpeaker = primarySpeaker;
        this.activeSpeaker.init(utteranceListener);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    // ===== 速率 =====
    public void setSpeed(float s) {
        // Values below 0.1 become 1.0, e.g. 0 or -2 give 1.0 while 0.1 stays; the rate goes to the
        // player or the speaker depending on the current mode.
        this.speed = (s < 0.1f) ? 1.0f : s;
        if (audioFileMode) {
            applySpeed();
        } else {
            activeSpeaker.setRate(this.speed);
        }
    }

    public void setVolume(float vol) {
        // Clamps to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        if (vol < 0f) vol = 0f;
        if (vol > 1f) vol = 1f;
        if (audioFileMode) {
            if (mediaPlayer != null) {
                try { mediaPlayer.setVolume(vol, vol); } catch (Exception e) { LogUtils.logException(e); }
            }
        } else {
            if (activeSpeaker != null) activeSpeaker.setVolume(vol);
        }
    }

    /** 播放 */
    public void start(ExplainScript script) {
        start(script, null);
    }

    public void start(ExplainScript script, String audioUrl) {
        this.script = script;
        // The source decides the mode: a cloud source plays the URL through MediaPlayer, any other
        // source reads the segments aloud.
        this.audioSource = AudioSource.fromAudioPath(audioUrl);
        this.audioFileMode = audioSource.isCloud();
        this.basePositionMs = 0;
        this.finished = false;
        this.currentSegment = -1;
        this.waitingForEvent = false;
        this.endAfterEvent = false;
        this.mediaPrepared = false;
        this.pendingSeekMs = -1;
        this.ttsErrorShown = false;

        whiteboard.setScript(script);
        whiteboard.setCurrentTime(0);
        if (listener != null) listener.onTime(0);

        playing = true;
        playStartRealtime = SystemClock.elapsedRealtime();

        // Removing before posting keeps a single tick loop when start is called while already
        // playing.
        handler.removeCallbacks(tickRunnable);
        handler.post(tickRunnable);

        if (audioFileMode) {
            startMp3(audioUrl);
        } else {
            activeSpeaker.setRate(speed);
            speakFrom(0);
            handler.removeCallbacks(ttsRetryRunnable);
            ttsRetryCount = 0;
            // The first stall check runs 6 s after start, or 10 min when the engine already
            // reports busy; retryTtsOrFallback then reschedules itself.
            handler.postDelayed(ttsRetryRunnable, isTtsBusy() ? TTS_NEVER_STARTED_MS : TTS_STALE_MS);
        }
    }

    public void resume() {
        // seekTo clears finished, so a seek after the end lets resume play again.
        if (playing || script == null || finished) return;
        if (audioFileMode) {
            if (mediaPlayer != null) {
                try {
                    // A saved position of 0 skips the seek and continues from wherever the player
                    // stands.
                    if (basePositionMs > 0) mediaPlayer.seekTo((int) basePositionMs);
                    mediaPlayer.start();
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
            }
        } else {
            // Speech cannot begin mid-segment, so TTS restarts at the start of the segment holding
            // the paused position, e.g. paused at 7300 in a segment starting at 5000 resumes from
            // 5000.
            int idx = segmentIndexAt(basePositionMs);
            if (idx >= 0) basePositionMs = script.segments.get(idx).startMs;
            activeSpeaker.setRate(speed);
            speakFrom(Math.max(0, idx));
        }
        playing = true;
        playStartRealtime = SystemClock.elapsedRealtime();
        handler.post(tickRunnable);
    }

    public void seekTo(long ms) {
        waitingForEvent = false;
        if (script == null) return;
        // Clamps to 0..totalMs, e.g. -500 gives 0, and 99999 on a 60000 ms script gives 60000.
        long target = Math.max(0, Math.min(script.totalMs, ms));
        finished = false;
        basePositionMs = target;

        if (audioFileMode) {
            if (mediaPlayer != null && mediaPrepared) {
                try { mediaPlayer.seekTo((int) target); } catch (Exception e) { LogUtils.logException(e); }
            } else {
                // Applied in onMediaPrepared once the player is ready.
                pendingSeekMs = target;
            }
            whiteboard.setCurrentTime(target);
            if (listener != null) listener.onTime(target);
            int seg = segmentIndexAt(target);
            if (seg != currentSegment) {
                currentSegment = seg;
                if (listener != null) listener.onSegment(seg);
            }
            return;
        }

        // TTS mode stops speech and, only if playback was running, restarts the clock and speaks
        // from the target's segment; the clock then freezes until that segment starts and snaps to
        // its start.
        boolean wasPlaying = playing;
        if (wasPlaying) {
            playing = false;
            handler.removeCallbacks(tickRunnable);
        }
        activeSpeaker.stop();

        basePositionMs = target;

        if (wasPlaying) {
            playing = true;
            playStartRealtime = SystemClock.elapsedRealtime();
            handler.post(tickRunnable);
            speakFrom(Math.max(0, segmentIndexAt(target)));
        }
        // 未播放时只更新位置，不启动朗读
        whiteboard.setCurrentTime(target);
        if (listener != null) listener.onTime(target);
    }

    public void pause() {
        waitingForEvent = false;
        if (!playing) return;
        if (audioFileMode) {
            // The position is captured before output stops, so resume and getCurrentPositionMs
            // continue from it.
            basePositionMs = currentMediaPositionMs();
            if (mediaPlayer != null) {
                try { mediaPlayer.pause(); } catch (Exception e) { LogUtils.logException(e); }
            }
        } else {
            basePositionMs = getCurrentPositionMs();
            activeSpeaker.stop();
        }
        playing = false;
        handler.removeCallbacks(tickRunnable);
    }

    public void stop() {
        // Rewinds to 0, cancels the tick and the stall checks, and silences the current output;
        // the script stays set.
        playing = false;
        finished = false;
        basePositionMs = 0;
        handler.removeCallbacks(tickRunnable);
        handler.removeCallbacks(ttsRetryRunnable);
        if (audioFileMode) stopMediaPlayer(); else activeSpeaker.stop();
        whiteboard.setCurrentTime(0);
    }

    public void release() {
        // removeCallbacksAndMessages(null) also drops any finish or toast that is still posted.
        stop();
        if (mediaPlayer != null) {
            try { mediaPlayer.release(); } catch (Exception e) { LogUtils.logException(e); }
            mediaPlayer = null;
        }
        primarySpeaker.shutdown();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reached from the tick, from media completion after any event wait, and from the last
     * segment's onDone; it sets the whiteboard to totalMs even if the clock stopped short.
     */
    private void finish() {
        finished = true;
        playing = false;
        handler.removeCallbacks(tickRunnable);
        if (script != null) whiteboard.setCurrentTime(script.totalMs);
        if (listener != null) listener.onEnd();
    }

    // ===== 查询 =====
    public long getCurrentPositionMs() {
        if (audioFileMode) return currentMediaPositionMs();
        // e.g. base 5000 with 2000 ms of real time at speed 1.5 gives 5000 + 3000 = 8000; while
        // not playing the elapsed time is 0, so it returns the base.
        long elapsed = playing ? (SystemClock.elapsedRealtime() - playStartRealtime) : 0;
        return basePositionMs + (long) (elapsed * speed);
    }
    public AudioSource getAudioSource() { return audioSource; }
    public boolean isAudioFileMode() { return audioFileMode; }
    public boolean isTtsSpeaking() {
        return !audioFileMode && (primarySpeaker instanceof TtsEngine) && ((TtsEngine) primarySpeaker).isSpeaking();
    }
    public boolean isPlaying() { return playing; }

    /** TTS 引擎状态，MP3 模式下为 -1 */
    public int getTtsStatus() {
        return audioFileMode || !(primarySpeaker instanceof TtsEngine)
                ? -1 : ((TtsEngine) primarySpeaker).getStatus();
    }

    /** 当前 TTS 引擎是否忙。 */
    public boolean isTtsBusy() {
        TtsEngine ed = getTtsEngine();
        return ed != null && ed.isBusy();
    }

    /** 非 MP3 模式下返回主 TTS 引擎，否则 null。 */
    public TtsEngine getTtsEngine() {
        return (audioFileMode || !(primarySpeaker instanceof TtsEngine))
                ? null : (TtsEngine) primarySpeaker;
    }

    // ================= LOCAL: TTS 逐段朗读 =================

    private void speakFrom(int startIndex) {
        if (script == null || script.segments == null) return;
        // Set before queuing, so the tick freezes the clock until the engine reports a start.
        ttsSpeaking = true;
        boolean first = true;
        // Queues every remaining segment in one call, passing 0 for the first and 1 for the rest;
        // empty texts are skipped but keep their index, e.g. starting at 2 with segment 3 empty
        // queues explain_2 then explain_4.
        for (int i = startIndex; i < script.segments.size(); i++) {
            ExplainSegment seg = script.segments.get(i);
            if (seg.text == null || seg.text.isEmpty()) continue;
            long silenceMs = seg.pauseAfterMs > 0 ? seg.pauseAfterMs : 0;
            activeSpeaker.speak(seg.text, first ? 0 : 1, "explain_" + i,
                    seg.speed > 0 ? seg.speed : 1.0f, silenceMs);
            first = false;
        }
    }

    private void onUtteranceStart(int segmentIndex) {
        // Out-of-range ids are ignored so the clock is never realigned to a segment that does not
        // exist.
        if (script == null || segmentIndex < 0 || segmentIndex >= script.segments.size()) return;
        ttsSpeaking = false;
        shiftStartTime(script.segments.get(segmentIndex).startMs);
        if (listener != null) listener.onSegment(segmentIndex);
    }

    private void onUtteranceDone(int segmentIndex) {
        if (script == null || segmentIndex < 0) return;
        // Posted to the main-looper handler so finish runs on the main thread.
        if (segmentIndex == script.segments.size() - 1) {
            handler.post(this::finish);
            return;
        }
        // Between segments the clock freezes again until the next onStart, while a later segment
        // still has text to speak.
        for (int i = segmentIndex + 1; i < script.segments.size(); i++) {
            String t = script.segments.get(i).text;
            if (t != null && !t.isEmpty()) {
                ttsSpeaking = true;
                return;
            }
        }
    }

    /** 段开口时把时钟对齐到该段起点 */
    private void shiftStartTime(long segmentStartMs) {
        if (!playing || script == null) return;
        long currentMs = getCurrentPositionMs();
        // At speed 1.0, e.g. the clock reads 4200 when a segment starting at 4000 begins, so
        // playStartRealtime moves 200 ms later and the clock reads 4000.
        playStartRealtime += (currentMs - segmentStartMs);
    }

    private int parseSegmentIndex(String utteranceId) {
        try {
            // explain_7 gives 7; null or another prefix gives -1, and a non-numeric suffix is
            // logged and gives -1.
            if (utteranceId != null && utteranceId.startsWith("explain_"))
                return Integer.parseInt(utteranceId.substring("explain_".length()));
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        return -1;
    }

    private int segmentIndexAt(long ms) {
        // Returns the highest index whose startMs is at most ms, or 0 before every start or with
        // no segments; e.g. starts 0, 3000, 8000 with ms 5000 give 1.
        if (script == null || script.segments == null || script.segments.isEmpty()) return 0;
        int idx = 0;
        for (int i = 0; i < script.segments.size(); i++) {
            if (script.segments.get(i).startMs <= ms) idx = i;
        }
        return idx;
    }

    // ================= CLOUD: MediaPlayer 播放云端 MP3 =================

    private void startMp3(String url) {
        try {
            // A previous player is released so each start uses one fresh player; preparation is
            // asynchronous and playback begins in onMediaPrepared.
            if (mediaPlayer != null) {
                try { mediaPlayer.release(); } catch (Exception e) { LogUtils.logException(e); }
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPrepared = false;
            Log.i("AiExplain", "startMp3 " + "url=" + url);
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(mp -> onMediaPrepared(mp));
            mediaPlayer.setOnCompletionListener(mp -> onMediaCompletion(mp));
            mediaPlayer.setOnErrorListener((mp, what, extra) -> onMediaError(mp, what, extra));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failure while setting up switches to TTS through fallbackAfterError.
            fallbackAfterError();
        }
    }

    private void onMediaPrepared(MediaPlayer mp) {
        mediaPrepared = true;
        // A speed set before preparation is applied here.
        applySpeed();
        // A pending target of 0 is not applied, since a new player starts at 0 anyway.
        if (pendingSeekMs > 0) {
            try { mp.seekTo((int) pendingSeekMs); } catch (Exception e) { LogUtils.logException(e); }
            Log.i("AiExplain", "断点续听：mp3 补 seek 到 " + pendingSeekMs + "ms");
            pendingSeekMs = -1;
        }
        try { mp.setVolume(1.0f, 1.0f); } catch (Exception e) { LogUtils.logException(e); }
        try { mp.start(); } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    private void onMediaCompletion(MediaPlayer mp) {
        // 检查末尾是否有事件标记需要等待
        if (script != null && script.hasEvents()) {
            long lastEvEnd = maxEventEndMs();
            long pos = currentMediaPositionMs();
            // Waits only if the last event ends more than 100 ms after the audio position; the
            // tick then runs the clock to that end and finishes.
            if (lastEvEnd > pos + 100) {
                // 音频提前播完，等待事件标记播放完毕
                waitingForEvent = true;
                eventResumeMs = lastEvEnd;
                eventPauseMs = pos;
                eventPauseRealtime = SystemClock.elapsedRealtime();
                endAfterEvent = true;
                return;
            }
        }
        finish();
    }

    private long maxEventEndMs() {
        // 0 with no events, which can never exceed the position plus 100 in onMediaCompletion.
        if (script == null || script.events == null || script.events.isEmpty()) return 0;
        long max = 0;
        for (ExplainEvent ev : script.events) {
            max = Math.max(max, ev.startMs + ev.durMs);
        }
        return max;
    }

    private boolean onMediaError(MediaPlayer mp, int what, int extra) {
        fallbackAfterError();
        // Returning true marks the error as handled, so MediaPlayer does not call the completion
        // listener afterwards.
        return true;
    }

    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            // stop then reset leaves the player idle but still allocated; only release frees it.
            try { mediaPlayer.stop(); mediaPlayer.reset(); } catch (Exception e) { LogUtils.logException(e); }
        }
    }

    /**
     * A missing player, a negative position or a failing read all give 0.
     */
    private long currentMediaPositionMs() {
        if (mediaPlayer != null) {
            try {
                int pos = mediaPlayer.getCurrentPosition();
                if (pos >= 0) return pos;
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
        return 0;
    }

    // ================= 播放失败兜底 =================

    private void fallbackAfterError() {
        Log.i("AiExplain", "onPrimaryError(无兜底) audioFileMode=" + audioFileMode);
        if (audioFileMode) {
            audioFileMode = false;
            audioSource = AudioSource.LOCAL;
            if (mediaPlayer != null) {
                try { mediaPlayer.release(); } catch (Exception e) { LogUtils.logException(e); }
                mediaPlayer = null;
            }
            if (playing && script != null) {
                // Read after audioFileMode is cleared, so the position comes from the real-time
                // clock set at start or resume.
                long now = getCurrentPositionMs();
                int seg = segmentIndexAt(now);
                basePositionMs = seg >= 0 ? script.segments.get(seg).startMs : now;
                // TTS takes over from the start of the current segment, with the clock frozen
                // until the engine reports a start.
                speakFrom(Math.max(0, seg));
            }
        } else {
            onTtsUnavailable("primary error");
        }
    }

    /** TTS 不可用：解除等待态，无声继续推进时钟；提示每次 start 后只弹一次。 */
    private void onTtsUnavailable(String why) {
        ttsSpeaking = false;
        Log.w("AiExplain", "语音不可用(" + why + ")→无声续播，解除等待态");
        if (ttsErrorShown) return;
        ttsErrorShown = true;
        // Posting puts the toast on the main looper whatever thread reported the failure.
        handler.post(this::showTtsUnavailableToast);
    }

    private void showTtsUnavailableToast() {
        try {
            Toast.makeText(appContext,
                    appContext.getString(R.string.copy_java_tts_manager_001),
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    private void retryTtsOrFallback() {
        // Stops checking once a segment has started speaking or playback has been paused or
        // finished.
        if (!playing || finished || !ttsSpeaking) return;
        if (!audioFileMode && primarySpeaker instanceof TtsEngine) {
            TtsEngine ed = (TtsEngine) primarySpeaker;
            // 引擎尚未开口或出错：稍后重试
            if (!ed.isSpeaking() || ed.hasError()) {
                if (ttsRetryCount < TTS_MAX_RETRY) {
                    ttsRetryCount++;
                    handler.postDelayed(ttsRetryRunnable, 2000);
                    return;
                }
            }
        }
        fallbackAfterError();
    }

    private long tickInterval() {
        // CLOUD mode always uses TICK_DEFAULT_MS because getTtsEngine returns null there.
        TtsEngine ttsEngine = getTtsEngine();
        if (ttsEngine != null && ttsEngine.usesFastTick())
            return TICK_FAST_MS;
        return TICK_DEFAULT_MS;
    }

    /** 让主 TTS 引擎继续朗读 */
    public void resumeTtsSpeaking() {
        // Does nothing in CLOUD mode or when the speaker is not a TtsEngine.
        if (!audioFileMode && primarySpeaker instanceof TtsEngine) ((TtsEngine) primarySpeaker).resumeSpeaking();
    }
}
