/*
 * Adds a strike-through line and anti-aliasing to a TextView's paint while keeping its existing
 * paint flags; a null view is ignored.
 */
package cn.pribetra.app.uilts;

import android.graphics.Paint;
import android.widget.TextView;

/**
 * Small text styles applied in code.
 */
public final class TextViewStyles {

    private TextViewStyles() {
    }

    /** 划线价：文字加删除线 */
    public static void applyStrikeThrough(TextView textView) {
        if (textView == null) return;
        textView.getPaint().setFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }
}
