/*
 * Maps the first occurrence of a string in a TextView's laid-out text to a rectangle in view
 * coordinates for drawing a mark over it. Returns null when there is no layout yet or no match.
 */
package app.explain;

import android.graphics.RectF;
import android.text.Layout;
import android.widget.TextView;

public final class TextHighlightRects {
    public static RectF getTextRect(TextView textView, String target) {
        if (textView == null || target == null || target.isEmpty()) return null;
        Layout layout = textView.getLayout();
        if (layout == null) return null;
        String text = textView.getText() == null ? "" : textView.getText().toString();
        int start = text.indexOf(target);
        if (start < 0) return null;
        int end = Math.min(start + target.length(), text.length());
        if (end <= start) return null;
        int startLine = layout.getLineForOffset(start);
        // end - 1 is the last char of the match, so the bottom comes from the line that actually
        // holds it.
        int endLine = layout.getLineForOffset(end - 1);
        float left = layout.getPrimaryHorizontal(start);
        float right = layout.getPrimaryHorizontal(end);
        // For a match that wraps, the end x can fall left of the start, so the width is forced to
        // 10 px.
        if (right < left) right = left + 10f;
        float top = layout.getLineTop(startLine);
        float bottom = layout.getLineBottom(endLine);
        RectF rect = new RectF();
        // Layout coordinates exclude padding, so the left and top paddings shift the rect into
        // view space.
        rect.left = left + textView.getPaddingLeft();
        rect.top = top + textView.getPaddingTop();
        rect.right = right + textView.getPaddingLeft();
        rect.bottom = bottom + textView.getPaddingTop();
        // Minimum 8 px wide and 4 px tall, so marks stay visible.
        if (rect.width() < 8f) rect.right = rect.left + 8f;
        if (rect.height() < 4f) rect.bottom = rect.top + 4f;
        return rect;
    }
}
