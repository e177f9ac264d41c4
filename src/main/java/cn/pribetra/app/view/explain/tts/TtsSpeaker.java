/*
 * Declares the playback contract used for listen mode. It covers queued text and clip playback
 * tagged with utterance ids, prewarming cached segments to disk and checking their readiness,
 * rate, volume and listen-mode state, and listener registration for individual utterances.
 */
package cn.pribetra.app.view.explain.tts;

import java.util.List;

/** TTS playback contract. */
public interface TtsSpeaker {

    /** Flush the current queue before speaking. */
    int QUEUE_FLUSH = 0;
    /** Append to the current speech queue. */
    int QUEUE_ADD = 1;

    /**
     * Each callback receives the utteranceId passed to speak or speakClip, so one listener can
     * tell its utterances apart.
     */
    interface UtteranceListener {
        void onStart(String utteranceId);
        void onDone(String utteranceId);
        void onError(String utteranceId);
    }

    void init(UtteranceListener listener);
    boolean isAvailable();

    void speakClip(String filePath, String itemKey, int queueMode, String utteranceId,
                   long leadingSilenceMs, int pitchCode);

    void speak(String text, int queueMode, String utteranceId);

    void prewarmToDiskAsync(List<String> stages,
                            List<Float> speeds,
                            float volume,
                            int pitchCode,
                            int maxParallel,
                            List<String> stageKeys,
                            List<Integer> scopeKeys);

    boolean isSegmentReady(String cachedText, String stageKey, float rate, int pitchCode);

    void ensureSharedClips();

    /**
     * The speak overloads add rate, then pitch code, then volume on top of the base text, queue
     * mode and id; queueMode takes QUEUE_FLUSH or QUEUE_ADD.
     */
    void speak(String text, int queueMode, String utteranceId, float rate, long leadingSilenceMs);

    void speak(String text, int queueMode, String utteranceId, float rate,
               long leadingSilenceMs, int pitchCode);

    void speak(String text, int queueMode, String utteranceId, float rate,
               long leadingSilenceMs, int pitchCode, float volume);

    void setListenMode(boolean on);
    boolean isListenMode();

    void setRate(float rate);
    void setVolume(float volume);

    void stop();
    void shutdown();
    String lastErrorText();

    /** 是否已回退到 vits 引擎。 */
    boolean engineFallbackToVits();

    /** 按 id 注册监听器。 */
    void addScopedListener(String utteranceId, UtteranceListener listener);

    /** 移除监听器。 */
    void removeScopedListener(UtteranceListener listener);
}
