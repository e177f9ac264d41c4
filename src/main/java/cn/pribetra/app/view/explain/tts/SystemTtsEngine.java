/*
 * Turns text into speech with the platform TextToSpeech service, or plays stored clips by key,
 * behind one shared instance. Callers on any thread enqueue requests, and a single daemon worker
 * thread takes them in order. For each request it waits for the engine to accept the Chinese
 * locale, synthesizes the text to a temporary WAV file with retries, and plays the loaded samples
 * through ClipPlayer. It then holds for the request's delay. A generation counter is shared by
 * stop, flush-mode enqueue, the worker and the player, and it makes requests from an older batch
 * get dropped or cut short. Start, done and error events are posted to the main thread and reach
 * each listener whose prefix the utterance id starts with.
 */
package cn.pribetra.app.view.explain.tts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import app.listen.TtsModeResolver;

import cn.pribetra.app.uilts.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** 手机系统语音（TextToSpeech）合成档单例：合成到临时文件后经 ClipPlayer 播出。 */
public final class SystemTtsEngine implements TextToSpeech.OnInitListener, TtsSpeaker {

    private static final String TAG = "SystemTts";
    /**
     * Reference rate that maps to a multiplier of 1.0 in defaultRate; for example, setRate(1.7)
     * gives 1.7 / 0.85 = 2.0.
     */
    private static final float DEFAULT_SPEECH_RATE = 0.85f;
    /**
     * Longest wait in waitForEngineReady for onInit to arrive; once init has finished, an unready
     * engine only gets probed until 6 s after the wait began.
     */
    private static final long INIT_WAIT_MS = 25_000L;
    private static final long ENGINE_CHECK_INTERVAL_MS = 250L;
    /**
     * Upper bound for awaitSynthesisDone to see onDone or onError for the current utterance.
     */
    private static final long PROGRESS_WAIT_MS = 20_000L;
    private static final long PROGRESS_LOG_MS = 3_000L;
    /**
     * Total synthesis attempts per request; the pause grows linearly, 500 ms after the first
     * failure and 1000 ms after the second.
     */
    private static final int RETRY_COUNT = 3;
    private static final long RETRY_DELAY_MS = 500L;

    /**
     * Guards creation in getInstance; INSTANCE is volatile so peekInstance can read it without the
     * lock.
     */
    private static final Object LOCK = new Object();
    private static volatile SystemTtsEngine INSTANCE;

    private final Context context;
    /**
     * Posts engine creation and every listener callback onto the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only by initEngine on the main thread; it stays null until then, or for good if
     * creation threw.
     */
    private TextToSpeech engine;
    private final ClipPlayer clipCache;

    /**
     * initDone becomes true once onInit has run or creation failed; ready means the Chinese locale
     * was accepted. Both are read from the worker thread.
     */
    private volatile boolean initDone;
    private volatile boolean ready;
    private volatile boolean listenerSet;
    /**
     * Throttles checkChineseAvailable: isAvailable probes at most every 2 s and waitForEngineReady
     * at most every 250 ms.
     */
    private volatile long lastProbeTime;
    /**
     * Reason code, empty when healthy; lastErrorText turns it into text through TtsModeResolver.
     */
    private volatile String lastError = "";
    private volatile float rate = DEFAULT_SPEECH_RATE;
    private volatile float volume = 1f;
    private volatile String engineName = "";

    /**
     * Pending requests in FIFO order, guarded by queueLock, which is also the monitor the worker
     * waits on.
     */
    private final ArrayList<SpeakRequest> queue = new ArrayList<>();
    private final Object queueLock = new Object();
    /**
     * Each stop or flush-mode enqueue increments this; requests are stamped with the value at
     * enqueue, and a mismatch later marks them stale.
     */
    private final AtomicInteger generation = new AtomicInteger(1);
    private Thread workerThread;
    /**
     * The worker loop exits when this is true; startWorker clears it before starting a thread.
     */
    private volatile boolean stopped = true;
    /**
     * Shared-clip preparation runs on the worker thread; "requested" asks for a run and
     * "preparing" marks one in progress.
     */
    private volatile boolean sharedClipsRequested;
    private volatile boolean sharedClipsPreparing;
    /**
     * The progress listener writes doneId and errorId, and awaitSynthesisDone reads them; both
     * sides hold resultLock.
     */
    private final Object resultLock = new Object();
    private String doneId;
    private String errorId;

