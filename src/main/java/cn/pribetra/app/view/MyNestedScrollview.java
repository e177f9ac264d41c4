/*
 * A NestedScrollView that intercepts a touch stream as soon as the finger has moved vertically
 * more than the system touch slop from where it went down. Horizontal movement alone never
 * triggers this; every other case falls through to NestedScrollView's own handling.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.widget.NestedScrollView;

public class MyNestedScrollview extends NestedScrollView {
    private int downRawX;
    private int downRawY;
    private int touchSlop;

    public MyNestedScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        //滑动距离的阈值
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //垂直方向滑动距离大于阈值时拦截
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = (int) ev.getRawX();
                downRawY = (int) ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                int moveRawY = (int) ev.getRawY();

                // Raw screen coordinates are compared, so this view's own scrolling does not
                // affect the check. With a slop of 24 px, a 30 px vertical move returns true and
                // the child receives ACTION_CANCEL.
                if (Math.abs(moveRawY - downRawY) > touchSlop) {
                    return true;
                }
                break;

            default:
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
