/*
 * Renders the VIP center page's configured blocks into the vip_page skeleton. views() supplies the
 * renderers; each one claims a block only on vip_page and only when the block's regionCode and
 * normalized containerType both match. sectionView maps that region to an anchor view inside the
 * skeleton body through anchorOf and unitOf. Most renderers only make the body visible.
 * RightsMatrix rebuilds a native table from packaging.matrix, stores the count of non-aggregate
 * rows in lastRightsRows, and wires each row tap to either the user.U9 layer page or a lock dialog
 * whose price line comes from copy overrides.
 */
package cn.pribetra.app.container.page;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.UiStructure;
import cn.pribetra.app.container.VipTouch;
import cn.pribetra.app.system.activity.info.VipRightsAllActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VIP 中心页的业务区块:按区域语义(regionCode)认领配置块,绑定到 vip_page 骨架。
 */
public final class VipBlocks {

    /**
     * Only static members and nested renderers live here, so the constructor is private and never
     * called.
     */
    private VipBlocks() {
    }

    /** 本页区块的唯一页面名。 */
    private static final String PAGE = "vip_page";

    /** 最近一次渲染的真实权益行数(不含合计/小计行)。 */
    public static volatile int lastRightsRows;

    /**
     * 图标键 → 权益线稿图标资源;未知键返 0。
     */
    private static int glyphOf(String name) {
        // Keys must match exactly; 0 is the "no icon" sentinel, which bodyRow checks before
        // creating an ImageView.
        if ("vip_rights_qbank".equals(name)) {
            return R.drawable.vip_glyph_qbank;
        }
        if ("vip_rights_video".equals(name)) {
            return R.drawable.vip_glyph_video;
        }
        if ("vip_rights_offline".equals(name)) {
            return R.drawable.vip_glyph_offline;
        }
        if ("vip_rights_ai_solve".equals(name)) {
            return R.drawable.vip_glyph_ai_solve;
        }
        if ("vip_rights_ai_explain".equals(name)) {
            return R.drawable.vip_glyph_ai_explain;
        }
        if ("vip_rights_doc_exam".equals(name)) {
            return R.drawable.vip_glyph_doc_exam;
        }
        if ("vip_rights_ai_card".equals(name)) {
            return R.drawable.vip_glyph_ai_card;
        }
        if ("vip_rights_fast_parse".equals(name)) {
            return R.drawable.vip_glyph_fast_parse;
        }
        if ("vip_rights_report".equals(name)) {
            return R.drawable.vip_glyph_report;
        }
        if ("vip_rights_service".equals(name)) {
            return R.drawable.vip_glyph_service;
        }
        if ("vip_rights_points".equals(name)) {
            return R.drawable.vip_glyph_points;
        }
        if ("vip_rights_retry".equals(name)) {
            return R.drawable.vip_glyph_retry;
        }
        return 0;
    }

    /**
     * 区域语义 → 骨架内该区域的锚点 View id;未命中返 null。
     */
    private static Integer anchorOf(String region) {
        // The region must be non-null because a String switch dereferences it; the only caller,
        // unitOf, passes each renderer's constant regionCode(), and all five codes are mapped
        // here.
        switch (region) {
            case "vip_header":
                return R.id.tv_current_level;
            case "vip_level_list":
                return R.id.ll_level_list;
            case "vip_rights":
                return R.id.ll_vip_rights;
            case "ladder_title":
                return R.id.tv_vip_ladder_title;
            case "ladder_desc":
                return R.id.tv_vip_ladder_desc;
            default:
                return null;
        }
    }

    /** 权益名 → 线稿图标:权益名含关键字则取对应图标;都不含返 0。 */
    private static int iconOf(String name) {
        int g;
        // A null name becomes "", so every contains check runs and the method falls through to
        // return 0.
        String n = name == null ? "" : name;
        // The first keyword that matches wins, so order matters: a name containing both 题库 and 视频
        // gets the qbank glyph, not the video one.
        if (n.contains("题库")) {
            g = glyphOf("vip_rights_qbank");
        } else if (n.contains("视频")) {
            g = glyphOf("vip_rights_video");
        } else if (n.contains("离线")) {
            g = glyphOf("vip_rights_offline");
        } else if (n.contains("深度解题")) {
            g = glyphOf("vip_rights_ai_solve");
        } else if (n.contains("讲题")) {
            g = glyphOf("vip_rights_ai_explain");
        } else if (n.contains("文档")) {
            g = glyphOf("vip_rights_doc_exam");
        } else if (n.contains("记忆卡")) {
            g = glyphOf("vip_rights_ai_card");
        } else if (n.contains("极速解析")) {
            g = glyphOf("vip_rights_fast_parse");
        } else if (n.contains("报告")) {
            g = glyphOf("vip_rights_report");
        } else if (n.contains("客服")) {
            g = glyphOf("vip_rights_service");
        } else if (n.contains("速记")) {
            g = glyphOf("vip_rights_points");
        } else if (n.contains("重读")) {
            g = glyphOf("vip_rights_retry");
        } else {
            return 0;
        }
        return g;
    }

