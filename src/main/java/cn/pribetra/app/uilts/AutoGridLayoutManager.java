/*
 * Measures the RecyclerView from its first item instead of laying out every row. Once items exist,
 * item 0 is measured a single time and its height and the spec width are cached. The manager then
 * reports that width and that height times the number of rows. With no items, measuring falls back
 * to GridLayoutManager.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoGridLayoutManager extends GridLayoutManager {

    private int widthHint = 0;
    private int heightHint = 0;
    public AutoGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int n = state.getItemCount();
        if (n > 0) {
            // 首次测量时缓存第一个子项的高度，之后按当前行数计算尺寸
            if (heightHint <= 0) {
                View v = recycler.getViewForPosition(0);
                measureChild(v, 0, 0);
                widthHint = View.MeasureSpec.getSize(widthSpec);
                // Both hints are kept for the life of this manager; later changes in width or item
                // height are not re-read.
                heightHint = v.getMeasuredHeight();
            }
            // Rows are rounded up; for example, 7 items with span 3 give (7+2)/3 = 3 rows, so a
            // 120 px item gives 360 px.
            setMeasuredDimension(widthHint, heightHint * ((n + getSpanCount() - 1) / getSpanCount()));
            return;
        }
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }
}
