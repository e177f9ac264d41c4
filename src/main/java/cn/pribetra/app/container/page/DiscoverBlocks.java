/*
 * Provides six block views for `discover_page`. Each accepts a block by page, region and trimmed,
 * lowercased container type, then finds its host view inside the page body. Binding fills titles
 * from `UiLabels.copy` with string-resource fallbacks and either builds a grid or wires a click
 * that opens another screen. News and course lists take a `portal` type, rendered through the
 * shared `fillKeysGrid`, or a `list` type, rendered as a tappable entry. Emotion and levels are
 * checked against a feature switch each time they bind and are hidden when it is off.
 */
package cn.pribetra.app.container.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.LayoutPackaging;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.ToolCenter;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.VipTouch;
import cn.pribetra.app.container.switches.FeatureSwitch;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.system.activity.home.AllCourseActivity;
import cn.pribetra.app.system.activity.home.NewsListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 发现页积木集（6 种）：工具网格、新闻/课程列表（portal 为网格 | list 为入口）、
 * 会员推广卡、情绪引擎（开关 {@code discover.emotion_value}）、
 * 等级晋升（开关 {@code discover.levels}）。两个开关默认关闭。
 */
final class DiscoverBlocks {

    /**
     * Page code used for acceptance, switch decisions, label lookups and tile building throughout
     * this file.
     */
    private static final String PAGE = "discover_page";

    private DiscoverBlocks() {}

    /** 用区块的键值对铺标准工具格；返回值大于 0 表示已铺出格子。 */
    private static int fillKeysGrid(Context ctx, LinearLayout grid, PageRenderParser.Block block) {
        // Yields 0 on null inputs or an empty key map, which news and course treat as a failed
        // bind.
        if (ctx == null || grid == null || block == null || block.labelsKeyed.isEmpty()) return 0;
        // Turns the block map into `[key, label]` pairs in the map's iteration order, the shape
        // the grid cell factory reads.
        List<String[]> entries = new ArrayList<>();
        for (Map.Entry<String, String> e : block.labelsKeyed.entrySet()) {
            entries.add(new String[]{e.getKey(), e.getValue()});
        }
        // Columns come from the block and its packaging. The count from `fillStandard` is passed
        // straight back to callers.
        return BlockGrid.fillStandard(ctx, grid, entries,
                BlockGrid.columnsOf(block, LayoutPackaging.of(ctx, block.packaging)), 8,
                new BlockGrid.CellFactory() {
                    @Override
                    public View cell(Context c, int pos, String[] entry) {
                        // `entry[1]` is the visible label and `entry[0]` is the tool key, which
                        // also picks the tile icon.
                        String label = entry[1];
                        String key = entry[0];
                        return ToolCenter.buildTileRes(c, label, key, PAGE,
                                ToolCenter.designIcon(key), null);
                    }
                });
    }

    /**
     * Fresh instances on each call, in a fixed order.
     */
    static List<BlockView> views() {
        List<BlockView> out = new ArrayList<>();
        out.add(new ToolGrid());
        out.add(new NewsList());
        out.add(new CourseList());
        out.add(new VipSelling());
        out.add(new EmotionValue());
        out.add(new Levels());
        return out;
    }

