package cn.pribetra.app.container.page;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ContainerRegistry;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.system.activity.home.SearchExamActivity;

import org.json.JSONObject;

import java.util.List;

/**
 * 区块的头与脚：头为「色条 + 区块标题」，脚为区块样式包 copy.note 的说明行；
 * 页面含 search 区块时，页顶加一条搜索入口（点开搜索页）。重复渲染不会叠加（按 tag 去重）。
 */
public final class ModuleHead {

    private static final String TAG_HEAD = "module_head";
    private static final String TAG_NOTE = "module_note";
    private static final String TAG_SEARCH = "module_search";

    private ModuleHead() {}

    /** 标题左侧的竖色条。 */
    public static View bar(Context ctx) {
        float d = ctx.getResources().getDisplayMetrics().density;
        View bar = new View(ctx);
        bar.setBackgroundColor(ctx.getResources().getColor(R.color.color_brand));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (4 * d + 0.5f), (int) (16 * d + 0.5f));
        lp.rightMargin = (int) (8 * d + 0.5f);
        bar.setLayoutParams(lp);
        return bar;
    }

    /** 区块有标题时在 index 处插入标题行。 */
    public static void renderHead(Context ctx, LinearLayout root, PageRenderParser.Block block, int index) {
        if (ctx == null || root == null || block == null || block.title == null || block.title.isEmpty()) return;
        if (root.findViewWithTag(TAG_HEAD) != null) return;
        LinearLayout head = new LinearLayout(ctx);
        head.setTag(TAG_HEAD);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(bar(ctx));
        TextView title = new TextView(ctx);
        title.setText(block.title);
        title.setTextSize(16);
        title.setTextColor(ctx.getResources().getColor(R.color.color_text_main));
        head.addView(title);
        int pad = (int) (8 * ctx.getResources().getDisplayMetrics().density + 0.5f);
        head.setPadding(0, pad, 0, pad);
        root.addView(head, Math.max(0, Math.min(index, root.getChildCount())));
    }

    /** 区块样式包 copy.note 非空时在末尾加一行说明。 */
    public static void renderNote(Context ctx, LinearLayout root, PageRenderParser.Block block) {
        if (ctx == null || root == null || block == null || block.packaging == null) return;
        JSONObject copy = block.packaging.optJSONObject("copy");
        String note = copy == null ? "" : copy.optString("note", "").trim();
        if (note.isEmpty() || root.findViewWithTag(TAG_NOTE) != null) return;
        TextView tv = new TextView(ctx);
        tv.setTag(TAG_NOTE);
        tv.setText(note);
        tv.setTextSize(11.5f);
        tv.setTextColor(ctx.getResources().getColor(R.color.color_text_aux));
        root.addView(tv);
    }

    /** 页面有 search 区块时在 body 顶部加搜索入口，提示文字取该区块标题。 */
    public static void renderSearchRow(final Context ctx, ViewGroup body, List<PageRenderParser.Block> blocks, String pageCode) {
        if (ctx == null || body == null || blocks == null || body.findViewWithTag(TAG_SEARCH) != null) return;
        for (PageRenderParser.Block b : blocks) {
            if (b == null || b.container != ContainerRegistry.SEARCH || !b.available) continue;
            TextView row = new TextView(ctx);
            row.setTag(TAG_SEARCH);
            row.setText(b.title != null && !b.title.isEmpty() ? b.title : ctx.getString(R.string.module_search_hint));
            row.setTextColor(ctx.getResources().getColor(R.color.color_text_aux));
            row.setBackgroundResource(R.drawable.bg_well_v2);
            int pad = (int) (10 * ctx.getResources().getDisplayMetrics().density + 0.5f);
            row.setPadding(pad, pad, pad, pad);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ctx.startActivity(new Intent(ctx, SearchExamActivity.class));
                }
            });
            body.addView(row, 0);
            return;
        }
    }
}
