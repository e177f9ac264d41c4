/*
 * Holds one process-wide ordered list of [defQid, pid] pairs and a cursor into it, all behind
 * static synchronized methods so that calls see one consistent state. load replaces the list and
 * places the cursor, and next moves the cursor forward. current, peek and getNext read at or after
 * the cursor without moving it. An index of −1 means nothing is playing, and the readers then
 * return empty results.
 */
package app.explain;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放队列单例。
 */
public final class PlayQueue {

    // 每条记录 [defQid, pid] (pid 为空则退化为 defQid)
    private static final List<String[]> entries = new ArrayList<>();
    private static int index = -1;

    /** 刷新队列(顺序列表), start 为起始下标(越界则为 -1) */
    public static synchronized void load(List<String[]> queue, int start) {
        entries.clear();
        if (queue != null) {
            for (String[] e : queue) {
                // Entries without a non-empty defQid are dropped, so start indexes the filtered
                // list, not the input.
                if (e == null || e.length == 0 || e[0] == null || e[0].isEmpty()) continue;
                String pid = (e.length > 1 && e[1] != null && !e[1].isEmpty()) ? e[1] : e[0];
                entries.add(new String[]{e[0], pid});
            }
        }
        // An out-of-range start leaves the queue stopped; next cannot move it off −1, so only load
        // can start playback.
        index = (start < 0 || start >= entries.size()) ? -1 : start;
    }

    /** index 滚动 +1; 已到末尾或未开始则不动 */
    public static synchronized void next() {
        if (index >= 0 && index + 1 < entries.size()) index++;
    }

    /** 当前播放中的题目 defQid, 无则空串 */
    public static synchronized String current() {
        if (index < 0 || index >= entries.size()) return "";
        return entries.get(index)[0];
    }

    /** 当前下标之后 peek n 条 defQid */
    public static synchronized List<String> peek(int n) {
        ArrayList<String> out = new ArrayList<>();
        if (n <= 0 || index < 0) return out;
        for (int i = index + 1; i < entries.size() && out.size() < n; i++) {
            out.add(entries.get(i)[0]);
        }
        return out;
    }

    /** 下一条 [defQid,pid] 的副本, 无则 null */
    public static synchronized String[] getNext() {
        if (index < 0 || index + 1 >= entries.size()) return null;
        String[] e = entries.get(index + 1);
        return new String[]{e[0], e[1]};
    }
}
