/*
 * Works out where a question's listening audio comes from: a non-blank backend path means cloud
 * playback, and anything else means local synthesis.
 */
package app.listen;

/**
 * 听题音频来源（互斥）：CLOUD=后端音频（有 path），LOCAL=本地合成（无 path）。
 */
public enum AudioSource {
    CLOUD("云端音频", "cloud"),
    LOCAL("本地合成", "local");

    private final String label;
    private final String key;

    AudioSource(String label, String key) {
        this.label = label;
        this.key = key;
    }

    /** 有后端 path → CLOUD，否则 → LOCAL。 */
    public static AudioSource fromAudioPath(String audioPath) {
        // Whitespace counts as absent, so "  " maps to LOCAL just like null.
        return (audioPath == null || audioPath.trim().isEmpty()) ? LOCAL : CLOUD;
    }

    public boolean isCloud() {
        return this == CLOUD;
    }

    public String key() {
        return key;
    }

    public String label() {
        return label;
    }
}
