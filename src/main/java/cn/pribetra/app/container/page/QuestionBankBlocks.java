/*
 * Supplies the block views for the question_bank_home page. views() builds one fresh instance per
 * region, and a QbBlock accepts a parsed block only when its region code matches and its trimmed,
 * lower-cased container type equals expectType(). Each block finds its section either by its own
 * view id or through BlockAnchors.unitInBody inside qb_shell_body. Binding makes the section
 * visible, with two exceptions: the four redline regions return false and leave visibility alone,
 * and the scene title and scene grid hide themselves when sceneHasContent finds the grid empty.
 */
package cn.pribetra.app.container.page;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRenderParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 题库中心页块视图。
 * <p>
 * 红线 region（bind 直接返回 false，不改可见性）：
 * <ul>
 *   <li>type_tab（考试分类 Tab）</li>
 *   <li>chips（考试方向 chips）</li>
 *   <li>search_row（搜索框）</li>
 *   <li>vip_banner（VIP 横幅）</li>
 * </ul>
 */
final class QuestionBankBlocks {

    /**
     * Regions whose bind returns false without touching visibility. The LinkedHashSet keeps
     * insertion order, and the unmodifiable wrapper stops other classes in the package from
     * changing the set.
     */
    static final Set<String> REDLINE_REGIONS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "type_tab", "chips", "search_row", "vip_banner")));
    private static final String PAGE = "question_bank_home";

    private QuestionBankBlocks() {
    }

    /**
     * Used by regions whose section is reached through an anchor child rather than by its own id.
     * The lookup is scoped to the qb_shell_body container.
     */
    private static View parentOf(View body, int anchorId) {
        return BlockAnchors.unitInBody(body, R.id.qb_shell_body, anchorId);
    }

    /**
     * scene 网格是否有内容正在展示。
     * <ul>
     *   <li>host 或其根视图为空 → 视为有内容</li>
     *   <li>网格不存在 → 无内容</li>
     *   <li>容器隐藏标记为 TRUE → 无内容</li>
     *   <li>适配器为空或条数 ≤ 0 → 无内容</li>
     *   <li>非适配器视图不可见 → 无内容</li>
     * </ul>
     */
    private static boolean sceneHasContent(PageShell.Host host, View grid) {
        // A missing host or root leaves nothing to inspect, so the grid counts as having content
        // and callers fall through to the normal visible bind.
        if (host == null || host.root == null) {
            return true;
        }
        // PageShell hands the grid over detached from the root, so the section is used when given.
        if (grid == null) grid = host.root.findViewById(R.id.gv_scenes);
        if (grid == null) {
            return false;
        }
        // A Boolean.TRUE tag under the ll_qb_scene_section key marks the grid empty even when its
        // adapter has items. Any other tag value, including null, is ignored.
        Object hidden = grid.getTag(R.id.ll_qb_scene_section);
        if (Boolean.TRUE.equals(hidden)) {
            return false;
        }
        // For adapter views only the item count decides, whatever the current visibility, so a
        // grid set GONE earlier whose adapter now has 6 items reports content and can be shown
        // again. Other views fall back to their own visibility.
        if (grid instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) grid).getAdapter();
            return adapter != null && adapter.getCount() > 0;
        }
        return grid.getVisibility() == View.VISIBLE;
    }

    /**
     * Creates new instances on each call, so per-instance state such as SceneTitle's grid
     * reference is never shared between lists.
     */
    static List<BlockView> views() {
        List<BlockView> list = new ArrayList<>();
        list.add(new Header());
        list.add(new SearchRow());
        list.add(new Chips());
        list.add(new GoalCard());
        list.add(new Countdown());
        list.add(new PointAll());
        list.add(new TodayReview());
        list.add(new SceneTitle());
        list.add(new SceneGrid());
        list.add(new QbMine());
        list.add(new ChannelTitle());
        list.add(new Channels());
        list.add(new VipBanner());
        list.add(new TypeTab());
        list.add(new DailyGoal());
        list.add(new ExamTitle());
        list.add(new ExamList());
        return list;
    }

    private abstract static class QbBlock implements BlockView, BlockRenderers.PageAware {

        @Override
        public boolean supportsPage(String pageKey) {
            return PAGE.equals(pageKey);
        }

        @Override
        public boolean accepts(String pageKey, PageRenderParser.Block block) {
            // Example: region scene_grid with containerType " Portal " normalises to portal and
            // matches SceneGrid. A null containerType becomes the empty string, which none of the
            // expected types here equals, so the block is rejected.
            if (block != null && regionCode().equals(block.regionCode)) {
                String containerType = block.containerType;
                String type = containerType == null ? "" : containerType.trim().toLowerCase(Locale.ROOT);
                return expectType().equals(type);
            }
            return false;
        }

        /**
         * Default expected type. SceneGrid, VipBanner and ExamList override it with portal, banner
         * and list.
         */
        String expectType() {
            return "custom";
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View section) {
            // 红线区不在此处改可见性
            if (REDLINE_REGIONS.contains(regionCode())) {
                // The redline check runs before the null-section check, so these regions report
                // unbound even when their section exists.
                return false;
            }
            if (section == null) {
                return false;
            }
            // Forces VISIBLE, which undoes any earlier GONE on the same section.
            section.setVisibility(View.VISIBLE);
            return true;
        }
    }

    private static final class Header extends QbBlock {
        @Override public String regionCode() { return "header"; }
        /**
         * Found by its own id. A null body gives a null section, which the base bind turns into
         * false.
         */
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.sec_qb_header); }
        @Override public boolean bind(PageShell.Host host, PageRenderParser.Block block, View section) { return super.bind(host, block, section); }
    }

    private static final class SearchRow extends QbBlock {
        @Override public String regionCode() { return "search_row"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return parentOf(b, R.id.ll_search_box); }
    }

    private static final class Chips extends QbBlock {
        @Override public String regionCode() { return "chips"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.sv_chips); }
    }

    private static final class GoalCard extends QbBlock {
        @Override public String regionCode() { return "goal_card"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return parentOf(b, R.id.ring_qb_goal); }
    }

    private static final class Countdown extends QbBlock {
        @Override public String regionCode() { return "countdown"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.ll_countdown_banner); }
    }

    private static final class PointAll extends QbBlock {
        @Override public String regionCode() { return "point_all"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return parentOf(b, R.id.tv_point_all); }
    }

    private static final class TodayReview extends QbBlock {
        @Override public String regionCode() { return "today_review"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return parentOf(b, R.id.ll_today_review); }
    }

    private static final class SceneTitle extends QbBlock {
        @Override public String regionCode() { return "scene_title"; }
        /**
         * Weak, so this block does not keep a detached grid alive. It stays null until sectionView
         * has run, and then sceneHasContent searches host.root instead.
         */
        private java.lang.ref.WeakReference<View> grid;
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) {
            // Replaced on every sectionView call. sectionView must run before bind for this
            // captured grid to be the one that is checked.
            grid = new java.lang.ref.WeakReference<>(b == null ? null : b.findViewById(R.id.gv_scenes));
            return parentOf(b, R.id.tv_scene_title);
        }
        // 网格无内容时标题一并隐藏
        @Override public boolean bind(PageShell.Host host, PageRenderParser.Block block, View section) {
            // When the grid is empty the title is hidden and true is returned, so the block counts
            // as handled though nothing shows. A null section is tolerated on this path, unlike
            // the base bind, which returns false for it.
            if (!sceneHasContent(host, grid == null ? null : grid.get())) {
                if (section != null) {
                    section.setVisibility(View.GONE);
                }
                return true;
            }
            return super.bind(host, block, section);
        }
    }

    private static final class SceneGrid extends QbBlock {
        @Override public String regionCode() { return "scene_grid"; }
        @Override String expectType() { return "portal"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.gv_scenes); }
        /**
         * The section is the grid itself, so it goes straight to sceneHasContent. If it is null,
         * that helper looks the grid up under host.root.
         */
        @Override public boolean bind(PageShell.Host host, PageRenderParser.Block block, View section) {
            // 网格无内容时不占位（GONE），并记入 note
            if (!sceneHasContent(host, section)) {
                if (section != null) {
                    section.setVisibility(View.GONE);
                }
                // host is non-null here, because sceneHasContent returns true for a null host and
                // this branch then cannot run.
                host.note("题库中心无内容，宫格不占位(GONE)");
                return true;
            }
            return super.bind(host, block, section);
        }
    }

    private static final class QbMine extends QbBlock {
        @Override public String regionCode() { return "qb_mine"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.ll_qb_mine); }
    }

    private static final class ChannelTitle extends QbBlock {
        @Override public String regionCode() { return "channel_title"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.sec_qb_channel_title); }
    }

    private static final class Channels extends QbBlock {
        @Override public String regionCode() { return "channels"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return parentOf(b, R.id.ll_bank_knowledge_box); }
    }

    private static final class VipBanner extends QbBlock {
        @Override public String regionCode() { return "vip_banner"; }
        @Override String expectType() { return "banner"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.ll_vip_banner); }
    }

    private static final class TypeTab extends QbBlock {
        @Override public String regionCode() { return "type_tab"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.ll_bank_type_tab); }
    }

    private static final class DailyGoal extends QbBlock {
        @Override public String regionCode() { return "daily_goal"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.ll_daily_goal); }
    }

    private static final class ExamTitle extends QbBlock {
        @Override public String regionCode() { return "exam_title"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.tv_exam_list_title); }
    }

    private static final class ExamList extends QbBlock {
        @Override public String regionCode() { return "exam_list"; }
        @Override String expectType() { return "list"; }
        @Override public View sectionView(Context c, View b, PageRenderParser.Block block) { return b == null ? null : b.findViewById(R.id.rv_exams); }
    }
}
