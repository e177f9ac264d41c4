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
            // 首次测量时按第一个子项的高度计算尺寸并缓存，之后沿用
            if (heightHint <= 0) {
                View v = recycler.getViewForPosition(0);
                measureChild(v, widthSpec, heightSpec);
                widthHint = View.MeasureSpec.getSize(widthSpec);
                heightHint = v.getMeasuredHeight() * getSpanCount();
            }
            setMeasuredDimension(widthHint, heightHint);
            return;
        }
        // With no items, the default GridLayoutManager measurement is used.
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }
}
