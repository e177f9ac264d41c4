/*
 * Implements TtsSpeaker by forwarding every speaking, caching and listener call to the shared
 * SystemTtsEngine, while answering all neural-engine queries with fixed empty, zero or false
 * values. It is a lazily created singleton that hands the application context to
 * SystemTtsEngine.getInstance. Readiness, status and busy checks all reduce to the system engine's
 * isAvailable and isSpeaking. The only state of its own is the chosen voice and a static engine
 * name.
 */
package cn.pribetra.app.view.explain.tts;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for the app's on-device neural speech engine (downloaded voice packs, zip voices, NPU
 * probing), which can't be had here: it reports no voice pack and no preparation work, and speaks
 * through the phone's own TextToSpeech by handing every call on to {@link SystemTtsEngine}.
 */
public final class TtsEngine implements TtsSpeaker {
    /**
     * Volatile, paired with the double check in getInstance; peekInstance reads it without ever
     * creating one.
     */
    private static volatile TtsEngine instance;
    /**
     * Static and shared: setEngine changes it for every caller, and qualityLabel returns it
     * whatever tier it is given.
     */
    private static volatile String engineName = "vits";

    private final SystemTtsEngine system;
    /**
     * Set by setVoice and passed in the pitch-code position by the speak overloads without a
     * pitchCode parameter and by prefetch; the other overloads ignore it.
     */
    private volatile int voice;

    private TtsEngine(Context context) {
        // getApplicationContext is called without a null check, so the first getInstance call
        // needs a non-null context.
        system = SystemTtsEngine.getInstance(context.getApplicationContext());
    }

    public static TtsEngine getInstance(Context context) {
        if (instance == null) {
            synchronized (TtsEngine.class) {
                if (instance == null) instance = new TtsEngine(context);
            }
        }
        return instance;
    }

    public static TtsEngine peekInstance() {
        return instance;
    }

    /**
     * Returns the same singleton as getInstance; no separate engine is ever built.
     */
    public static TtsEngine create(Context context) {
        return getInstance(context);
    }

    public static String lastErrorMessage() {
        TtsEngine e = instance;
        // Before any getInstance call this returns an empty string instead of creating the engine.
        return e == null ? "" : e.lastErrorText();
    }

    /** No voice pack is prepared here, so there is no stage, error or progress to report. */
    public static String getStageText() {
        return "";
    }

    public static String getPrepareError() {
        return "";
    }

    public static String getSelfCheckInfo() {
        return "";
    }

    public static int getSegmentTotal() {
        return 0;
    }

    public static int getSegmentDone() {
        return 0;
    }

    public static int getAudioTotal() {
        return 0;
    }

    public static int getAudioReady() {
        return 0;
    }

    public static int getQualityTier() {
        return 0;
    }

    public static String qualityLabel(int tier) {
        return engineName;
    }

    public static int getZipVoiceBundleSizeMb() {
        return 0;
    }

    public static void requestNpuProbe() {
    }

    public static void setEngine(String name) {
        engineName = name;
    }

    public boolean isZipVoiceReady() {
        return false;
    }

    public boolean isReady() {
        return system.isAvailable();
    }

    public boolean isEngineReady() {
        return system.isAvailable();
    }

    public void warmUp() {
    }

    public void warmUp(Runnable done) {
        // Runs done at once, on the caller's thread.
        if (done != null) done.run();
    }

    public void reset() {
        // Only stops the system voice; the stored voice stays as set.
        system.stop();
    }

    public boolean isSpeaking() {
        return system.isSpeaking();
    }

    public boolean isBusy() {
        return system.isSpeaking();
    }

    public boolean hasError() {
        // True whenever the system engine reports a non-empty last error.
        return !lastErrorText().isEmpty();
    }

    /** 1 when the system voice can speak, 0 when it can't. */
    public int getStatus() {
        return system.isAvailable() ? 1 : 0;
    }

    public void resumeSpeaking() {
    }

    public boolean usesFastTick() {
        return false;
    }

    public long getBufferedMs() {
        return 0L;
    }

    public double getPrepRatio() {
        return -1;
    }

    public double getRealtimeFactor() {
        return 0;
    }

    public int getVoiceCount() {
        // One voice is reported, although setVoice accepts any int and passes it on.
        return 1;
    }

    public void setVoice(int voice) {
        this.voice = voice;
    }

