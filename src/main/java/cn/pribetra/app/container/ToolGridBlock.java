package cn.pribetra.app.container;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;

/**
 * 工具卡组块：标题 + {@link ToolCenter} 的功能宫格（格子与去向由页面 page 的配置决定）。
 * 宫格为空时整块隐藏。
 */
public final class ToolGridBlock {

    private ToolGridBlock() {}

    public static void render(Activity act, LinearLayout host, String page, int titleRes) {
        if (act == null || host == null) return;
        host.removeAllViews();
        host.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(act);
        title.setText(titleRes);
        title.setTextSize(16);
        title.setTextColor(act.getResources().getColor(R.color.color_text_main));
        host.addView(title);
        LinearLayout grid = new LinearLayout(act);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ChainRowViews.dp(act, 8);
        host.addView(grid, lp);
        int shown = ToolCenter.buildGrid(act, grid, page, null);
        host.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
    }
}
