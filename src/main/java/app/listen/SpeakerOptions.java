/*
 * Lists the selectable speaker IDs with display labels matched by index, and checks whether an ID
 * is in that list.
 */
package app.listen;

/**
 * 听题可选 speaker_id 及其显示名。
 */
public final class SpeakerOptions {

    /** 可选 speaker_id，下标与 speakerLabels 对应。 */
    public static final int[] speakerIds = {
            31, 100, 183, 163
    };

    public static final String[] speakerLabels = {
            "学员 · 明亮清脆（用户实听选定）",
            "小石 · 男学员",
            "小卫 · 女学员",
            "阿川 · 助教"
    };

    public static boolean containsSpeaker(int speakerId) {
        // Linear scan of the four IDs; e.g. 100 returns true and 99 returns false.
        for (int id : speakerIds) {
            if (id == speakerId) {
                return true;
            }
        }
        return false;
    }
}
