/*
 * Appends "[tag] msg" strings to one shared queue, locking on the queue for each append.
 */
package app.layer;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 有界的诊断日志缓冲：最多保留 32 条，满时丢弃最旧的一条。
 */
public final class DebugLog {
    private static final Deque<String> entries = new ArrayDeque<>(32);
    public static void log(String tag, String msg) {
        synchronized (entries) {
            // The head holds the oldest entry, so each append past 32 drops it first.
            if (entries.size() >= 32) entries.poll();
            entries.add("[" + tag + "] " + msg);
        }
    }
}