    /**
     * Common base limiting every discover block to `discover_page` and sharing the switch, type
     * and text helpers.
     */
    private abstract static class DiscoverBlock
            implements BlockView, BlockRenderers.PageAware {

        @Override
        public boolean supportsPage(String pageCode) {
            return "discover_page".equals(pageCode);
        }

        /** 开关判定；出错时按关闭处理。 */
        static boolean regionOn(Context ctx, String region, String switchKey) {
            // Evaluates the switch from the raw render config for this page and region, seeded by
            // the device, and reads its `on` flag. Any throwable, including one from loading the
            // config, counts as off, so gated blocks fall back to hidden.
            try {
                return FeatureSwitch.decide(
                        RenderConfigProvider.rawConfigJson(ctx), switchKey,
                        PAGE, region, null, null, PageShell.deviceSeed(ctx), false).on;
            } catch (Throwable e) {
                return false;
            }
        }

        /**
         * Null blocks never match. The type is trimmed and lowercased and a null type becomes "",
         * so `expected` must be lowercase; for example " PORTAL" matches "portal".
         */
        static boolean sameType(PageRenderParser.Block b, String expected) {
            if (b == null) return false;
            String ct = b.containerType == null ? "" : b.containerType.trim()
                    .toLowerCase(Locale.ROOT);
            return expected.equals(ct);
        }

        /**
         * Leaves the layout's existing text in place when the view is missing or the text is null
         * or empty.
         */
        static void setText(View body, int viewId, String text) {
            TextView tv = body.findViewById(viewId);
            if (tv != null && text != null && !text.isEmpty()) tv.setText(text);
        }
    }

    /** 工具网格：ToolCenter 工具卡区，外加模块标题与注释。 */
    private static final class ToolGrid extends DiscoverBlock {
        @Override
        public String regionCode() {
            return "tool_grid";
        }

        /**
         * Unlike the claim-coin views, discover blocks also check `pageCode` here.
         */
        @Override
        public boolean accepts(String pageCode, PageRenderParser.Block block) {
            return PAGE.equals(pageCode) && "tool_grid".equals(block.regionCode)
                    && sameType(block, "portal");
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.sec_discover_tool_grid);
        }

