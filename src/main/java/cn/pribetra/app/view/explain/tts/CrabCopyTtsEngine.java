/*
 * Reports a voice-clone engine that is never present: every query answers false, zero, -1 or an
 * empty string. The only state is the lazily built singleton and the shared last error, which only
 * downloadPack sets. downloadPack runs its callback synchronously, before it returns, with the
 * error already recorded, so a finished handler can read getLastError straight away. The Context
 * given to getInstance is not kept.
 */
package cn.pribetra.app.view.explain.tts;

import android.content.Context;

/**
 * Stand-in for the voice-clone speech engine and its downloadable voice pack, which can't be had
 * here: no pack is installed or can be downloaded, so the listening screens stay on the phone's
 * system voice.
 */
public final class CrabCopyTtsEngine {
    /**
     * Volatile, paired with the double check in getInstance, so a thread that sees it non-null
     * also sees a fully built object.
     */
    private static volatile CrabCopyTtsEngine instance;
    /**
     * Static, so one value is shared by every caller; it starts empty.
     */
    private static volatile String lastError = "";

    private CrabCopyTtsEngine() {
    }

    public static CrabCopyTtsEngine getInstance(Context context) {
        if (instance == null) {
            synchronized (CrabCopyTtsEngine.class) {
                if (instance == null) instance = new CrabCopyTtsEngine();
            }
        }
        return instance;
    }

    public static void prepare() {
    }

    public static String getLastError() {
        return lastError;
    }

    public static int getDownloadProgress() {
        return 0;
    }

    public static boolean isDownloading() {
        return false;
    }

    public static String getSpeakerId() {
        return "";
    }

    public static String getSpeakerName(String speakerId) {
        // Null becomes an empty string; any other id is returned unchanged as its own name.
        return speakerId == null ? "" : speakerId;
    }

    public static String getModelName(String engineId) {
        return engineId == null ? "" : engineId;
    }

    /** No pack can be fetched here: the attempt fails at once and the caller is told it finished. */
    public void downloadPack(Runnable finished) {
        // Set before the callback runs so that the finished handler already sees the reason.
        lastError = "voice pack not available";
        if (finished != null) finished.run();
    }

    public boolean isPackReady() {
        return false;
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean isClonePackInstalled() {
        return false;
    }

    /** -1: the engine could not be verified. */
    public int getVerifyState() {
        return -1;
    }

    /** No voice-clone engine is built on this device. */
    public boolean isEngineBuilt() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    public String getModelId() {
        return "";
    }

    public String getReferenceSpeaker() {
        return "";
    }
}
