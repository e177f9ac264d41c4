/*
 * Gathers the scene-code string constants into one holder that has no behaviour and cannot be
 * instantiated. The scene-code lookups in the other files match exactly and case-sensitively
 * (HashMap get, JSON key lookup, HashSet dedup), so a constant's text must match the configuration
 * character for character.
 */
package cn.pribetra.app.container;

/**
 * 场景编码常量。
 */
public final class SceneCodes {

    /**
     * Private so that the class serves only as a namespace for the constants.
     */
    private SceneCodes() {
    }

    public static final String SEQUENCE = "sequence";
    public static final String RANDOM = "random";
    public static final String SMART = "smart";

    public static final String CHAPTER = "chapter";
    public static final String WRONG = "wrong";
    public static final String COLLECT = "collect";
    public static final String COURSE = "course";
    public static final String AUDIO_SOLVE = "audio_solve";

    public static final String ZHEN = "zhen";

    public static final String DAILY = "daily";

    public static final String DATA = "data";
    public static final String VIP = "vip";
    public static final String BANNER = "banner";

    public static final String MSG = "msg";
    public static final String FREE = "free";
    public static final String CONTENT_TYPE = "content_type";
    public static final String RELATE = "relate";
    public static final String ASSET = "asset";
    public static final String AUDIO_TYPE = "audio_type";
    public static final String VIDEO_TYPE = "video_type";
    public static final String COIN = "coin";
    public static final String MEMBER = "member";

    public static final String TASK = "task";
    public static final String PROFILE = "profile";
    public static final String SECOND_TYPE = "second_type";
    public static final String BIZ = "biz";
    public static final String FEED = "feed";
    public static final String VIDEO_LIST = "video_list";
    public static final String UCAI = "ucai";
    public static final String RECITE = "recite";
    public static final String VIDEO_CHAPTER = "video_chapter";

    /**
     * Unlike the other constants, these two carry a KIND_ prefix in their names, but their values
     * do not.
     */
    public static final String KIND_KNOWLEDGE = "knowledge";
    public static final String KIND_EXAM = "exam";

    public static final String MOCK = "mock";
    public static final String SPECIAL = "special";
}
