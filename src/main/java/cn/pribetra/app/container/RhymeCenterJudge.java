/*
 * Decides whether the rhyme center has usable books by scanning a category list once and matching
 * trimmed category names against a set of book names. Each match is sorted into a counted hit or
 * an empty entry, and the result is packed into a Verdict. Any throwable raised during the scan
 * produces a failed Verdict instead of propagating to the caller.
 */
package cn.pribetra.app.container;

import cn.pribetra.app.entity.learn.KnowledgeCategory;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 「韵律中心」就绪度判定（纯函数，无副作用）。
 *
 * <p>口径：在 listType 为空或 "2" 的分类中，按名称精确命中韵律书；
 * contentCount 或 chapterCount 明确 <=0 的命中记为空条，其余命中计入 hits。</p>
 */
public final class RhymeCenterJudge {

    private RhymeCenterJudge() {}

    /**
     * 判定结果（不可变）。
     *
     * <ul>
     *   <li>ok：判定过程未出异常</li>
     *   <li>hasContent：至少命中一本有内容的韵律书</li>
     *   <li>hits：有内容的韵律书命中数</li>
     *   <li>emptyCells：命中但为空条的书名（contentCount<=0 || chapterCount<=0）</li>
     *   <li>detail：逐条命中列表，空条带「|空」标注；异常时为异常描述</li>
     * </ul>
     */
    public static final class Verdict {
        public final boolean ok;
        public final boolean hasContent;
        public final int hits;
        public final Set<String> emptyCells;
        public final String detail;

        /**
         * Null emptyCells or detail are replaced by an empty set and an empty string, so readers
         * of a Verdict never find null in those fields.
         */
        Verdict(boolean ok, boolean hasContent, int hits, Set<String> emptyCells, String detail) {
            this.ok = ok;
            this.hasContent = hasContent;
            this.hits = hits;
            this.emptyCells = emptyCells == null ? new LinkedHashSet<String>() : emptyCells;
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * @param categories 分类列表（可空）
     * @param bookNames  韵律书名集合（精确匹配，可空）
     * @return 判定结果，永不抛出
     */
    public static Verdict judge(List<KnowledgeCategory> categories, Set<String> bookNames) {
        // A null name set acts as empty, so no category matches and the result is ok true with
        // zero hits.
        Set<String> names = bookNames == null ? new LinkedHashSet<String>() : bookNames;
        Set<String> emptyCells = new LinkedHashSet<String>();
        StringBuilder detail = new StringBuilder();
        int hits = 0;
        try {
            if (categories != null) {
                for (KnowledgeCategory c : categories) {
                    if (c == null) continue;
                    String lt = c.getListType() == null ? "" : c.getListType().trim();
                    // Only a blank or "2" list type passes after trimming, so " 2 " is kept while
                    // "1" skips the category.
                    if (!lt.isEmpty() && !"2".equals(lt)) continue;
                    String name = c.getName() == null ? "" : c.getName().trim();
                    if (!name.isEmpty() && names.contains(name)) {
                        Integer cc = c.getContentCount();
                        Integer ch = c.getChapterCount();
                        // A null count never marks an entry empty. For example, contentCount null
                        // with chapterCount 5 is a hit, while contentCount 0 makes the entry empty
                        // whatever chapterCount is.
                        boolean empty = (cc != null && cc <= 0) || (ch != null && ch <= 0);
                        if (empty) {
                            emptyCells.add(name);
                            detail.append("[").append(name).append("|空]");
                        } else {
                            // A name matched in two categories is counted twice here and appears
                            // twice in detail, while emptyCells keeps it only once.
                            hits++;
                            detail.append("[").append(name).append("]");
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // The failure verdict keeps any empty names collected before the throw but reports
            // zero hits.
            return new Verdict(false, false, 0, emptyCells, "judge-exception:" + t);
        }
        return new Verdict(true, hits > 0, hits, emptyCells, detail.toString());
    }
}
