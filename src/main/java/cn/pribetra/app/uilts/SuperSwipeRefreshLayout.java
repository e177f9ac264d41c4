/*
 * Refresh layout that gives up a gesture to its children once the finger moves mostly sideways. On
 * down it records the start point. Moves beyond the touch slop that are more horizontal than
 * vertical latch a per-gesture flag. While the flag is set, interception is refused; up or cancel
 * clears it.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 当手指在横向方向的滑动明显大于纵向时，不再拦截，交给子视图处理。
 */
public class SuperSwipeRefreshLayout extends SwipeRefreshLayout {

    private float downX;
    private float downY;
    /**
     * System touch slop in pixels, so tiny jitters are not judged as horizontal.
     */
    private final int touchSlop;
    /** 同一手势内是否已判定为横向滑动 */
    private boolean swipeIntercepted;

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();
                // Each new gesture starts undecided.
                swipeIntercepted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once latched, the rest of the gesture never reaches super, so refresh cannot
                // take over mid-swipe.
                if (swipeIntercepted) {
                    // 横向手势已判定：一律不拦截
                    return false;
                }
                float dy = ev.getY();
                float dx = Math.abs(ev.getX() - downX);
                float dyAbs = Math.abs(dy - downY);
                // With slop 8, dx 20 and dy 5 is horizontal; dx 20 and dy 30 falls through to
                // normal refresh handling.
                if (dx > touchSlop && dx > dyAbs) {
                    swipeIntercepted = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swipeIntercepted = false;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