    public void speakPreview(int voice, String text, Runnable done) {
        // The preview voice is given per call, at rate 1 with no leading silence, and does not
        // change the stored voice; done runs as soon as speak returns.
        system.speak(text, QUEUE_FLUSH, "preview_" + voice, 1f, 0L, voice);
        if (done != null) done.run();
    }

    /** Prepares the explanation's segments from startIndex on: handed to the system engine's prewarm. */
    public void prefetch(List<String> texts, List<Float> speeds, float volume, int startIndex, int startOffset) {
        if (texts == null || speeds == null) return;
        // startIndex is clamped to 0..texts.size(), so 7 with five texts gives 5 and an empty
        // sublist, and -2 gives 0.
        int from = Math.max(0, Math.min(startIndex, texts.size()));
        // speeds is cut from the same point but clamped to its own size, so a shorter speeds list
        // does not throw; maxParallel is 0 and no keys are passed.
        system.prewarmToDiskAsync(texts.subList(from, texts.size()), speeds.subList(Math.min(from, speeds.size()), speeds.size()),
                volume, voice, 0, null, null);
    }

    /** Voice-pack clips can't be generated without the neural engine: none are made. */
    public int generateClips(List<String> keys, List<String> texts, List<Integer> sids,
                             String engineId, String speakerReference, float strength) {
        return 0;
    }

    @Override
    public void init(UtteranceListener listener) {
        system.init(listener);
    }

    @Override
    public boolean isAvailable() {
        return system.isAvailable();
    }

    @Override
    public void speakClip(String filePath, String itemKey, int queueMode, String utteranceId, long leadingSilenceMs, int pitchCode) {
        system.speakClip(filePath, itemKey, queueMode, utteranceId, leadingSilenceMs, pitchCode);
    }

    @Override
    public void speak(String text, int queueMode, String utteranceId) {
        // Speaks at rate 1 with no leading silence, using the stored voice.
        system.speak(text, queueMode, utteranceId, 1f, 0L, voice);
    }

    @Override
    public void prewarmToDiskAsync(List<String> stages, List<Float> speeds, float volume, int pitchCode, int maxParallel,
                                   List<String> stageKeys, List<Integer> scopeKeys) {
        system.prewarmToDiskAsync(stages, speeds, volume, pitchCode, maxParallel, stageKeys, scopeKeys);
    }

    @Override
    public boolean isSegmentReady(String cachedText, String stageKey, float rate, int pitchCode) {
        return system.isSegmentReady(cachedText, stageKey, rate, pitchCode);
    }

    @Override
    public void ensureSharedClips() {
        system.ensureSharedClips();
    }

    @Override
    public void speak(String text, int queueMode, String utteranceId, float rate, long leadingSilenceMs) {
        system.speak(text, queueMode, utteranceId, rate, leadingSilenceMs, voice);
    }

    @Override
    public void speak(String text, int queueMode, String utteranceId, float rate, long leadingSilenceMs, int pitchCode) {
        // This overload and the next pass the caller's pitchCode through, so the stored voice is
        // not used.
        system.speak(text, queueMode, utteranceId, rate, leadingSilenceMs, pitchCode);
    }

    @Override
    public void speak(String text, int queueMode, String utteranceId, float rate, long leadingSilenceMs, int pitchCode, float volume) {
        system.speak(text, queueMode, utteranceId, rate, leadingSilenceMs, pitchCode, volume);
    }

    @Override
    public void setListenMode(boolean on) {
        system.setListenMode(on);
    }

    @Override
    public boolean isListenMode() {
        return system.isListenMode();
    }

    @Override
    public void setRate(float rate) {
        system.setRate(rate);
    }

    @Override
    public void setVolume(float volume) {
        system.setVolume(volume);
    }

    @Override
    public void stop() {
        system.stop();
    }

    @Override
    public void shutdown() {
        system.shutdown();
    }

    @Override
    public String lastErrorText() {
        String e = system.lastErrorText();
        // A null from the system engine becomes an empty string, which hasError and
        // lastErrorMessage rely on.
        return e == null ? "" : e;
    }

    @Override
    public boolean engineFallbackToVits() {
        return false;
    }

    @Override
    public void addScopedListener(String utteranceId, UtteranceListener listener) {
        system.addScopedListener(utteranceId, listener);
    }

    @Override
    public void removeScopedListener(UtteranceListener listener) {
        system.removeScopedListener(listener);
    }
}
