/*
 * A container whose top area matches the system status bar height. In height mode it measures to
 * exactly the status bar height. In padding mode it lays out normally but uses that height as its
 * top padding. The mode comes from the first attribute of a styleable group and is read once in
 * the constructor.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.attrs.StyleableIds;

public class StatusBarHeightView extends LinearLayout {
    /**
     * view 的高度应该和状态栏一样高
     */
    private static final int STATUS_BAR_MODE_HEIGHT = 0;
    private static final int STATUS_BAR_MODE_PADDING = 1;

    private int statusBarHeight;
    private int statusBarMode;

    public StatusBarHeightView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setStatusBarHeight(attrs);
    }

    private void setStatusBarHeight(@Nullable AttributeSet attrs) {
        // Looks up the platform dimen by name; if it is absent, the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        if (attrs != null) {
            int[] ss = StyleableIds.attrGroup103;
            TypedArray a = getContext().obtainStyledAttributes(attrs, ss);
            // Defaults to height mode when the attribute is missing; with null attrs the field
            // keeps 0, which is also height mode.
            statusBarMode = a.getInt(0, STATUS_BAR_MODE_HEIGHT);
            a.recycle();
        }

        if (statusBarMode == STATUS_BAR_MODE_PADDING) {
            // Replaces the XML top padding once, so a later setPadding call can override it.
            setPadding(getPaddingLeft(), statusBarHeight, getPaddingRight(), getPaddingBottom());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are not measured in this mode: the width follows the parent spec and the height
        // spec is ignored.
        if (statusBarMode == STATUS_BAR_MODE_HEIGHT) {
            //noinspection SuspiciousNameCombination
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(),widthMeasureSpec), statusBarHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
