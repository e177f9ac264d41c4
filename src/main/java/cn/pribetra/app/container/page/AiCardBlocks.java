/*
 * Registers the nine render blocks of ai_card_page as BlockView units and finds each one's view
 * inside the page body. Every unit extends AiBlock, which claims a block only on this page, only
 * for its own region code, and only when the block's trimmed, lower-cased container type equals
 * the expected type. sectionView maps the region code through anchorOf to a view id, and
 * BlockAnchors then finds the direct child of R.id.ai_shell_body that holds that view. bind only
 * makes the view visible, and returns false when no view was found.
 */
package cn.pribetra.app.container.page;

import android.content.Context;
import android.view.View;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRenderParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 壳内渲染单元集合：把 ai_card_page 的 9 个渲染块登记为组件。
 *
 * <p>每个 BlockView.bind 只取回页面主体内的区块 View 并设为可见。</p>
 */
final class AiCardBlocks {

    /** 登记到的页面码。 */
    private static final String PAGE = "ai_card_page";

    private AiCardBlocks() {}

    /**
     * 区块码 → View id 锚点映射；未登记的码返回 null。
     */
    private static Integer anchorOf(String regionCode) {
        // Each case must match a subclass's regionCode(). A code missing here makes sectionView
        // return null, so bind returns false for that block. A null code would throw, but the
        // callers pass the subclasses' constant codes.
        switch (regionCode) {
            case "ai_hint": return R.id.tv_ai_hint;
            case "card_limit": return R.id.tv_card_limit;
            case "source_input": return R.id.et_card_source;
            case "source_err": return R.id.tv_source_err;
            case "from_file": return R.id.btn_from_file;
            case "gen_cards": return R.id.btn_gen_cards;
            case "card_count": return R.id.tv_card_count;
            case "card_list": return R.id.ll_cards;
            case "save_btn": return R.id.btn_save_cards;
            default: return null;
        }
    }

    /** 按区块码找区块内 View —— 锚点必须在页面主体内，拿不到返回 null。 */
    private static View unitOf(View content, String regionCode) {
        Integer anchor = anchorOf(regionCode);
        // The returned view is the body's direct child that contains the anchor, which is not
        // always the anchor itself. For example, if tv_ai_hint sits inside a card under the body,
        // the card is returned.
        return anchor == null ? null : BlockAnchors.unitInBody(content, R.id.ai_shell_body, anchor);
    }

    /** 块登记表：9 个区块。 */
    static List<BlockView> views() {
        // This order becomes the order in the BlockRenderers table. The region codes are all
        // distinct, so no two of these units accept the same block.
        List<BlockView> defs = new ArrayList<>();
        defs.add(new Hint());
        defs.add(new LimitTip());
        defs.add(new SourceInput());
        defs.add(new SourceErr());
        defs.add(new FromFile());
        defs.add(new GenCards());
        defs.add(new CardCount());
        defs.add(new CardList());
        defs.add(new SaveBtn());
        return defs;
    }

    /** 公共基类。accepts 只认登记页的本区块；bind 在区块视图缺位时返回 false。 */
    private abstract static class AiBlock implements BlockView, BlockRenderers.PageAware {

        /** 期望的容器类型，默认 custom。 */
        String expectType() { return "custom"; }

        @Override
        public boolean supportsPage(String pageCode) {
            return PAGE.equals(pageCode);
        }

        @Override
        public boolean accepts(String pageCode, PageRenderParser.Block b) {
            if (b == null || !regionCode().equals(b.regionCode)) return false;
            // A null type becomes the empty string, which matches neither expected type, so the
            // block is rejected. A type of " Custom " becomes "custom" and is accepted.
            String ct = b.containerType == null ? "" : b.containerType.trim().toLowerCase(Locale.ROOT);
            return expectType().equals(ct);
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block b) {
            // The result depends only on this unit's region code; ctx and b are not read.
            return unitOf(body, regionCode());
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block b, View unit) {
            if (unit == null) return false;  // 区块视图缺位 → 上游兜底
            // 盒内无绑定项，只保证可见
            unit.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /** ai_hint AI 制卡说明文案区块。 */
    private static final class Hint extends AiBlock {
        @Override public String regionCode() { return "ai_hint"; }
    }

    /** card_limit 卡片数量提示区块。 */
    private static final class LimitTip extends AiBlock {
        @Override public String regionCode() { return "card_limit"; }
    }

    /** source_input 摘要录入框区块。 */
    private static final class SourceInput extends AiBlock {
        @Override public String regionCode() { return "source_input"; }
    }

    /** source_err 摘要错误提示区块。 */
    private static final class SourceErr extends AiBlock {
        @Override public String regionCode() { return "source_err"; }
    }

    /** from_file 从文件生成按钮区块。 */
    private static final class FromFile extends AiBlock {
        @Override public String regionCode() { return "from_file"; }
    }

    /** gen_cards 生成卡片按钮区块。 */
    private static final class GenCards extends AiBlock {
        @Override public String regionCode() { return "gen_cards"; }
    }

    /** card_count 卡片数量统计区块。 */
    private static final class CardCount extends AiBlock {
        @Override public String regionCode() { return "card_count"; }
    }

    /** card_list 卡片列表区块（容器类型为 ai-card）。 */
    private static final class CardList extends AiBlock {
        @Override public String regionCode() { return "card_list"; }
        /**
         * Only this unit expects "ai-card", so a card_list block typed "custom" is claimed by no
         * unit in this file.
         */
        @Override String expectType() { return "ai-card"; }
    }

    /** save_btn 保存卡片按钮区块。 */
    private static final class SaveBtn extends AiBlock {
        @Override public String regionCode() { return "save_btn"; }
    }
}
