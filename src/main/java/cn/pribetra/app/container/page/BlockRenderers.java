/*
 * Keeps one static table of every page's BlockView units, built once at class load in a fixed
 * order. bindable returns the first unit that both applies to the page and accepts the block, and
 * forPage lists all units that apply to a page. A unit that does not implement PageAware applies
 * to every page.
 */
package cn.pribetra.app.container.page;

import cn.pribetra.app.container.PageRenderParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 壳内渲染单元总表：聚合各页面的 BlockView 登记表，只登记、不执行渲染。
 */
public final class BlockRenderers {

    /** 渲染单元声明自己适用于哪些页面。 */
    public interface PageAware {
        boolean supportsPage(String pageCode);
    }

    /** 全部渲染单元，按登记顺序匹配。 */
    private static final List<BlockView> ALL = new ArrayList<>();

    static {
        // The order decides which unit matches: if units from two groups both accept the same
        // block, the unit from the earlier group wins.
        ALL.addAll(DiscoverBlocks.views());
        ALL.addAll(VideoBlocks.views());
        ALL.addAll(RhymeBlocks.views());
        ALL.addAll(QuestionBankBlocks.views());
        ALL.addAll(MineBlocks.views());
        ALL.addAll(VipBlocks.views());
        ALL.addAll(AiCardBlocks.views());
        ALL.addAll(ReportBlocks.views());
        ALL.addAll(ClaimCoinBlocks.views());
    }

    private BlockRenderers() {}

    /** 登记的渲染单元数。 */
    public static int size() {
        return ALL.size();
    }

    /**
     * 本页首个 accepts 命中该块的渲染单元；无命中返回 null。
     */
    public static BlockView bindable(String pageCode, PageRenderParser.Block b) {
        if (pageCode == null || b == null) return null;
        for (BlockView v : ALL) {
            // An exception from one unit is swallowed, and the search moves on to the next unit.
            try {
                if (v instanceof PageAware && !((PageAware) v).supportsPage(pageCode)) {
                    continue;
                }
                if (v.accepts(pageCode, b)) {
                    return v;
                }
            } catch (Throwable ignored) {
                // 单个块出错时继续查找其余块
            }
        }
        return null;
    }

    /** 适用于本页的全部渲染单元。 */
    public static List<BlockView> forPage(String pageCode) {
        List<BlockView> out = new ArrayList<>();
        if (pageCode == null) return out;
        for (BlockView v : ALL) {
            // Unlike in bindable, an exception from supportsPage is not caught here.
            if (v instanceof PageAware && !((PageAware) v).supportsPage(pageCode)) continue;
            out.add(v);
        }
        return out;
    }
}
