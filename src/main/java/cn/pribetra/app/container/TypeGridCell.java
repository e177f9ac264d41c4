package cn.pribetra.app.container;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;

/**
 * 类型宫格的单格：上图标、下名称（单行省略）。selected 时用选中底色与主题色文字。
 * 行列排布交给 {@link TypeGridRows#fill}。
 */
public final class TypeGridCell {

    private TypeGridCell() {}

    /** iconRes 为 0 时不画图标；ctx 为 null 时返回 null。 */
    public static View build(Context ctx, String label, int iconRes, boolean selected) {
        if (ctx == null) return null;
        float d = ctx.getResources().getDisplayMetrics().density;
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (10 * d + 0.5f);
        cell.setPadding(pad, pad, pad, pad);
        cell.setBackgroundResource(selected ? R.drawable.chip_on_v2 : R.drawable.bg_tile_v2);
        cell.setClickable(true);
        if (iconRes != 0) {
            ImageView icon = new ImageView(ctx);
            int size = (int) (32 * d + 0.5f);
            icon.setImageResource(iconRes);
            cell.addView(icon, new LinearLayout.LayoutParams(size, size));
        }
        TextView name = new TextView(ctx);
        name.setText(label == null ? "" : label);
        name.setTextSize(12);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(ctx.getResources().getColor(selected ? R.color.color_brand_deep : R.color.color_text_main));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (6 * d + 0.5f);
        cell.addView(name, lp);
        return cell;
    }
}
