/*
 * Keeps up to eight question lists in memory, keyed by "categoryId|chapterIds", and evicts the
 * least recently accessed list when a ninth arrives. Every method is synchronized on the class, so
 * reads that reorder the access-ordered map are serialised too.
 */
package cn.pribetra.app.uilts;

import cn.pribetra.app.entity.learn.ExamJsonBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按 key 缓存题目列表。
 *
 * <p>最多保留 8 组，使用 LinkedHashMap accessOrder 淘汰最久未访问的一组。
 */
public final class ExamCache {
    private static final Map<String, ArrayList<ExamJsonBean>> examCache = new LinkedHashMap<String, ArrayList<ExamJsonBean>>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ArrayList<ExamJsonBean>> eldest) {
            // Access order means a successful getExams also counts as a use. So the list removed
            // is the one least recently read or written, not the oldest inserted.
            return size() > 8;
        }
    };

    public static synchronized ArrayList<ExamJsonBean> getExams(String cacheKey) {
        return cacheKey == null ? null : examCache.get(cacheKey);
    }

    public static synchronized String buildCacheKey(String categoryId, String chapterIds) {
        // Null parts become empty strings. For example, (null, "3,4") gives "|3,4", and (null,
        // null) gives "|".
        return (categoryId == null ? "" : categoryId) + "|" + (chapterIds == null ? "" : chapterIds);
    }

    public static synchronized void putExams(String cacheKey, ArrayList<ExamJsonBean> exams) {
        // Empty lists are never stored, so their key keeps returning null. The list stored is the
        // caller's own instance.
        if (cacheKey == null || exams == null || exams.isEmpty()) return;
        examCache.put(cacheKey, exams);
    }
}
