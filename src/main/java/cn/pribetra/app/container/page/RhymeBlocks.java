/*
 * Supplies the single block view for rhyme_page: the module grid card. It accepts only region
 * module_grid with container type portal, and it reports bound only when its inner module grid
 * already holds child views.
 */
package cn.pribetra.app.container.page;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRenderParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 知韵页块视图。
 */
final class RhymeBlocks {

    private RhymeBlocks() {
    }

    static List<BlockView> views() {
        List<BlockView> list = new ArrayList<>();
        list.add(new ModuleGrid());
        return list;
    }

    private abstract static class RhymeBlock implements BlockView, BlockRenderers.PageAware {
        /**
         * Kept on the base so that ModuleGrid can check the page key inside accepts as well as in
         * supportsPage.
         */
        static final String PAGE = "rhyme_page";

        @Override
        public boolean supportsPage(String pageKey) {
            return PAGE.equals(pageKey);
        }

        static boolean sameType(PageRenderParser.Block block, String expect) {
            if (block == null) {
                return false;
            }
            // Trimmed and lower-cased, so " Portal" matches portal. A null type becomes empty and
            // matches no non-empty expectation.
            String t = block.containerType == null ? "" : block.containerType.trim().toLowerCase(Locale.ROOT);
            return expect.equals(t);
        }
    }

    private static final class ModuleGrid extends RhymeBlock {
        @Override public String regionCode() { return "module_grid"; }

        @Override
        public View sectionView(Context c, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.ll_rhyme_grid_card);
        }

        @Override
        public boolean accepts(String pageKey, PageRenderParser.Block block) {
            // The block must be non-null, because its regionCode is read before sameType's null
            // check is reached.
            return PAGE.equals(pageKey)
                    && regionCode().equals(block.regionCode)
                    && sameType(block, "portal");
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View section) {
            if (section == null) {
                return false;
            }
            // Visibility is never changed. The result depends only on whether the grid was already
            // filled, so an empty or missing grid reports false and leaves the card as it is.
            LinearLayout grid = section.findViewById(R.id.ll_rhyme_module_grid);
            return grid != null && grid.getChildCount() > 0;
        }
    }
}