    /** 层配置里是否有可用的正文块且配了场景配置;读取出错时按已配置处理。 */
    public static boolean layerBodyConfigured(android.content.Context ctx, String scene) {
        try {
            // The configuration key is "layer." plus the scene, so scene user.U9 looks up
            // "layer.user.U9".
            java.util.List<PageRenderParser.Block> blocks =
                    cn.pribetra.app.container.RenderConfigProvider.pageBlocks(ctx, "layer." + scene);
            if (blocks == null) return false;
            boolean hasBodySlot = false;
            for (PageRenderParser.Block b : blocks) {
                // Null or unavailable blocks cannot supply a body slot and are skipped.
                if (b == null || !b.available) continue;
                String section = PageShell.sectionIdOf(b);
                // A block counts as a body slot if its section id is layer_body_slot or its region
                // code ends with "_body", for example "profile_body"; the loop stops at the first
                // hit.
                if ("layer_body_slot".equals(section) || (b.regionCode != null && b.regionCode.endsWith("_body"))) {
                    hasBodySlot = true; break;
                }
            }
            if (!hasBodySlot) return false;
            // 有正文槽但没配任何层 SceneConfig → 视为未配置。
            java.util.List<SceneConfig> scs = cn.pribetra.app.container.RenderConfigProvider.load(ctx, "layer." + scene);
            return scs != null && !scs.isEmpty();
        } catch (Throwable ignored) {
            cn.pribetra.app.uilts.LogUtils.logIgnored(ignored);
        }
        return true;
    }

    /** 用 LayerPageActivity 打开该场景的层页。 */
    public static void openLayerPage(android.content.Context ctx, String scene) {
        // The activity key uses the "layer_page." prefix, unlike the "layer." prefix used for the
        // configuration lookups above.
        cn.pribetra.app.layer.LayerPageActivity.start(ctx, "layer_page." + scene);
    }

    /**
     * Builds and shows the member lock dialog for a tapped right. The subtext is replaced only
     * when at least one plan price is configured; otherwise the dialog keeps its own default
     * subtext.
     */
    private static void showRightsLock(final android.content.Context ctx, final String name) {
        if (ctx == null) return;
        try {
            final cn.pribetra.app.view.dialog.VipLockDialog lockDialog =
                    new cn.pribetra.app.view.dialog.VipLockDialog(ctx);
            String priceLine = rightsPriceLine(ctx);
            if (priceLine.length() > 0) {
                // The template receives the right's name (null becomes "") and the joined price
                // line from rightsPriceLine.
                String tpl = ctx.getString(R.string.copy_vc_lock_need_member, name == null ? "" : name, priceLine);
                lockDialog.setSubText(tpl);
            }
            lockDialog.setOpenText(ctx.getString(R.string.copy_vc_lock_open));
            lockDialog.setCancelText(ctx.getString(R.string.copy_vc_lock_cancel));
            lockDialog.setOpenListener(new cn.pribetra.app.view.dialog.VipLockDialog.onOpenListener() {
                @Override
                public void onOpenClick() {
                    try {
                        // In the five-tab structure, Open only dismisses this dialog. Otherwise it
                        // navigates to the VIP center with source "mine_card".
                        if (UiStructure.isFiveTab(ctx)) {
                            try {
                                android.app.Dialog d = lockDialog;
                                if (d != null && d.isShowing()) d.dismiss();
                            } catch (Throwable ignored) {
                                cn.pribetra.app.uilts.LogUtils.logIgnored(ignored);
                            }
                        } else {
                            VipTouch.goVipCenter(ctx, "mine_card");
                        }
                    } catch (Throwable ignored) {
                        cn.pribetra.app.uilts.LogUtils.logIgnored(ignored);
                    }
                }
            });
            // Any failure while building or showing the dialog is logged and swallowed, so the tap
            // then has no visible effect.
            lockDialog.show();
        } catch (Throwable ignored) {
            cn.pribetra.app.uilts.LogUtils.logIgnored(ignored);
        }
    }

