package cn.pribetra.app.container;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;

import java.util.Arrays;

/**
 * 选项块：把一组文字标签画成可换行的标签行（样式同 {@link ChainRowViews#chips}），点击回调标签文字与下标；
 * 被点的标签成为选中项并高亮。
 */
public final class ChipBlockRenderer {

    private ChipBlockRenderer() {}

    public interface OnChipClick { void onChip(String label, int index, boolean selected); }

    /** 追加一行标签到 host；bgColor / radiusDp 为标签底色与圆角。 */
    public static void render(Activity act, ViewGroup host, String[] labels, int bgColor,
                              OnChipClick click, int radiusDp) {
        if (act == null || host == null || labels == null || labels.length == 0) return;
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        host.addView(box);
        fill(act, box, labels, -1, bgColor, radiusDp, click);
    }

    /** 清空 container 后画一行标签；kind 记在 container 的 tag 上，标明这是哪一类标签。 */
    public static void renderInline(Activity act, LinearLayout container, String[] labels, String kind,
                                    OnChipClick click) {
        if (act == null || container == null) return;
        container.removeAllViews();
        container.setTag(kind);
        if (labels == null || labels.length == 0) return;
        fill(act, container, labels, -1, 0, 0, click);
    }

    private static void fill(final Activity act, final LinearLayout parent, final String[] labels, int selected,
                             final int bgColor, final int radiusDp, final OnChipClick click) {
        parent.removeAllViews();
        View row = ChainRowViews.chips(act, Arrays.asList(labels), selected, new ChainRowViews.OnChip() {
            @Override public void onChip(int index) {
                if (index < 0 || index >= labels.length) return;
                fill(act, parent, labels, index, bgColor, radiusDp, click);
                if (click != null) click.onChip(labels[index], index, true);
            }
        });
        if (bgColor != 0) paint(act, row, bgColor, radiusDp);
        parent.addView(row);
    }

    /** 未选中的标签换成指定底色与圆角（描边用细线色）。 */
    private static void paint(Activity act, View v, int bgColor, int radiusDp) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) paint(act, g.getChildAt(i), bgColor, radiusDp);
            return;
        }
        if (v instanceof TextView && v.getId() == R.id.tv_name_video_title
                && ((TextView) v).getCurrentTextColor() != act.getResources().getColor(R.color.color_main_theme)) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(bgColor);
            bg.setCornerRadius(ChainRowViews.dp(act, radiusDp));
            bg.setStroke(Math.max(1, ChainRowViews.dp(act, 1)), act.getResources().getColor(R.color.color_hairline));
            v.setBackground(bg);
        }
    }
}
