/*
 * Decides whether paper rows, chapter nodes and top-level categories stay visible based on their
 * question counts. Anything whose count is missing, unparsable or not above zero is hidden.
 * keepType rolls child results up through typeHasContent and keepChapter, and uses the category's
 * own count only when it has no children or its child list is null.
 */
package cn.pribetra.app.container;

import cn.pribetra.app.entity.learn.ChapterExamBean;
import cn.pribetra.app.entity.learn.ChapterTreeBean;

import java.util.List;

/**
 * 零量可见性判定：题量 &lt;= 0 的行隐藏，不显示几道题。
 *
 * <ul>
 *   <li>{@code keepQty(int|String)}：空 / null / 非法数字都当 0，隐藏；</li>
 *   <li>{@link #keepType(String, List)}：一级分类下全空时整类一同隐藏。</li>
 * </ul>
 */
public final class ZeroQtyRows {

    /** 零量行隐藏开关。 */
    public static final boolean HIDE = true;

    private ZeroQtyRows() { }

    /** 试卷行：按 {@code questionNum} 判定。 */
    public static boolean keepPaper(ChapterExamBean raw) {
        // A null paper is hidden.
        return raw != null && keepQty(raw.getQuestionNum());
    }

    /** 试卷行：直接按题量判定。 */
    public static boolean keepPaper(int qty) {
        return keepQty(qty);
    }

    /** 题量 &gt; 0 才保留。 */
    public static boolean keepQty(int qty) {
        return qty > 0;
    }

    /** 字符串题量解析后判定：先按整数，失败再按小数。 */
    public static boolean keepQty(String raw) {
        if (raw == null) {
            return false;
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return false;
        }
        try {
            // Integer parsing comes first: "12" keeps, while "0" and "-3" hide. "2.5", or a number
            // too large for int, falls through to the double parse, so "2.5" keeps and "abc"
            // hides.
            return Integer.parseInt(s) > 0;
        } catch (NumberFormatException ignore) {
            // 非整数：按小数再解一次
            try {
                return Double.parseDouble(s) > 0.0;
            } catch (NumberFormatException ignore2) {
                return false;
            }
        }
    }

    /**
     * 一级分类判定：该类有任一二级节点 {@link #keepChapter} 为真才留住该类；
     * 子节点列表为空时按该类自身题量判定。
     *
     * @param typeQueNum 一级类自身题量
     * @param children   一级类下全部二级节点；为 {@code null} 时按 {@link #keepQty(String)}（typeQueNum）判定。
     */
    public static boolean keepType(String typeQueNum, List<ChapterTreeBean.Chapter> children) {
        if (children == null) {
            return keepQty(typeQueNum);
        }
        // A non-empty child list decides on its own: typeQueNum "30" with every child at "0" gives
        // false, while an empty list with "30" gives true.
        return typeHasContent(children) || (children.isEmpty() && keepQty(typeQueNum));
    }

    /**
     * 二级节点中是否有任一保留。
     */
    public static boolean typeHasContent(List<ChapterTreeBean.Chapter> children) {
        if (children == null || children.isEmpty()) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            // Returns at the first kept child without checking the rest.
            if (keepChapter(children.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 二级节点：按 {@code questionCount} 判定，null 节点隐藏。
     */
    public static boolean keepChapter(ChapterTreeBean.Chapter ch) {
        if (ch == null) {
            return false;
        }
        return keepQty(ch.getQuestionCount());
    }
}