    /**
     * Builds a price line in month, season, year order from copy overrides on vip_page. Blank or
     * missing entries are skipped and the rest are joined with " · ". Example: a month override of
     * "¥30 · 限时" and a year override of "¥298" give "¥30/" + month unit + " · ¥298/" + year unit.
     * The result is empty when none is configured.
     */
    private static String rightsPriceLine(android.content.Context ctx) {
        StringBuilder sb = new StringBuilder();
        String[] keys = new String[]{"vip_plan_month_price", "vip_plan_season_price", "vip_plan_year_price"};
        String[] fallbacks = new String[]{
                ctx.getString(R.string.copy_vc_unit_month), ctx.getString(R.string.copy_vc_unit_season), ctx.getString(R.string.copy_vc_unit_year)};
        for (int i = 0; i < keys.length; i++) {
            String raw = null;
            try {
                raw = cn.pribetra.app.container.RenderConfigProvider.copyOverride(ctx, PAGE, keys[i]);
            } catch (Throwable ignored) {
                cn.pribetra.app.uilts.LogUtils.logIgnored(ignored);
            }
            if (raw == null || raw.trim().isEmpty()) continue;
            String t = raw.trim();
            // Only text before the first "·" is kept. A "·" at index 0 gives cut 0, which fails
            // the > 0 test, so the whole trimmed value is used.
            int cut = t.indexOf("·");
            if (cut > 0) t = t.substring(0, cut).trim();
            if (sb.length() > 0) sb.append(" · ");
            sb.append(t).append("/").append(fallbacks[i]);
        }
        return sb.toString();
    }

    /**
     * 本页的全部区块渲染器。
     */
    static List<BlockView> views() {
        // Each call returns new renderer instances, so no state is shared between lists.
        List<BlockView> v = new ArrayList<>();
        v.add(new Hero());
        v.add(new LadderTitle());
        v.add(new LadderDesc());
        v.add(new RightsMatrix());
        v.add(new LevelList());
        return v;
    }

    /** 等级列表区块(list 类型)。 */
    private static final class LevelList extends VipBlock {
        @Override
        public String regionCode() {
            // LevelList overrides only the region and type; its bind is the inherited one, which
            // just makes the anchor visible.
            return "vip_level_list";
        }

        @Override
        String expectType() {
            return "list";
        }
    }

    /**
     * 等级权益矩阵(region vip_rights):把 packaging.matrix(title/columns/rows)渲成原生表。
     * 表头行用列标题 title/sub;与首列值不同的权益值着金色。
     */
    private static final class RightsMatrix extends VipBlock {
        @Override
        public String regionCode() {
            return "vip_rights";
        }

        @Override
        public boolean bind(final PageShell.Host host, PageRenderParser.Block block, View body) {
            // Returns false without touching the body when it is not a LinearLayout or the block
            // carries no packaging.
            if (!(body instanceof LinearLayout) || block == null || block.packaging == null) return false;
            JSONObject matrix = block.packaging.optJSONObject("matrix");
            if (matrix == null) return false;
            JSONArray cols = matrix.optJSONArray("columns");
            JSONArray rows = matrix.optJSONArray("rows");
            // At least two columns and one row are required; for example, a one-column matrix
            // returns false and leaves the body as it was.
            if (cols == null || cols.length() < 2 || rows == null || rows.length() < 1) return false;
            final Context ctx = body.getContext();
            LinearLayout table = (LinearLayout) body;
            // Clearing first keeps repeated binds from stacking duplicate rows into the same
            // table.
            table.removeAllViews();
            table.setVisibility(View.VISIBLE);
            // 真实权益行数(剔除合计/小计聚合行)。
            int ours = 0;
            // This count covers every row, not only the previewed ones. A null row counts because
            // its name becomes "". For example, rows A, B and 合计 give 2.
            for (int ri = 0; ri < rows.length(); ri++) {
                JSONObject rj = rows.optJSONObject(ri);
                String rn = rj == null ? "" : rj.optString("name", "");
                if (!(rn.startsWith("合计") || rn.startsWith("小计"))) ours++;
            }
            VipBlocks.lastRightsRows = ours;
            // 矩阵标题行:标题 + 右侧「查看全部权益」入口。
            String title = matrix.optString("title", "");
            // The title row, and with it the "view all rights" entry, exists only when the matrix
            // has a non-empty title.
            if (title.length() > 0) {
                LinearLayout head = new LinearLayout(ctx);
                head.setOrientation(LinearLayout.HORIZONTAL);
                head.setGravity(Gravity.CENTER_VERTICAL);
                head.setPadding(pad(ctx, 16), pad(ctx, 24), pad(ctx, 16), pad(ctx, 8));
                head.addView(text(ctx, title, R.color.color_text_main, R.dimen.ts_module, true),
                        weightParams(1));
                head.addView(compareEntry(ctx));
                table.addView(head, rowParams());
            }
            table.addView(headerRow(ctx, cols));
            // Worked cases with 10 rows: previewRows 6 shows 6, 0 or a negative value shows 10,
            // and 20 shows 10 because of the min below.
            int previewRows = block.packaging.optInt("previewRows", 6);
            // previewRows ≤ 0 时显示全部行。
            int show = previewRows <= 0 ? rows.length() : previewRows;
            int n = Math.min(rows.length(), show);
            for (int ri = 0; ri < n; ri++) {
                JSONObject rj = rows.optJSONObject(ri);
                // A null row is skipped but still uses one preview slot, so fewer than n rows may
                // appear.
                if (rj == null) continue;
                // cols.length() is passed as the cell count, so each body row has as many value
                // cells as header columns; missing values show as "".
                table.addView(bodyRow(ctx, rj.optString("name", ""), rj.optJSONArray("values"), cols.length()));
            }
            android.util.Log.e("yhzj", "VIP_RIGHTS_PREVIEW shown=" + n + "/" + rows.length() + " cols=" + cols.length());
            return true;
        }

