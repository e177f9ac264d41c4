/*
 * Drives animated page-to-page scrolling for a RecyclerView laid out by PagerGridLayoutManager.
 * When the target view is found, it asks that manager for the x/y offset to the target's page. It
 * then derives a duration from the larger axis and hands both to the scroll action with a
 * decelerating curve.
 */
package cn.pribetra.app.uilts;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 配合 PagerGridLayoutManager 的平滑滚动器：按目标页的偏移带动画滚动过去。
 */
public class PagerSmoothScroller extends LinearSmoothScroller {

    private RecyclerView recyclerView;

    public PagerSmoothScroller(@NonNull RecyclerView recyclerView) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
    }

    @Override
    protected void onTargetFound(View targetView, RecyclerView.State state, Action updateAction) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        // Only a PagerGridLayoutManager yields an offset; with any other manager the action is
        // left unchanged.
        if (layoutManager instanceof PagerGridLayoutManager) {
            int position = recyclerView.getChildAdapterPosition(targetView);
            PagerGridLayoutManager pagerLayoutManager = (PagerGridLayoutManager) layoutManager;
            int[] out = pagerLayoutManager.getScrollOffset(position);
            int offsetX = out[0];
            int offsetY = out[1];

            // Example: offsets (-300, 120) give a distance of 300, so the duration covers the
            // longer axis.
            final int distance = Math.max(Math.abs(offsetX), Math.abs(offsetY));

            final int time = calculateTimeForScrolling(distance);
            // A zero time, such as from a zero distance, skips the update.
            if (time > 0) {
                updateAction.update(offsetX, offsetY, time, mDecelerateInterpolator);
            }
        }
    }

    /**
     * 每像素滚动耗时，值越大滚动越慢
     */
    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // Dividing by densityDpi means denser screens spend less time per pixel.
        return AppConstants.getDefaultScale() / displayMetrics.densityDpi;
    }

}