    /**
     * The TextToSpeech instance is created on the main looper. Off the main thread, creation is
     * posted, so for a moment engine is null and initDone is false, and isAvailable reports true.
     */
    SystemTtsEngine(Context appContext) {
        this.context = appContext;
        this.clipCache = new ClipPlayer(appContext);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initEngine();
        } else {
            mainHandler.post(this::initEngine);
        }
    }

    /**
     * Keeps the application context, so the long-lived singleton holds no Activity; later calls
     * return the first instance whatever context they pass.
     */
    public static SystemTtsEngine getInstance(Context ctx) {
        synchronized (LOCK) {
            if (INSTANCE == null) {
                INSTANCE = new SystemTtsEngine(ctx.getApplicationContext());
            }
            return INSTANCE;
        }
    }

    public static SystemTtsEngine peekInstance() {
        return INSTANCE;
    }

    /**
     * The guard stops a second engine from being built. Success is reported later through onInit.
     * If the constructor throws, init is marked done and not ready, so the worker fails at once
     * instead of waiting 25 s.
     */
    private void initEngine() {
        if (engine != null) {
            return;
        }
        try {
            engine = new TextToSpeech(context, this);
        } catch (Throwable t) {
            initDone = true;
            ready = false;
            lastError = "init_failed";
            Log.w(TAG, "系统语音引擎创建失败: " + t);
        }
    }

    /**
     * Optimistic until init has finished. After a failure it re-probes at most every 2 s: calls at
     * t = 10 s, 11.5 s and 12.1 s probe, return false unprobed, and probe again.
     */
    @Override
    public boolean isAvailable() {
        if (!initDone) {
            return true;
        }
        if (ready) {
            return true;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastProbeTime < 2_000L) {
            return false;
        }
        lastProbeTime = now;
        return checkChineseAvailable();
    }

    public String getLastError() {
        return lastError == null ? "" : lastError;
    }

    public String getEngineName() {
        return engineName == null ? "" : engineName;
    }

    /**
     * Removing first keeps one entry per listener object, so registering again with a new prefix
     * replaces the old scope.
     */
    @Override
    public void addScopedListener(String scopePrefix, UtteranceListener listener) {
        if (scopePrefix == null || scopePrefix.isEmpty() || listener == null) {
            return;
        }
        removeScopedListener(listener);
        listeners.add(new ScopedListener(scopePrefix, listener));
    }

    @Override
    public boolean engineFallbackToVits() {
        return false;
    }

    /**
     * Only raises the flag and wakes or starts the worker; the actual preparation runs in
     * flushSharedClips on the worker thread.
     */
    @Override
    public void ensureSharedClips() {
        sharedClipsRequested = true;
        synchronized (queueLock) {
            startWorker();
            queueLock.notifyAll();
        }
    }

    /**
     * A listener registered here gets events only for utterance ids starting with "listen_".
     */
    @Override
    public void init(UtteranceListener listener) {
        if (listener != null) {
            addScopedListener("listen_", listener);
        }
    }

    @Override
    public boolean isListenMode() {
        return false;
    }

    /**
     * Reports every segment as ready, since text is synthesized when it is played.
     */
    @Override
    public boolean isSegmentReady(String clipKey, String text, float speed, int voice) {
        return true;
    }

    @Override
    public String lastErrorText() {
        String code = getLastError();
        if (code.isEmpty()) {
            return "";
        }
        return TtsModeResolver.getReasonText(context, code);
    }

    /**
     * Sets initDone first so waitForEngineReady stops waiting for init. On success it attaches the
     * progress listener before probing Chinese, and ignores a failure to read the engine name.
     */
    @Override
    public void onInit(int status) {
        initDone = true;
        if (status != TextToSpeech.SUCCESS || engine == null) {
            ready = false;
            lastError = "init_failed";
            Log.w(TAG, "系统语音初始化失败 status=" + status);
            return;
        }
        try {
            engineName = engine.getDefaultEngine() == null ? "" : engine.getDefaultEngine();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        attachProgressListener();
        checkChineseAvailable();
    }

    @Override
    public void prewarmToDiskAsync(List<String> texts, List<Float> speeds, float volume, int voice, int skipClip, List<String> clipKeys, List<Integer> skipClipsFlags) {
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so removing inside the loop cannot throw;
     * every entry holding this listener is removed.
     */
    @Override
    public void removeScopedListener(UtteranceListener listener) {
        if (listener == null) {
            return;
        }
        for (ScopedListener s : listeners) {
            if (s.listener == listener) {
                listeners.remove(s);
            }
        }
    }

    @Override
    public void setListenMode(boolean listen) {
        Log.i(TAG, "听题档(系统语音) listen=" + listen);
    }

    /**
     * Any value at or below 0.05 resets to the 0.85 default instead of being stored.
     */
    @Override
    public void setRate(float newRate) {
        rate = newRate > 0.05f ? newRate : DEFAULT_SPEECH_RATE;
    }

    /**
     * Clamped to 0..1; the stored value goes into the synthesis parameters, and the clip player
     * receives it too.
     */
    @Override
    public void setVolume(float vol) {
        if (vol < 0f) {
            vol = 0f;
        }
        if (vol > 1f) {
            vol = 1f;
        }
        volume = vol;
        clipCache.setVolume(vol);
    }

    @Override
    public void shutdown() {
        try {
            stop();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    @Override
    public void speak(String text, int queueMode, String utteranceId) {
        speak(text, queueMode, utteranceId, 1f, 0L, -1, 1f);
    }

    @Override
    public void speak(String text, int queueMode, String utteranceId, float speed, long delayMs) {
        speak(text, queueMode, utteranceId, speed, delayMs, -1, 1f);
    }

    @Override
    public void speak(String text, int queueMode, String utteranceId, float speed, long delayMs, int voice) {
        speak(text, queueMode, utteranceId, speed, delayMs, voice, 1f);
    }

    /**
     * The per-request speed and vol travel in the request; voice is not used. The generation stamp
     * is set later in enqueue.
     */
    @Override
    public void speak(String text, int queueMode, String utteranceId, float speed, long delayMs, int voice, float vol) {
        SpeakRequest req = new SpeakRequest(null, text, utteranceId, delayMs, speed, vol, 0);
        enqueue(req, queueMode);
    }

    /**
     * A non-null clip key makes the worker load a stored clip instead of synthesizing. It plays at
     * clipRate with request volume 1.
     */
    @Override
    public void speakClip(String clipKey, String text, int queueMode, String utteranceId, long delayMs, int voice) {
        SpeakRequest req = new SpeakRequest(clipKey, text, utteranceId, delayMs, 1f, 1f, 0);
        enqueue(req, queueMode);
    }

    /** Whether the TextToSpeech engine is speaking now. */
    boolean isSpeaking() {
        TextToSpeech tts = engine;
        return tts != null && tts.isSpeaking();
    }

    /**
     * Bumping the generation under the lock makes the worker drop queued and in-flight requests at
     * its next check. The engine is then stopped and the clip player's track released.
     */
    @Override
    public void stop() {
        synchronized (queueLock) {
            generation.incrementAndGet();
            queue.clear();
            queueLock.notifyAll();
        }
        TextToSpeech tts = engine;
        if (tts != null) {
            try {
                tts.stop();
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
        }
        clipCache.releaseTrack();
    }

    /**
     * Both onError overloads and onDone feed onUtteranceFinished, which wakes awaitSynthesisDone;
     * listenerSet keeps the listener from being attached twice.
     */
    private void attachProgressListener() {
        if (listenerSet || engine == null) {
            return;
        }
        try {
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    onUtteranceFinished(utteranceId, false);
                }

                @Override
                public void onError(String utteranceId) {
                    onUtteranceFinished(utteranceId, true);
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    onUtteranceFinished(utteranceId, true);
                }
            });
            listenerSet = true;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * Requests with neither text nor clip key are dropped.
     */
    private void enqueue(SpeakRequest req, int queueMode) {
        if (req.text == null && req.clipKey == null) {
            return;
        }
        boolean flush = queueMode == TextToSpeech.QUEUE_FLUSH;
        synchronized (queueLock) {
            if (flush) {
                generation.incrementAndGet();
                queue.clear();
            }
            // The copy takes the generation after any flush increment, so the new request stays
            // current while everything queued before it goes stale.
            SpeakRequest copy = new SpeakRequest(req.clipKey, req.text, req.utteranceId, req.delayMs, req.speechRate, req.volume, generation.get());
            queue.add(copy);
            startWorker();
            queueLock.notifyAll();
        }
        // The engine is stopped outside queueLock; this interrupts a synthesis already running for
        // the old batch.
        if (flush) {
            TextToSpeech tts = engine;
            if (tts != null) {
                try {
                    tts.stop();
                } catch (Throwable t) {
                    LogUtils.logIgnored(t);
                }
            }
        }
    }

    /**
     * Always called while holding queueLock, so two threads never both see a dead worker and start
     * one each; a thread that has ended is replaced.
     */
    private void startWorker() {
        if (workerThread != null && workerThread.isAlive()) {
            return;
        }
        stopped = false;
        workerThread = new Thread(this::workerLoop, "yhzj-sys-tts");
        workerThread.setDaemon(true);
        workerThread.start();
    }

    /**
     * One iteration takes at most one request. The wait wakes on a new request, on stop, or on a
     * pending shared-clip request, and rechecks every 500 ms.
     */
    private void workerLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        while (!stopped) {
            SpeakRequest req;
            synchronized (queueLock) {
                while (!stopped && queue.isEmpty() && (!sharedClipsRequested || sharedClipsPreparing)) {
                    try {
                        queueLock.wait(500L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (stopped) {
                    return;
                }
                // Woken only for shared clips: prepare them and go back to waiting.
                if (queue.isEmpty()) {
                    flushSharedClips();
                    continue;
                }
                req = queue.remove(0);
            }
            // A shared-clip request that arrived with this item is handled before playback.
            flushSharedClips();
            // 已被打断（stop 或 flush）的旧批次直接丢弃
            if (req.generation != generation.get()) {
                continue;
            }
            try {
                playRequest(req);
            } catch (Throwable t) {
                Log.w(TAG, "系统档单段异常 " + req.utteranceId + " : " + t);
                postError(req.utteranceId);
            }
        }
    }

    /**
     * The request flag is cleared before the work, so a request arriving during preparation
     * triggers another run. The preparing flag keeps the wait loop from spinning meanwhile.
     */
    private void flushSharedClips() {
        if (!sharedClipsRequested || sharedClipsPreparing) {
            return;
        }
        sharedClipsPreparing = true;
        sharedClipsRequested = false;
        try {
            DownloadStorage.forContext(context).ensureSharedClips();
        } catch (Throwable t) {
            Log.w(TAG, "共用音频库准备失败: " + t);
        } finally {
            sharedClipsPreparing = false;
        }
    }

    /**
     * Generation is checked after the engine wait, after loading or synthesis, and inside
     * playback, so a stop at any stage ends the request. On an engine wait failure, the recorded
     * reason is kept if init finished with one; otherwise "init_failed" is used.
     */
    private void playRequest(SpeakRequest req) {
        String errorCode;
        if (!waitForEngineReady()) {
            errorCode = initDone && !lastError.isEmpty() ? lastError : "init_failed";
            lastError = errorCode;
            postError(req.utteranceId);
            return;
        }
        if (req.generation != generation.get()) {
            return;
        }

        ClipPlayer.PcmClip clip;
        File tempFile = null;
        String engineTag;
        if (req.clipKey != null) {
            clip = clipCache.loadClip(req.clipKey);
            engineTag = "clip";
            if (clip == null) {
                Log.w(TAG, "库句缺失 " + req.clipKey + "（跳过这一段）");
                postError(req.utteranceId);
                return;
            }
            Log.i(TAG, String.format(Locale.US, "库句 %s 音频=%.2fs", req.clipKey,
                    (float) clip.samples.length / Math.max(1, clip.sampleRate * Math.max(1, clip.channels))));
        } else {
            // Id "listen_q1-2" becomes the file sys_tts_listen_q1_2.wav in the cache dir, so ids
            // that differ only in symbols share a file.
            tempFile = new File(context.getCacheDir(), "sys_tts_" + sanitizeFileName(req.utteranceId) + ".wav");
            engineTag = "system";
            clip = synthesizeWithRetry(req, tempFile);
            if (clip == null) {
                postError(req.utteranceId);
                return;
            }
        }

        if (req.generation != generation.get()) {
            if (tempFile != null) {
                tempFile.delete();
            }
            return;
        }

        // Stored clips follow only the global rate; synthesized text also applies the request's
        // speed.
        float speed = req.clipKey != null ? clipRate() : scaledRate(req.speechRate);
        Log.i(TAG, String.format(Locale.US, "播放段 %s 音频=%.2fs 引擎=%s", req.utteranceId,
                (float) clip.samples.length / Math.max(1, clip.sampleRate * Math.max(1, clip.channels)), engineTag));
        postStart(req.utteranceId);
        boolean ok = clipCache.playClip(clip, speed, req.volume, generation, req.generation);
        // A file that cannot be deleted now is scheduled for deletion when the process exits.
        if (tempFile != null && !tempFile.delete()) {
            tempFile.deleteOnExit();
        }
        // A false result from playClip skips both the done event and the trailing delay.
        if (!ok) {
            return;
        }
        postDone(req.utteranceId);
        // The delay runs after done is posted, spacing this utterance from the next one.
        waitForPlayback(req.delayMs, req.generation);
    }

    /**
     * Gives up early on "init_failed", on a stale generation, or when interrupted; otherwise the
     * third failure returns null with lastError set by synthesizeOnce.
     */
    private ClipPlayer.PcmClip synthesizeWithRetry(SpeakRequest req, File tempFile) {
        for (int attempt = 1; attempt <= RETRY_COUNT; attempt++) {
            ClipPlayer.PcmClip clip = synthesizeOnce(req, tempFile);
            if (clip != null) {
                return clip;
            }
            if ("init_failed".equals(lastError)) {
                return null;
            }
            if (attempt >= RETRY_COUNT || req.generation != generation.get()) {
                break;
            }
            Log.w(TAG, "系统合成第 " + attempt + " 次没成（" + lastError + " " + req.utteranceId
                    + "），" + (RETRY_DELAY_MS * attempt) + "ms 后重试");
            try {
                Thread.sleep(RETRY_DELAY_MS * attempt);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /**
     * Sets lastError for every failure path; "play_failed" means synthesis finished but the file
     * could not be loaded.
     */
    private ClipPlayer.PcmClip synthesizeOnce(SpeakRequest req, File tempFile) {
        if (engine == null) {
            lastError = "init_failed";
            return null;
        }
        try {
            if (tempFile.exists() && !tempFile.delete()) {
                Log.w(TAG, "旧临时文件删不掉，改个名写 " + tempFile.getName());
                tempFile = new File(context.getCacheDir(), "sys_tts_" + System.nanoTime() + ".wav");
            }
            engine.setSpeechRate(scaledRate(req.speechRate));
            Bundle params = new Bundle();
            // A volume of 0 is sent as 0.01 instead.
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume <= 0f ? 0.01f : volume);
            // Clearing old results first means an id recorded by an earlier utterance cannot be
            // taken as this one's.
            synchronized (resultLock) {
                doneId = null;
                errorId = null;
            }
            int result = engine.synthesizeToFile(req.text, params, tempFile, req.utteranceId);
            if (result != TextToSpeech.SUCCESS) {
                lastError = "synth_failed";
                Log.w(TAG, "系统合成入队失败 rc=" + result + " " + req.utteranceId);
                return null;
            }
            if (!awaitSynthesisDone(req.utteranceId)) {
                lastError = "synth_failed";
                return null;
            }
            Log.i(TAG, String.format(Locale.US, "系统合成 %s 引擎=%s 语速=%.2f",
                    req.utteranceId, engineName.isEmpty() ? "?" : engineName, scaledRate(req.speechRate)));
            ClipPlayer.PcmClip clip = clipCache.loadFromFile(tempFile);
            if (clip == null) {
                lastError = "play_failed";
            }
            return clip;
        } catch (Throwable t) {
            lastError = "synth_failed";
            Log.w(TAG, "系统合成异常 " + req.utteranceId + " : " + t);
            return null;
        }
    }

    /**
     * Two phases. Before onInit, it waits up to 25 s. After onInit, it re-probes Chinese every 250
     * ms and gives up 6 s after the wait began. So if init took 5 s of this wait, about 1 s of
     * probing remains. It polls every 200 ms and logs progress every 3 s.
     */
    private boolean waitForEngineReady() {
        long startedAt = SystemClock.elapsedRealtime();
        long deadlineAt = startedAt + INIT_WAIT_MS;
        long nextLogAt = startedAt + PROGRESS_LOG_MS;
        while (true) {
            long now = SystemClock.elapsedRealtime();
            if (initDone && ready) {
                return true;
            }
            if (initDone) {
                if (now - lastProbeTime >= ENGINE_CHECK_INTERVAL_MS) {
                    lastProbeTime = now;
                    if (checkChineseAvailable()) {
                        return true;
                    }
                }
                if (now - startedAt >= 6_000L) {
                    return false;
                }
            } else if (now >= deadlineAt) {
                lastError = "init_failed";
                Log.w(TAG, "系统语音初始化超时（" + INIT_WAIT_MS + "ms）");
                return false;
            }
            if (now >= nextLogAt) {
                nextLogAt = now + PROGRESS_LOG_MS;
                Log.i(TAG, "系统语音还在准备（initDone=" + initDone + " 等了 " + (now - startedAt) + "ms）");
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Sleeps in steps of at most 100 ms and aborts on a new generation or stop; 250 ms runs as
     * 100, 100 and 50.
     */
    private void waitForPlayback(long delayMs, int generation) {
        if (delayMs <= 0) {
            return;
        }
        long remaining = delayMs;
        while (remaining > 0) {
            if (this.generation.get() != generation || stopped) {
                return;
            }
            long step = Math.min(100L, remaining);
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            remaining -= step;
        }
    }

    /**
     * Runs on the engine's callback thread; it records the id and wakes any waiter on resultLock.
     */
    private void onUtteranceFinished(String utteranceId, boolean error) {
        synchronized (resultLock) {
            if (error) {
                errorId = utteranceId;
            } else {
                doneId = utteranceId;
            }
            resultLock.notifyAll();
        }
    }

    /**
     * The error is checked before done, and a matching id is consumed so it cannot satisfy a later
     * wait. Waits are capped at 200 ms so the deadline is rechecked.
     */
    private boolean awaitSynthesisDone(String utteranceId) {
        long deadline = SystemClock.elapsedRealtime() + PROGRESS_WAIT_MS;
        synchronized (resultLock) {
            while (true) {
                if (errorId != null && errorId.equals(utteranceId)) {
                    errorId = null;
                    return false;
                }
                if (doneId != null && doneId.equals(utteranceId)) {
                    doneId = null;
                    return true;
                }
                long left = deadline - SystemClock.elapsedRealtime();
                if (left <= 0) {
                    Log.w(TAG, "系统合成超时 " + utteranceId);
                    return false;
                }
                try {
                    resultLock.wait(Math.min(200L, left));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /**
     * An exception from the query counts as not supported. The ready log is written only on the
     * change from not ready to ready, and success clears lastError.
     */
    private boolean checkChineseAvailable() {
        if (engine == null) {
            ready = false;
            lastError = "init_failed";
            return false;
        }
        int result = TextToSpeech.LANG_NOT_SUPPORTED;
        try {
            result = engine.isLanguageAvailable(Locale.CHINA);
        } catch (Throwable ignored) {
        }
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            ready = false;
            lastError = "no_chinese";
            return false;
        }
        try {
            engine.setLanguage(Locale.CHINA);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        if (!ready) {
            Log.i(TAG, "系统语音引擎就绪 引擎=" + engineName + " 中文=" + result + " 默认倍率=" + defaultRate());
        }
        ready = true;
        lastError = "";
        return true;
    }

    /**
     * Global multiplier: rate / 0.85, clamped to 0.3..3.
     */
    private float defaultRate() {
        return clampRate(rate / DEFAULT_SPEECH_RATE);
    }

    /**
     * A speed at or below 0.05 counts as 1. For example, rate 0.85 with speed 1.5 gives 1.5, and
     * speed 4 is clamped to 3.
     */
    private float scaledRate(float speed) {
        if (speed <= 0.05f) {
            speed = 1f;
        }
        return clampRate(defaultRate() * speed);
    }

    /**
     * Same formula as defaultRate, used for stored clips.
     */
    private float clipRate() {
        return clampRate(rate / DEFAULT_SPEECH_RATE);
    }

    private static float clampRate(float value) {
        if (value < 0.3f) {
            return 0.3f;
        }
        if (value > 3f) {
            return 3f;
        }
        return value;
    }

    /**
     * Letters, digits and underscores are kept and any other char becomes '_'; null gives "x".
     */
    private static String sanitizeFileName(String text) {
        if (text == null) {
            return "x";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    /**
     * These posts deliver every listener callback on the main thread, in the order they were
     * posted.
     */
    private void postStart(String utteranceId) {
        mainHandler.post(() -> notifyStart(utteranceId));
    }

    private void postDone(String utteranceId) {
        mainHandler.post(() -> notifyDone(utteranceId));
    }

    private void postError(String utteranceId) {
        mainHandler.post(() -> notifyError(utteranceId));
    }

    /**
     * Every listener whose prefix matches gets the event, so overlapping prefixes both receive it;
     * a null id reaches no one.
     */
    private void notifyStart(String utteranceId) {
        for (ScopedListener s : listeners) {
            if (utteranceId != null && utteranceId.startsWith(s.prefix)) {
                s.listener.onStart(utteranceId);
            }
        }
    }

    private void notifyDone(String utteranceId) {
        for (ScopedListener s : listeners) {
            if (utteranceId != null && utteranceId.startsWith(s.prefix)) {
                s.listener.onDone(utteranceId);
            }
        }
    }

    private void notifyError(String utteranceId) {
        for (ScopedListener s : listeners) {
            if (utteranceId != null && utteranceId.startsWith(s.prefix)) {
                s.listener.onError(utteranceId);
            }
        }
    }

    /**
     * Copy-on-write, so iteration on the main thread and registration from other threads never
     * conflict.
     */
    private final CopyOnWriteArrayList<ScopedListener> listeners = new CopyOnWriteArrayList<>();

    private static final class ScopedListener {
        final String prefix;
        final UtteranceListener listener;

        ScopedListener(String prefix, UtteranceListener listener) {
            this.prefix = prefix;
            this.listener = listener;
        }
    }

    /**
     * Immutable queue entry; a null clipKey means its text is synthesized, and generation is the
     * batch stamp set in enqueue.
     */
    private static final class SpeakRequest {
        final String clipKey;
        final String text;
        final String utteranceId;
        final long delayMs;
        final float speechRate;
        final float volume;
        final int generation;

        SpeakRequest(String clipKey, String text, String utteranceId, long delayMs, float speechRate, float volume, int generation) {
            this.clipKey = clipKey;
            this.text = text;
            this.utteranceId = utteranceId;
            this.delayMs = delayMs;
            this.speechRate = speechRate;
            this.volume = volume;
            this.generation = generation;
        }
    }
}