        private static LinearLayout.LayoutParams rowParams() {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private static LinearLayout.LayoutParams weightParams(float w) {
            return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
        }

        private static int pad(Context c, int dp) {
            // Converts dp to px and rounds half up; for example, 6dp at density 2.625 is 15.75 +
            // 0.5, which truncates to 16px.
            return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
        }

        /** 「查看全部权益」入口:打开 VipRightsAllActivity。 */
        private View compareEntry(final Context ctx) {
            TextView v = text(ctx, ctx.getString(R.string.copy_vcra_entry),
                    R.color.color_brand_deep, R.dimen.ts_aux, true);
            v.setPadding(pad(ctx, 16), pad(ctx, 12), pad(ctx, 16), pad(ctx, 12));
            v.setClickable(true);
            v.setFocusable(true);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VipRightsAllActivity.start(ctx);
                }
            });
            return v;
        }

        private static TextView text(Context c, String s, int color, int sizeRes, boolean bold) {
            TextView t = new TextView(c);
            t.setText(s);
            t.setTextColor(c.getResources().getColor(color));
            // The size is read in pixels from a dimension resource and applied as COMPLEX_UNIT_PX,
            // so it is not scaled a second time.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources().getDimension(sizeRes));
            if (bold) {
                // Passing the current typeface keeps its family and only adds bold.
                t.setTypeface(t.getTypeface(), Typeface.BOLD);
            }
            return t;
        }

        /** 列标题行:首列空 + 各列 title(粗 brand) + sub(浅灰)。 */
        private LinearLayout headerRow(Context ctx, JSONArray cols) {
            LinearLayout line = new LinearLayout(ctx);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setPadding(pad(ctx, 16), pad(ctx, 8), pad(ctx, 16), pad(ctx, 4));
            // The empty 88dp cell matches the fixed name column in bodyRow, so header columns line
            // up with value columns.
            line.addView(cell(ctx, "", R.color.color_text_sub, true),
                    new LinearLayout.LayoutParams(pad(ctx, 88), ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int ci = 0; ci < cols.length(); ci++) {
                JSONObject c = cols.optJSONObject(ci);
                // A missing column object yields an empty title and no sub line.
                String sub = c == null ? "" : c.optString("sub", "");
                String ct = c == null ? "" : c.optString("title", "");
                String cellText = ct;
                LinearLayout wrap = new LinearLayout(ctx);
                wrap.setOrientation(LinearLayout.VERTICAL);
                wrap.addView(cell(ctx, cellText, R.color.color_brand_deep, true), rowParams());
                if (sub.length() > 0) {
                    wrap.addView(cell(ctx, sub, R.color.color_text_sub, false), rowParams());
                }
                line.addView(wrap, weightParams(1));
            }
            return line;
        }

        /** 权益行:图标 + 名称 + 每列值;与首列值不同的着金色,相同或为空着灰色。 */
        private LinearLayout bodyRow(final Context ctx, final String name, JSONArray vals, int n) {
            LinearLayout line = new LinearLayout(ctx);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(pad(ctx, 16), pad(ctx, 6), pad(ctx, 16), pad(ctx, 6));
            // 首列:线稿图标(着 color_brand) + 权益名。
            LinearLayout nameCell = new LinearLayout(ctx);
            nameCell.setOrientation(LinearLayout.HORIZONTAL);
            nameCell.setGravity(Gravity.CENTER_VERTICAL);
            int icon = iconOf(name);
            if (icon != 0) {
                ImageView iv = new ImageView(ctx);
                iv.setImageResource(icon);
                int branded = ctx.getResources().getColor(R.color.color_brand);
                iv.setColorFilter(branded, PorterDuff.Mode.SRC_IN);
                int iw = pad(ctx, 12);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(iw, iw);
                ip.rightMargin = pad(ctx, 4);
                nameCell.addView(iv, ip);
            }
            nameCell.addView(cell(ctx, name, R.color.color_text_sub, false));
            // 首列固定 88dp 宽(与表头占位一致),其余列 weight=1 均分。
            line.addView(nameCell, new LinearLayout.LayoutParams(pad(ctx, 88), ViewGroup.LayoutParams.WRAP_CONTENT));
            // 对比基准 = 首列值。
            String base = vals == null ? "" : vals.optString(0, "");
            for (int ci = 0; ci < n; ci++) {
                String v = vals == null ? "" : vals.optString(ci, "");
                int color = ci == 0 ? R.color.color_text_sub
                        : (v.trim().isEmpty() || v.trim().equals(base.trim()) ? R.color.color_text_aux
                        : R.color.color_gold_deep);
                line.addView(cell(ctx, v, color, false), weightParams(1));
            }
            // 整行可点:层页已配置则打开层页,否则弹会员锁定弹窗。
            line.setClickable(true);
            line.setFocusable(true);
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row checks and opens the same scene, user.U9; the row name is used
                    // only for the lock dialog text.
                    if (VipBlocks.layerBodyConfigured(ctx, "user.U9")) {
                        VipBlocks.openLayerPage(ctx, "user.U9");
                    } else {
                        VipBlocks.showRightsLock(ctx, name);
                    }
                }
            });
            return line;
        }

        private TextView cell(Context c, String s, int color, boolean bold) {
            // All table cells share the ts_aux text size; only the matrix title uses ts_module.
            return text(c, s, color, R.dimen.ts_aux, bold);
        }
    }

    /**
     * VIP 区块共用:校验 region + 类型,命中即显示;仅限本页。
     */
    private abstract static class VipBlock implements BlockView, BlockRenderers.PageAware {
        /**
         * Renderers here answer only for vip_page, whatever their region.
         */
        @Override
        public boolean supportsPage(String pageName) {
            return PAGE.equals(pageName);
        }

        @Override
        public View sectionView(Context context, View body, PageRenderParser.Block block) {
            // Returns null when the region has no anchor, or whatever unitOf finds inside the
            // skeleton body.
            return unitOf(body, regionCode());
        }

        String expectType() {
            return "custom";
        }

        @Override
        public boolean accepts(String pageName, PageRenderParser.Block block) {
            // Both checks must pass. The type is trimmed and lower-cased with Locale.ROOT, so "
            // Banner " matches "banner". A null type becomes "", which matches no expectType.
            if (block == null || !regionCode().equals(block.regionCode)) return false;
            String type = block.containerType == null ? "" : block.containerType.trim().toLowerCase(Locale.ROOT);
            return expectType().equals(type);
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View body) {
            // The default bind only shows the anchor body and fails only on a null body.
            if (body == null) return false;
            body.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /** vip_header:横幅文案。 */
    private static final class Hero extends VipBlock {
        @Override
        public String regionCode() {
            return "vip_header";
        }

        @Override
        String expectType() {
            return "banner";
        }
    }

    /** ladder_title:等级卡标题。 */
    private static final class LadderTitle extends VipBlock {
        @Override
        public String regionCode() {
            return "ladder_title";
        }
    }

    /** ladder_desc:等级卡描述。 */
    private static final class LadderDesc extends VipBlock {
        @Override
        public String regionCode() {
            return "ladder_desc";
        }
    }

    /** 按 regionCode 取骨架正文内的锚点视图。 */
    private static View unitOf(View root, String region) {
        // The anchor is searched inside the R.id.vip_shell_body container; an unmapped region
        // returns null without a lookup.
        Integer id = anchorOf(region);
        return id == null ? null : BlockAnchors.unitInBody(root, R.id.vip_shell_body, id);
    }
}
