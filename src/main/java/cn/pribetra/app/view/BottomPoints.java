/*
 * Row of round page-indicator dots. initPoints rebuilds one child view per page, each 6dp square
 * with half that size as left and right margins, then calls setPointSelect. setPointSelect gives
 * every dot a fresh oval drawable in the selected or unselected color.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 分页指示点：一页一个圆点，选中页的点为深色。
 */
public class BottomPoints extends LinearLayout {

    private static final int COLOR_ON = 0xFF666666;
    private static final int COLOR_OFF = 0xFFDDDDDD;

    public BottomPoints(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** 重建 count 个点并选中 selected */
    public void initPoints(int count, int selected) {
        removeAllViews();
        // 6dp in pixels: on a screen with density 3 that is 18px, with 9px margins on each side.
        int size = Math.round(6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = size / 2;
            dot.setLayoutParams(lp);
            addView(dot);
        }
        setPointSelect(selected);
    }

    public void setPointSelect(int selected) {
        // A selected index outside 0..count-1, such as -1, leaves every dot in the unselected
        // color.
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == selected ? COLOR_ON : COLOR_OFF);
            getChildAt(i).setBackground(dot);
        }
    }
}
