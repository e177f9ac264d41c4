/*
 * Provides seven block views, one for each region of `mine_page`, all sharing one base. A block is
 * accepted when its region matches and its trimmed, lowercased container type equals the expected
 * type: `custom` by default, `banner` for the VIP card, `list` for merged features. The host view
 * is found by mapping the region to a view id and resolving it within `mine_shell_body` through
 * `BlockAnchors`. Binding only makes that view visible.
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
 * 我的页积木集：7 个积木，各自认领 {@code mine_page} 上的一个区域，
 * 按容器类型（默认 custom，会员卡 banner，合并功能 list）区分，bind 时只显示宿主视图。
 */
final class MineBlocks {

    /**
     * Page code checked by `supportsPage`.
     */
    private static final String PAGE = "mine_page";

    private MineBlocks() {}

    /** 在 mine_shell_body 内按 id 定位宿主单元。 */
    private static View unitOf(View body, int id) {
        // Lookup is scoped to `mine_shell_body` rather than the whole body view.
        return BlockAnchors.unitInBody(body, R.id.mine_shell_body, id);
    }

    /** 区域键映射到宿主单元；未知区域返回 null。 */
    private static View unitOf(View body, String region) {
        // Some regions are anchored by an inner widget id, such as the avatar image or a text
        // view, rather than by a card id. That id is what gets passed to `unitInBody`.
        int id;
        switch (region) {
            case "my_course":
                id = R.id.card_mine_my_course;
                break;
            case "coin_card":
                id = R.id.tv_coin_recharge;
                break;
            case "merge_features":
                id = R.id.card_mine_new_features;
                break;
            case "user_card":
                id = R.id.img_user_avatar;
                break;
            case "group_stats":
                id = R.id.tv_mine_group_study_count;
                break;
            case "vip_card":
                id = R.id.card_mine_vip;
                break;
            case "report_row":
                id = R.id.li_mine_report;
                break;
            default:
                // Unknown regions return null without any lookup.
                return null;
        }
        return unitOf(body, id);
    }

    static List<BlockView> views() {
        List<BlockView> out = new ArrayList<>();
        out.add(new UserCard());
        out.add(new MyCourse());
        out.add(new ReportRow());
        out.add(new VipCard());
        out.add(new CoinCard());
        out.add(new GroupStats());
        out.add(new NewFeatures());
        return out;
    }

    /**
     * Subclasses only need a region code, plus an `expectType` override when the type is not
     * `custom`.
     */
    private abstract static class MineBlock
            implements BlockView, BlockRenderers.PageAware {

        /** 该区期望的容器类型。 */
        String expectType() {
            // Must be lowercase, because it is compared against the lowercased block type.
            return "custom";
        }

        @Override
        public boolean supportsPage(String pageCode) {
            return PAGE.equals(pageCode);
        }

        /** 区域与容器类型都匹配才认领。 */
        @Override
        public boolean accepts(String pageCode, PageRenderParser.Block block) {
            // `pageCode` is not checked here; page filtering relies on `supportsPage`. A null
            // container type becomes "" and matches no expected type.
            if (block == null || !regionCode().equals(block.regionCode)) return false;
            String ct = block.containerType;
            return expectType().equals(ct == null ? "" : ct.trim().toLowerCase(Locale.ROOT));
        }

        @Override
        public View sectionView(Context ctx, View body, PageRenderParser.Block block) {
            // The host view is derived from `regionCode()`, so a new region also needs a case in
            // `unitOf(View, String)`, or it resolves to null.
            return unitOf(body, regionCode());
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View view) {
            // Returns false when no host view was found. Otherwise the block only reveals the
            // prebuilt view.
            if (view == null) return false;
            view.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /** 用户卡：头像昵称。 */
    private static final class UserCard extends MineBlock {
        @Override
        public String regionCode() {
            return "user_card";
        }
    }

    /** 我的课程卡。 */
    private static final class MyCourse extends MineBlock {
        @Override
        public String regionCode() {
            return "my_course";
        }
    }

    /** 学习报告入口行。 */
    private static final class ReportRow extends MineBlock {
        @Override
        public String regionCode() {
            return "report_row";
        }
    }

    /** 会员卡：banner 类型。 */
    private static final class VipCard extends MineBlock {
        /**
         * A `vip_card` block typed `custom` is not accepted; only `banner` is.
         */
        @Override
        String expectType() {
            return "banner";
        }

        @Override
        public String regionCode() {
            return "vip_card";
        }
    }

    /** 金币卡。 */
    private static final class CoinCard extends MineBlock {
        @Override
        public String regionCode() {
            return "coin_card";
        }
    }

    /** 群组学习统计。 */
    private static final class GroupStats extends MineBlock {
        @Override
        public String regionCode() {
            return "group_stats";
        }
    }

    /** 新功能区：list 类型。 */
    private static final class NewFeatures extends MineBlock {
        /**
         * Only `list`-typed blocks are accepted for this region.
         */
        @Override
        String expectType() {
            return "list";
        }

        @Override
        public String regionCode() {
            // The region name differs from the layout id: `merge_features` maps to
            // `card_mine_new_features`.
            return "merge_features";
        }
    }
}
