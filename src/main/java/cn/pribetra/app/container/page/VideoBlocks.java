/*
 * Supplies the four block views for video_page, each accepting a block only when the page key is
 * video_page, the region code matches and the trimmed, lower-cased container type is one it
 * expects. Binding fills title and action text from the block's own title or from UiLabels copy,
 * and it leaves a TextView untouched when the text would be empty. The type grid also shows or
 * hides the page's type header and its own section, depending on whether the grid already has
 * children, and logs through host.note when the grid is empty.
 */
package cn.pribetra.app.container.page;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.UiLabels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 视频中心页块视图。
 */
final class VideoBlocks {

    private static final String PAGE = "video_page";

    private VideoBlocks() {
    }

    static List<BlockView> views() {
        List<BlockView> list = new ArrayList<>();
        list.add(new ContinueWatch());
        list.add(new VideoTypes());
        list.add(new VideoMine());
        list.add(new FreeZone());
        return list;
    }

    private abstract static class VideoBlock implements BlockView, BlockRenderers.PageAware {

        @Override
        public boolean supportsPage(String pageKey) {
            return PAGE.equals(pageKey);
        }

        static boolean sameType(PageRenderParser.Block block, String expect) {
            // A null container type is rejected outright. Only the block's side is trimmed and
            // lower-cased, so expect must be passed in lower case.
            if (block == null || block.containerType == null) {
                return false;
            }
            return expect.equals(block.containerType.trim().toLowerCase(Locale.ROOT));
        }

        static String titleOf(PageRenderParser.Block block, String fallback) {
            // Example: title "  Free " gives "Free", and a null or all-blank title gives the
            // fallback. The fallback is an argument, so callers compute it even when the block
            // title wins.
            if (block != null && block.title != null && !block.title.trim().isEmpty()) {
                return block.title.trim();
            }
            return fallback;
        }

        static void setText(View body, int id, String text) {
            TextView tv = body == null ? null : body.findViewById(id);
            // Null or empty text is skipped, so the layout's existing text stays. A missing body
            // or TextView is ignored silently.
            if (tv != null && text != null && !text.isEmpty()) {
                tv.setText(text);
            }
        }
    }

    private static final class ContinueWatch extends VideoBlock {
        @Override public String regionCode() { return "continue_watch"; }

        @Override
        public View sectionView(Context c, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.card_video_continue);
        }

        @Override
        public boolean accepts(String pageKey, PageRenderParser.Block block) {
            // Accepts either custom or generic. The block is read directly, so it must be
            // non-null.
            return PAGE.equals(pageKey)
                    && regionCode().equals(block.regionCode)
                    && (sameType(block, "custom") || sameType(block, "generic"));
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View section) {
            if (section == null) {
                return false;
            }
            // host must be non-null here, since its context and note are used without checks.
            Context c = host.context;
            // The block title takes precedence over the configured copy. The action label comes
            // only from copy, never from the block.
            setText(section, R.id.tv_video_continue_title,
                    titleOf(block, UiLabels.copy(c, PAGE, "continue_title", R.string.copy_video_continue_title)));
            setText(section, R.id.tv_video_continue_action,
                    UiLabels.copy(c, PAGE, "continue_cta", R.string.copy_video_continue_action));
            host.note("接着看卡按配置在位 region=" + block.regionCode);
            return true;
        }
    }

    private static final class VideoTypes extends VideoBlock {
        @Override public String regionCode() { return "video_types"; }

        @Override
        public View sectionView(Context c, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.card_video_types);
        }

        @Override
        public boolean accepts(String pageKey, PageRenderParser.Block block) {
            return PAGE.equals(pageKey)
                    && regionCode().equals(block.regionCode)
                    && sameType(block, "portal");
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View section) {
            if (section == null) {
                return false;
            }
            setText(section, R.id.tv_video_grid_title,
                    titleOf(block, UiLabels.copy(host.context, PAGE, "grid_title", R.string.copy_video_grid_title)));
            LinearLayout grid = section.findViewById(R.id.ll_video_grid);
            // Emptiness is judged by children already added to ll_video_grid; this bind adds none
            // itself.
            boolean has = grid != null && grid.getChildCount() > 0;
            View root = host.root;
            // The head view lives under host.root, outside this section, and follows the same
            // flag, so the header is hidden along with an empty grid.
            View typeHead = root == null ? null : root.findViewById(R.id.ll_video_center_head);
            if (typeHead != null) {
                typeHead.setVisibility(has ? View.VISIBLE : View.GONE);
            }
            if (!has) {
                section.setVisibility(View.GONE);
                host.note("类型宫格无内容，不占位 region=" + block.regionCode);
            } else {
                section.setVisibility(View.VISIBLE);
            }
            // Returns false when the grid is empty, even though the section was handled by hiding
            // it.
            return has;
        }
    }

    private static final class VideoMine extends VideoBlock {
        @Override public String regionCode() { return "video_mine"; }

        @Override
        public View sectionView(Context c, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.ll_video_mine);
        }

        @Override
        public boolean accepts(String pageKey, PageRenderParser.Block block) {
            return PAGE.equals(pageKey)
                    && regionCode().equals(block.regionCode)
                    && sameType(block, "custom");
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View section) {
            // Only checks that the section exists. Text and visibility are left as they are.
            return section != null;
        }
    }

    private static final class FreeZone extends VideoBlock {
        @Override public String regionCode() { return "free_zone"; }

        @Override
        public View sectionView(Context c, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.li_video_free);
        }

        @Override
        public boolean accepts(String pageKey, PageRenderParser.Block block) {
            return PAGE.equals(pageKey)
                    && regionCode().equals(block.regionCode)
                    && sameType(block, "list");
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View section) {
            if (section == null) {
                return false;
            }
            // Only the heading text is set here. The section's visibility is not changed.
            setText(section, R.id.tv_video_free,
                    titleOf(block, UiLabels.copy(host.context, PAGE, "free_title", R.string.copy_video_free)));
            return true;
        }
    }
}