        /**
         * The grid is filled only if `ll_discover_tools` exists. The module head and note are
         * rendered only when the section is a `LinearLayout` and the context is an `Activity`.
         */
        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View view) {
            Context ctx = host.context;
            LinearLayout grid = view.findViewById(R.id.ll_discover_tools);
            if (grid != null) ToolCenter.buildGrid(ctx, grid, PAGE, block);
            if (view instanceof LinearLayout && ctx instanceof Activity) {
                LinearLayout ll = (LinearLayout) view;
                ModuleHead.renderHead((Activity) ctx, ll, block, 0);
                ModuleHead.renderNote((Activity) ctx, ll, block);
            }
            // Success depends only on the grid being present, not on whether the head or note
            // rendered.
            return grid != null;
        }
    }

    /** 新闻列表：portal = 分发网格 | list = 入口跳新闻列表。 */
    private static final class NewsList extends DiscoverBlock {
        @Override
        public String regionCode() {
            return "news_list";
        }

        @Override
        public boolean accepts(String pageCode, PageRenderParser.Block block) {
            return PAGE.equals(pageCode) && "news_list".equals(block.regionCode)
                    && (sameType(block, "portal") || sameType(block, "list"));
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.li_discover_news);
        }

        /**
         * The title is set before branching, so both the `portal` and `list` variants show it.
         */
        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View view) {
            Context ctx = host.context;
            setText(view, R.id.tv_discover_news, UiLabels.copy(ctx, PAGE,
                    "discover_news_title", R.string.copy_discover_news));
            // In the `portal` variant, success requires the grid view and at least one filled
            // cell. The subtitle and click handler are skipped in that case.
            if (sameType(block, "portal")) {
                LinearLayout grid = view.findViewById(R.id.ll_discover_news_grid);
                return grid != null
                        && DiscoverBlocks.fillKeysGrid(ctx, grid, block) > 0;
            }
            setText(view, R.id.tv_discover_news_sub, UiLabels.copy(ctx, PAGE,
                    "news_sub", R.string.copy_discover_news_sub));
            // In the `list` variant, the whole section opens the news list. Launch failures are
            // logged rather than thrown, so a tap cannot crash the page.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ctx.startActivity(
                                new Intent(ctx, NewsListActivity.class));
                    } catch (Throwable e) {
                        Log.w("DiscoverBlocks", "open news failed: " + e);
                    }
                }
            });
            // The `list` variant always reports success once the listener is set.
            return true;
        }
    }

    /** 课程列表：portal = 分发网格 | list = 入口跳 AllCourseActivity。 */
    private static final class CourseList extends DiscoverBlock {
        @Override
        public String regionCode() {
            return "course_list";
        }

        @Override
        public boolean accepts(String pageCode, PageRenderParser.Block block) {
            return PAGE.equals(pageCode) && "course_list".equals(block.regionCode)
                    && (sameType(block, "portal") || sameType(block, "list"));
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.li_discover_course);
        }

        /**
         * Same structure as the news list: the title is always set, then either a key grid or a
         * tappable entry.
         */
        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View view) {
            Context ctx = host.context;
            setText(view, R.id.tv_discover_course, UiLabels.copy(ctx, PAGE,
                    "course_title", R.string.copy_discover_course));
            if (sameType(block, "portal")) {
                LinearLayout grid = view.findViewById(R.id.ll_discover_course_grid);
                return grid != null
                        && DiscoverBlocks.fillKeysGrid(ctx, grid, block) > 0;
            }
            setText(view, R.id.tv_discover_course_sub, UiLabels.copy(ctx, PAGE,
                    "course_sub", R.string.copy_discover_course_sub));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The course screen's title comes straight from the string resource, not
                        // from the `UiLabels` override used for the section title.
                        AllCourseActivity.start(ctx, "", "",
                                ctx.getString(R.string.copy_discover_course));
                    } catch (Throwable e) {
                        Log.w("DiscoverBlocks", "open course failed: " + e);
                    }
                }
            });
            return true;
        }
    }

    /** 会员推广卡：member 类型，整卡与按钮都跳会员中心。 */
    private static final class VipSelling extends DiscoverBlock {
        @Override
        public String regionCode() {
            return "vip_selling";
        }

        @Override
        public boolean accepts(String pageCode, PageRenderParser.Block block) {
            return PAGE.equals(pageCode)
                    && "vip_selling".equals(block.regionCode)
                    && sameType(block, "member");
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.card_discover_vip);
        }

        /**
         * The three texts fall back to their string resources when no configured copy is found.
         */
        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View view) {
            Context ctx = host.context;
            setText(view, R.id.tv_discover_vip_title, UiLabels.copy(ctx, PAGE,
                    "vip_title", R.string.copy_discover_vip_title));
            setText(view, R.id.tv_discover_vip_sub, UiLabels.copy(ctx, PAGE,
                    "vip_sub", R.string.copy_discover_vip_sub));
            setText(view, R.id.tv_discover_vip_cta, UiLabels.copy(ctx, PAGE,
                    "vip_cta", R.string.copy_discover_vip_cta));
            // A single listener is shared, so tapping the card or its call-to-action opens the VIP
            // center with the same source tag.
            View.OnClickListener go = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VipTouch.goVipCenter(ctx, "discover_card");
                }
            };
            view.setOnClickListener(go);
            View cta = view.findViewById(R.id.tv_discover_vip_cta);
            // The call-to-action gets its own listener so a tap on it goes to the same place even
            // if it handles its own touches. A missing call-to-action view is skipped.
            if (cta != null) cta.setOnClickListener(go);
            return true;
        }
    }

    /**
     * 情绪引擎：类型 portal + 开关 {@code discover.emotion_value}；关闭时隐藏，
     * 开启时点击打开对应的分层页。
     */
    private static final class EmotionValue extends DiscoverBlock {
        @Override
        public String regionCode() {
            return "emotion_value";
        }

        @Override
        public boolean accepts(String pageCode, PageRenderParser.Block block) {
            return PAGE.equals(pageCode) && "emotion_value".equals(block.regionCode)
                    && sameType(block, "portal");
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.li_discover_emotion);
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View view) {
            Context ctx = host.context;
            // When the switch is off, the section is hidden and the bind reports failure.
            if (!regionOn(ctx, regionCode(), "discover.emotion_value")) {
                view.setVisibility(View.GONE);
                return false;
            }
            // Visibility is set in both branches, so the outcome does not depend on the view's
            // previous state.
            view.setVisibility(View.VISIBLE);
            setText(view, R.id.tv_discover_emotion, UiLabels.copy(ctx, PAGE,
                    "discover_emotion_title", R.string.copy_discover_soon));
            setText(view, R.id.tv_discover_emotion_sub, UiLabels.copy(ctx, PAGE,
                    "discover_emotion_sub", R.string.copy_discover_soon_sub));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens a fixed layer-page key. Failures are logged instead of propagated.
                        LayerPageActivity.start(ctx, "layer_page.task.T6");
                    } catch (Throwable e) {
                        Log.w("DiscoverBlocks", "open emotion failed: " + e);
                    }
                }
            });
            return true;
        }
    }

    /**
     * 等级晋升：类型 portal + 开关 {@code discover.levels}；关闭或没有条目时隐藏，
     * 否则按区块键值对铺出可点击的条目网格。
     */
    private static final class Levels extends DiscoverBlock {
        @Override
        public String regionCode() {
            return "levels";
        }

        @Override
        public boolean accepts(String pageCode, PageRenderParser.Block block) {
            return PAGE.equals(pageCode) && "levels".equals(block.regionCode)
                    && sameType(block, "portal");
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            return body == null ? null : body.findViewById(R.id.card_discover_levels);
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View view) {
            Context ctx = host.context;
            // When the switch is off, the section is hidden and the bind reports failure, before
            // any text or grid work.
            if (!regionOn(ctx, regionCode(), "discover.levels")) {
                view.setVisibility(View.GONE);
                return false;
            }
            // The texts are set before the grid check, so a missing grid returns false with the
            // texts applied and visibility unchanged.
            setText(view, R.id.tv_discover_levels_title, UiLabels.copy(ctx, PAGE,
                    "levels_title", R.string.copy_discover_soon));
            setText(view, R.id.tv_discover_levels_sub, UiLabels.copy(ctx, PAGE,
                    "levels_sub", R.string.copy_discover_soon_sub));
            LinearLayout grid = view.findViewById(R.id.ll_discover_levels);
            if (grid == null) return false;
            // Blank or null labels are dropped and a null map is tolerated. For example, {a:"One",
            // b:" "} yields one entry.
            List<String[]> entries = new ArrayList<>();
            if (block.labelsKeyed != null) {
                for (java.util.Map.Entry<String, String> e : block.labelsKeyed.entrySet()) {
                    if (e.getValue() == null || e.getValue().trim().isEmpty()) continue;
                    entries.add(new String[]{e.getKey(), e.getValue()});
                }
            }
            // With nothing to show, the card is hidden rather than left as an empty frame.
            if (entries.isEmpty()) {
                view.setVisibility(View.GONE);
                return false;
            }
            view.setVisibility(View.VISIBLE);
            // Unlike `fillStandard`, this call also passes the container type, the block's
            // collapse opt-in and a configurable "more" label.
            BlockGrid.fill(ctx, grid, entries,
                    BlockGrid.columnsOf(block, LayoutPackaging.of(ctx, block.packaging)),
                    block.containerType, BlockGrid.collapseOptIn(block),
                    UiLabels.copy(ctx, PAGE, "more_entry",
                            R.string.copy_more_entry),
                    new BlockGrid.CellFactory() {
                        @Override
                        public View cell(Context ctx, int pos, String[] entry) {
                            android.widget.TextView tv =
                                    new android.widget.TextView(ctx);
                            tv.setGravity(android.view.Gravity.CENTER);
                            tv.setText(entry[1]);
                            tv.setTextColor(ctx.getResources()
                                    .getColor(R.color.color_text_sub));
                            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                                    ctx.getResources()
                                            .getDimension(R.dimen.ts_aux));
                            // Each cell captures its own key. On tap, the tool opens with the
                            // tapped view's context.
                            final String itemKey = entry[0];
                            tv.setClickable(true);
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ToolCenter.open(v.getContext(), PAGE, itemKey);
                                }
                            });
                            return tv;
                        }
                    });
            return true;
        }
    }
}
