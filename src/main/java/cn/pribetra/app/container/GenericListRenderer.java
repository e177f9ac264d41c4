/*
 * Turns a list of SceneConfig items into tappable text rows, each showing the title and, when the
 * subtitle is non-empty, "  ·  " plus the subtitle. render wraps the rows in a new padded vertical
 * LinearLayout, while renderItems replaces the children of an existing container with the rows
 * directly.
 */
package cn.pribetra.app.container;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;

import java.util.List;

/**
 * 通用列表渲染器：把 List<SceneConfig> 逐条渲染成可点击的文字条目（标题 · 副标题）。
 */
public final class GenericListRenderer {

    private GenericListRenderer() { }

    /** 条目点击回调，item 即被点的那条 SceneConfig。 */
    public interface OnItemClick { void onItem(SceneConfig item); }

    private static int dp(Context ctx, int v) {
        // Converts dp to pixels rounding half up; 14 dp at density 2.75 gives 38.5 + 0.5 = 39 px.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 新建一个竖向 LinearLayout 放入条目；container 非 null 时把它加进 container。返回这个 LinearLayout。
     */
    public static View render(Context context, ViewGroup container,
                              List<SceneConfig> items, OnItemClick listener) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        // With null items the empty padded layout is still attached and returned.
        if (items != null) {
            for (SceneConfig item : items) {
                TextView line = new TextView(context);
                String line1 = item.title(context);
                String sub = item.subtitle(context);
                if (!sub.isEmpty()) line1 += "  ·  " + sub;
                line.setText(line1);
                line.setTextSize(13);
                line.setTextColor(context.getResources().getColor(R.color.color_text_sub));
                line.setGravity(Gravity.CENTER_VERTICAL);
                line.setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 14));
                if (listener != null) {
                    // Each lambda captures its own loop item, so a tap reports the row that was
                    // tapped.
                    line.setOnClickListener(v -> listener.onItem(item));
                }
                list.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        if (container != null) container.addView(list);
        return list;
    }

    /**
     * 清空 container 后把条目直接加进去（样式同 {@link #render}），跳过 null 条目。
     */
    public static void renderItems(Context context, ViewGroup container,
                                   List<SceneConfig> items, OnItemClick listener) {
        // Returns before clearing when context or container is null, so the container keeps its
        // old rows in that case.
        if (context == null || container == null) return;
        container.removeAllViews();   // 先清掉旧条目
        if (items == null) return;
        for (SceneConfig item : items) {
            if (item == null) continue;
            TextView line = new TextView(context);
            String line1 = item.title(context);
            String sub = item.subtitle(context);
            if (!sub.isEmpty()) line1 += "  ·  " + sub;
            line.setText(line1);
            line.setTextSize(13);
            line.setTextColor(context.getResources().getColor(R.color.color_text_sub));
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 14));
            if (listener != null) {
                line.setOnClickListener(v -> listener.onItem(item));
            }
            // Rows use LinearLayout.LayoutParams whatever the container's type, and go straight
            // into the container without the outer padded layout that render adds.
            container.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
