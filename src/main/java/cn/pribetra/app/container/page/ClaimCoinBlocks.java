/*
 * Supplies four block views that claim blocks on three sub-pages, each matched by region code plus
 * a `custom` container type. The three claim-coin views share region `claim_coin` and differ only
 * in the page they support and the host view id they look up. Binding hands that host view to
 * `ClaimCoinModule.bind`. The `rhyme_mine` view only reveals its host view.
 */
package cn.pribetra.app.container.page;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ClaimCoinModule;
import cn.pribetra.app.container.PageRenderParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 领币组块：每个子页领币一格（{@code question_bank_home} / {@code rhyme_page} /
 * {@code video_page} 各一个），另有押韵页的 {@code rhyme_mine} 卡。
 */
final class ClaimCoinBlocks {

    /**
     * Static holder: only `views()` is used, so it cannot be instantiated.
     */
    private ClaimCoinBlocks() {}

    /**
     * Each call builds a fresh list of new instances in a fixed order: question bank, rhyme,
     * video, then rhyme record card.
     */
    static List<BlockView> views() {
        List<BlockView> out = new ArrayList<>();
        out.add(new QbClaim());
        out.add(new RhymeClaim());
        out.add(new VideoClaim());
        out.add(new RhymeMine());
        return out;
    }

    /**
     * Shared claim-coin logic; subclasses supply the region code, the host view lookup and the
     * supported page.
     */
    private abstract static class ClaimBase
            implements BlockView, BlockRenderers.PageAware {

        /**
         * `pageCode` is ignored here, so the three `claim_coin` views accept the same blocks and
         * only `supportsPage` tells them apart.
         */
        @Override
        public boolean accepts(String pageCode, PageRenderParser.Block block) {
            // A null block is rejected, and the region must equal the subclass code exactly, with
            // case counting.
            if (block == null || !regionCode().equals(block.regionCode)) return false;
            String ct = block.containerType;
            // The container type is trimmed and lowercased first, so " Custom " matches. A null
            // type becomes "" and never matches.
            return "custom".equals(ct == null ? "" : ct.trim().toLowerCase(Locale.ROOT));
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View view) {
            // Returns false without touching visibility when the host is not a `LinearLayout` or
            // has no context, so the module only ever receives a `LinearLayout`.
            if (!(view instanceof LinearLayout) || view.getContext() == null) return false;
            ClaimCoinModule.bind(view.getContext(), (LinearLayout) view);
            // The host is shown only after the module has bound into it.
            view.setVisibility(View.VISIBLE);
            return true;
        }
    }

    private static final class QbClaim extends ClaimBase {
        @Override
        public String regionCode() {
            return "claim_coin";
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.ll_claim_coin_qb);
        }

        @Override
        public boolean supportsPage(String pageCode) {
            return "question_bank_home".equals(pageCode);
        }
    }

    private static final class VideoClaim extends ClaimBase {
        @Override
        public String regionCode() {
            return "claim_coin";
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.ll_claim_coin_video);
        }

        @Override
        public boolean supportsPage(String pageCode) {
            return "video_page".equals(pageCode);
        }
    }

    private static final class RhymeClaim extends ClaimBase {
        @Override
        public String regionCode() {
            return "claim_coin";
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.ll_claim_coin_rhyme);
        }

        @Override
        public boolean supportsPage(String pageCode) {
            return "rhyme_page".equals(pageCode);
        }
    }

    /** 押韵页游戏记录卡：只负责显示宿主视图。 */
    private static final class RhymeMine extends ClaimBase {

        @Override
        public String regionCode() {
            return "rhyme_mine";
        }

        @Override
        public boolean supportsPage(String pageCode) {
            return "rhyme_page".equals(pageCode);
        }

        /**
         * Same rule as `ClaimBase.accepts`, with the region written as a literal that equals
         * `regionCode()`.
         */
        @Override
        public boolean accepts(String pageCode, PageRenderParser.Block block) {
            if (block == null || !"rhyme_mine".equals(block.regionCode)) return false;
            String ct = block.containerType;
            return "custom".equals(ct == null ? "" : ct.trim().toLowerCase(Locale.ROOT));
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.ll_rhyme_mine);
        }

        /**
         * Overrides the base bind, so `ClaimCoinModule` is never called for this card. Any
         * non-null view type is accepted and simply made visible.
         */
        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View view) {
            if (view == null) return false;
            view.setVisibility(View.VISIBLE);
            return true;
        }
    }
}
