/*
 * Describes one playback job as an ordered list of main segments plus a separate tail list, with
 * position fields for a player to use. It estimates duration from the main segments' text length
 * and lists the segments that still lack a pre-synthesized file, so a caller can synthesize those
 * before playback.
 */
package cn.pribetra.app.view.explain.tts;

import java.util.ArrayList;
import java.util.List;

/** 一次播放任务：分段列表及播放位置。 */
public class SpeechPlan {

    public static class Segment {
        public final String text;
        public final int index;
        public final float speed;
        /** 段落附加时长（毫秒），计入总时长。 */
        public final long delayMillis;
        public final String voice;
        public final String language;
        public final String speaker;
        /** 预合成文件名；为空表示尚未预合成。 */
        public final String cacheKey;
        public final boolean silent;
        /** 播放倍速，非正数时取 1。 */
        public final float rate;

        /**
         * The shorter constructors default cacheKey to null, silent to false and rate to 1.
         */
        Segment(String text, int index, float speed, long delayMillis, String voice, String language, String speaker) {
            this(text, index, speed, delayMillis, voice, language, speaker, null, false, 1f);
        }

        Segment(String text, int index, float speed, long delayMillis, String voice, String language, String speaker, String cacheKey, boolean silent) {
            this(text, index, speed, delayMillis, voice, language, speaker, cacheKey, silent, 1f);
        }

        Segment(String text, int index, float speed, long delayMillis, String voice, String language, String speaker, String cacheKey, boolean silent, float rate) {
            this.text = text;
            this.index = index;
            this.speed = speed;
            this.delayMillis = delayMillis;
            this.voice = voice;
            this.language = language;
            this.speaker = speaker;
            this.cacheKey = cacheKey;
            this.silent = silent;
            this.rate = rate <= 0 ? 1f : rate;
        }
    }

    public final List<Segment> mainSegments = new ArrayList<>();
    public final List<Segment> tailSegments = new ArrayList<>();
    public long pauseMillis;
    public boolean ended;
    /**
     * These position fields all start at -1; no method of this class updates them.
     */
    public int index = -1;
    public int startIndex = -1;
    public int endIndex = -1;
    public int repeatCount = -1;

    /**
     * Only main segments are added here; tail segments go straight into tailSegments.
     */
    public void add(Segment seg) {
        mainSegments.add(seg);
    }

    /**
     * Counts 240 ms per character plus each segment's delay, then adds pauseMillis once; tail
     * segments are left out. Example: 10 characters with 500 ms delay give 2900 ms.
     */
    public long getDurationMillis() {
        long total = 0;
        for (Segment segment : mainSegments) {
            String text = segment.text;
            total += (long) ((text == null ? 0 : text.length()) * 240.0) + segment.delayMillis;
        }
        return total + pauseMillis;
    }

    /** cacheKey 为空（未预合成）的段，主段在前、尾段在后。 */
    public List<Segment> getPendingSegments() {
        // Sized for the worst case where every segment is pending.
        List<Segment> out = new ArrayList<>(mainSegments.size() + tailSegments.size());
        for (Segment s : mainSegments) {
            if (s.cacheKey == null) {
                out.add(s);
            }
        }
        for (Segment s : tailSegments) {
            if (s.cacheKey == null) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Counts main segments only.
     */
    public int size() {
        return mainSegments.size();
    }
}
