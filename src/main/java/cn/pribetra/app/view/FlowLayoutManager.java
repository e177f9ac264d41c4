/*
 * Lays out RecyclerView items left to right, wrapping onto a new row when the next item would pass
 * the right padding edge, and scrolls the whole block vertically. onMeasure does the real work: it
 * adds and measures every adapter item, records each one's Rect in content coordinates and sizes
 * the view from the total row height. onLayoutChildren then places the stored views at those Rects
 * shifted up by scrollOffset. scrollVerticallyBy moves the attached children and keeps
 * scrollOffset within contentHeight minus availableHeight. Every item is added during measuring,
 * and scrolling recycles none of them.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FlowLayoutManager extends RecyclerView.LayoutManager {

    private final String logTag = this.getClass().getName();//日志标记
    /**
     * Keyed by adapter position; filled in onMeasure and read back in onLayoutChildren.
     */
    private SparseArray<View> childViews;//子View数组
    /**
     * Rects include padding but no scroll; each measure overwrites them by position rather than
     * clearing them.
     */
    private SparseArray<Rect> childRects;//存储子View记录
    private int availableWidth;//可用宽 = 总宽 - 横向Padding
    private int availableHeight;//可用高 = 总高 - 纵向Padding
    /**
     * Height of all rows without vertical padding; with availableHeight it sets the vertical
     * scroll range.
     */
    private int contentHeight;//绘制内容总高度
    /**
     * Stays within 0 to contentHeight - availableHeight, as enforced by scrollVerticallyBy.
     */
    private int scrollOffset;//垂直偏移量
    private boolean passThrough;//true：滑动时总是返回全部滑动距离；false：只返回实际滚动的距离

    public FlowLayoutManager(Context context, boolean passThrough) {
        this.passThrough = passThrough;
        this.childViews = new SparseArray<>();
        this.childRects = new SparseArray<>();
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    // Measures its children itself in onMeasure: RecyclerView hands it the adapter's current item count only when
    // auto-measure is off (with it on, a list that grows after the first layout fails on a stale count).
    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    //把之前存储在rect中的位置逐个恢复到子view上，即layout
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Relies on onMeasure having filled childViews and childRects for every position below
        // getItemCount(); subtracting scrollOffset keeps the scroll position across relayouts,
        // e.g. a Rect top of 400 with offset 150 is laid out at 250.
        for (int i = 0; i < getItemCount(); i++) {
            final View child = childViews.get(i);
            final Rect rect = childRects.get(i);
            //子view的parent是RecyclerView，按照RecyclerView的坐标给其子view布局
            layoutDecorated(child, rect.left, rect.top - scrollOffset, rect.right, rect.bottom - scrollOffset);
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // With auto-measure off this runs RecyclerView's default measuring, whose result is
        // replaced by the setMeasuredDimension call at the end.
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        //模式
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        //大小
        int selfWidth = View.MeasureSpec.getSize(widthSpec);
        int selfHeight = View.MeasureSpec.getSize(heightSpec);

        // If the size is 0 here, availableWidth is zero or less and every item starts a new row.
        if (widthMode == View.MeasureSpec.UNSPECIFIED) {
            Log.d(logTag, "WidthMode is unspecified.");
        }

        //先把已有的子view移除
        detachAndScrapAttachedViews(recycler);
        //清空缓存
        recycler.clear();

        //清除旧的childViews
        childViews.clear();

        this.contentHeight = 0;
        //可用宽度
        availableWidth = selfWidth - getPaddingRight() - getPaddingLeft();

        //初始布局光标
        int cursorLeft = getPaddingLeft();
        int cursorTop = getPaddingTop();
        int cursorBottom = cursorTop;

        int childWidth;
        int childHeight;
        //遍历所有子View
        for (int i = 0; i < getItemCount(); i++) {
            //从缓存中获取子view（缓存为空时由Adapter创建）
            final View child = recycler.getViewForPosition(i);
            //添加子View
            addView(child);
            //测量子view
            measureChildWithMargins(child, 0, 0);
            childViews.put(i, child);

            //获取子view测量后的宽度和高度
            childWidth = getDecoratedMeasuredWidth(child);
            childHeight = getDecoratedMeasuredHeight(child);

            //使用矩形，保留每个子View的布局信息
            //从左到右，从上到下，摆满一行，就在下一行起始再摆，典型的流布局。
            if (cursorLeft + childWidth > availableWidth + getPaddingLeft()) {
                cursorLeft = getPaddingLeft();
                cursorTop = cursorBottom;
            }

            Rect rect = new Rect(cursorLeft, cursorTop, cursorLeft + childWidth, cursorTop + childHeight);
            childRects.put(i, rect);

            // cursorBottom, updated next, tracks the tallest item in the current row so a wrapped
            // row starts below it.
            cursorLeft += childWidth;

            //取最大值
            cursorBottom = cursorTop + childHeight >= cursorBottom ? cursorTop + childHeight : cursorBottom;
        }
        this.contentHeight = cursorBottom - getPaddingTop();
        // Content 900 with padding 20 and 20 gives 940; AT_MOST 600 caps it to 600, EXACTLY uses
        // the spec size, UNSPECIFIED keeps 940. availableHeight then becomes 560 and the scroll
        // range is 900 - 560 = 340.
        int finalHeight = (cursorBottom - getPaddingTop()
                + getPaddingTop() + getPaddingBottom());
        //确定最终尺寸
        finalHeight
                = (heightMode == View.MeasureSpec.AT_MOST
                ? (finalHeight > selfHeight ? selfHeight : finalHeight)
                : (heightMode == View.MeasureSpec.EXACTLY ? selfHeight : finalHeight));

        //保存最终大小
        availableHeight = finalHeight - (getPaddingTop() + getPaddingBottom());

        //重新确定自身的大小
        setMeasuredDimension(selfWidth, finalHeight);
    }

    /**
     * Reports the whole distance as consumed but offsets no children, so horizontal drags never
     * move the content.
     */
    @Override
    public int scrollHorizontallyBy(int n, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return n;
    }

    /**
     * (手指)垂直滑动的具体实现
     * n 滑动的距离
     * recycler
     * state
     */
    @Override
    public int scrollVerticallyBy(int n, RecyclerView.Recycler recycler, RecyclerView.State state) {
        //手指向上滑，对应内容向上走，n就是正值；手指向下滑，n为负值
        //offset在0到(contentHeight - availableHeight)间变化
        int deltaY = 0;
        // When the content fits, deltaY stays 0 and nothing moves. Example with range 300: offset
        // 280 and n = 50 gives 330, clamped to 300, so deltaY is 20.
        if (contentHeight - availableHeight > 0) {
            int newOffset = scrollOffset + n;
            if (newOffset < 0) {//滑动距离太大了，校正为最小
                newOffset = 0;
            } else if (newOffset > contentHeight - availableHeight) {//滑动距离太大了，校正为最大
                newOffset = contentHeight - availableHeight;
            }
            deltaY = newOffset - scrollOffset;
            // Moves attached children directly without a relayout, which is why scrollOffset must
            // be updated to match for the next onLayoutChildren.
            offsetChildrenVertical(-deltaY);//注意这里是负号
            scrollOffset = newOffset;
        }
        // Returning n reports the full distance as consumed, leaving none for a nested-scrolling
        // parent; returning deltaY leaves the clamped-off part unconsumed.
        return passThrough ? n : deltaY;
    }

    /**
     * childViews keeps the removed views until the next onMeasure clears it.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        //清空所有
        removeAllViews();
    }
}
