/*
 * Static helpers that build a screen in code, with no layout file. page installs a vertical
 * scrolling column and adds the title row. text and button then append rows to that column in the
 * order they are called, so callers build a screen from top to bottom and keep the returned views
 * to update them or attach listeners.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;

/**
 * Builds the plain code-made pages of this package's small screens: a scrolling column under a
 * title, with text rows and tappable rows.
 */
final class ScreenViews {
    private ScreenViews() {
    }

    /** Sets a scrolling column as the activity's content, with the title on top, and returns the column. */
    static LinearLayout page(Activity activity, int titleRes) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.gap_16);
        column.setPadding(pad, pad, pad, pad);
        // The column sits inside the ScrollView so that long content, such as a practice report,
        // scrolls instead of being cut off.
        scroll.addView(column);
        activity.setContentView(scroll);
        TextView title = text(column, activity.getString(titleRes));
        // getDimension already returns pixels, so the size is applied in pixel units to avoid
        // scaling it a second time.
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ts_screen));
        title.setTextColor(activity.getResources().getColor(R.color.color_text_strong));
        return column;
    }

    static TextView text(LinearLayout column, CharSequence value) {
        TextView tv = new TextView(column.getContext());
        int pad = column.getResources().getDimensionPixelSize(R.dimen.gap_8);
        tv.setPadding(0, pad, 0, pad);
        tv.setText(value);
        column.addView(tv);
        return tv;
    }

    static TextView button(LinearLayout column, CharSequence label, View.OnClickListener listener) {
        // Because this is built on text, the row is already in the column. The padding and layout
        // params set here replace the defaults and take effect on the attached view.
        TextView tv = text(column, label);
        int pad = column.getResources().getDimensionPixelSize(R.dimen.gap_12);
        tv.setPadding(pad, pad, pad, pad);
        tv.setBackgroundResource(R.drawable.bg_btn_brand_solid_v2);
        tv.setTextColor(column.getResources().getColor(R.color.white));
        tv.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = column.getResources().getDimensionPixelSize(R.dimen.gap_8);
        tv.setLayoutParams(lp);
        return tv;
    }
}
