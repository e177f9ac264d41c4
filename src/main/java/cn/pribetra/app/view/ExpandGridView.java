/*
 * A GridView that grows tall enough to show all of its rows instead of scrolling. onMeasure first
 * lets GridView measure against a very large AT_MOST height, then raises the result to a computed
 * height: the padding plus the row count times the item height plus the spacing between rows. The
 * item height comes from the first child with a usable height, then from a cached value, and
 * finally from measuring the adapter's first view. If the first pass finds no children, one
 * relayout is posted so that the height can be computed again once children exist.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;

public class ExpandGridView extends GridView {

    /**
     * One-shot flag that is never reset, so each instance posts at most one deferred relayout.
     */
    private boolean layoutRequested = false;
    /**
     * The last height read from a real child, reused while the grid has no children, for example
     * during a pass where rows are being rebuilt.
     */
    private int cachedChildHeight = 0;

    public ExpandGridView(Context context) {
        super(context);
    }

    public ExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Example: with top and bottom padding of 8, 3 rows, an item height of 100 and vertical
     * spacing of 10, the result is 8 + 300 + 20 + 8 = 336. A result of 0, including after any
     * exception, leaves GridView's own measured height in place.
     */
    private int getExpandedHeight() {
        try {
            int rowCount = getRowCount();
            if (rowCount <= 0) {
                return 0;
            }

            int itemHeight = getItemHeight();
            if (itemHeight <= 0) {
                return 0;
            }

            return getPaddingTop()
                    + rowCount * itemHeight
                    + Math.max(0, rowCount - 1) * getVerticalSpacing()
                    + getPaddingBottom();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Measures a fresh first item, created with no convertView, at most one column wide and with
     * unbounded height, and takes its height as the height of every row. Example: a measured width
     * of 400, no padding, 3 columns and horizontal spacing of 20 give 400 - 40 = 360, so each
     * column is 120 wide.
     */
    private int measureItemHeight() {
        int itemHeight = 0;
        try {
            Adapter adapter = getAdapter();
            if (adapter == null || adapter.getCount() <= 0) {
                return 0;
            }

            // The column count is clamped to at least 1 so that the later division never divides
            // by zero or a negative number.
            int columns = Math.max(1, getNumColumns());
            int horizontalSpacing = getHorizontalSpacing() * Math.max(0, columns - 1);
            int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - horizontalSpacing;
            if (availableWidth <= 0) {
                return 0;
            }

            View child = adapter.getView(0, null, this);
            if (child == null) {
                return 0;
            }

            child.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth / columns, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            itemHeight = child.getMeasuredHeight();
        } catch (Throwable ignored) {
            return 0;
        }
        return itemHeight;
    }

    private int getRowCount() {
        Adapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 0) {
            return 0;
        }

        int columns = Math.max(1, getNumColumns());
        // Ceiling division: 7 items in 3 columns gives (7 + 2) / 3 = 3 rows.
        return (adapter.getCount() + columns - 1) / columns;
    }

    /**
     * The first child with a positive fixed layout height, or failing that a positive laid-out
     * height, decides the item height and refreshes the cache. This assumes that all rows are the
     * same height.
     */
    private int getItemHeight() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) {
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                if (layoutParams != null && layoutParams.height > 0) {
                    cachedChildHeight = layoutParams.height;
                    return layoutParams.height;
                }
                if (child.getHeight() > 0) {
                    cachedChildHeight = child.getHeight();
                    return child.getHeight();
                }
            }
        }
        if (cachedChildHeight > 0) {
            return cachedChildHeight;
        }
        return measureItemHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, since its top two
        // bits hold the mode; combined with AT_MOST, it lets GridView report its full content
        // height instead of a scrollable window.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

        int expandedHeight = getExpandedHeight();
        // The measured height is only ever raised, never lowered below what GridView measured.
        if (expandedHeight > getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredWidth(), expandedHeight);
        }

        // Children may not exist yet on the first pass; measure again once they are laid out
        if (!layoutRequested && getChildCount() == 0 && getRowCount() > 0) {
            // The flag is set before posting so that repeated measure passes with no children
            // queue only one runnable, and post defers requestLayout until after the current
            // layout pass.
            layoutRequested = true;
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }
}
