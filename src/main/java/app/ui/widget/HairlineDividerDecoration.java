/*
 * RecyclerView decoration that draws a thin line under each visible item except the last. The line
 * is inset 16dp on both sides and is at least one pixel tall. No offsets are reserved, so the line
 * is painted from the item's bottom edge into the area of the item that follows. onDraw paints
 * before the item views.
 */
package app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppUtils;

public class HairlineDividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint dividerPaint;

    public HairlineDividerDecoration(Context context) {
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(context.getResources().getColor(R.color.color_hairline));
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Keeps the default offsets, so items get no extra space for the line.
        super.getItemOffsets(outRect, view, parent, state);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        final int itemCount = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        // An adapter with zero or one item, or no adapter at all, gets no lines.
        if (itemCount <= 1) {
            return;
        }

        // 最后一项下方不画分割线
        for (int index = 0; index < childCount; index++) {
            View child = parent.getChildAt(index);
            int adapterPosition = parent.getChildAdapterPosition(child);
            // Skips children without an adapter position and the last item; e.g. with 5 items only
            // positions 0 to 3 get a line.
            if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition >= itemCount - 1) {
                continue;
            }

            int left = child.getLeft() + AppUtils.dpToPxWithContext(parent.getContext(), 16.0F);
            int right = child.getRight() - AppUtils.dpToPxWithContext(parent.getContext(), 16.0F);
            int top = child.getBottom();
            // Math.max keeps the line at least one pixel tall even if the dp conversion gives 0.
            int bottom = top + Math.max(1, AppUtils.dpToPxWithContext(parent.getContext(), 1.0F));
            c.drawRect(left, top, right, bottom, dividerPaint);
        }
    }
}
