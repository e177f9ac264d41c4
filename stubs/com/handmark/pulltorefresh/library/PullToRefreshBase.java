/*
 * Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library,
 * served by no registry this build can reach): wraps a scrollable view; pulling down at its top
 * (or up at its end) past a threshold refreshes, showing a label row at that end until
 * onRefreshComplete. Only the members the app calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** One end's indicator: a label row showing the pull, release or refreshing text. */
    private static final class LoadingRow implements ILoadingLayout {
        final TextView view;
        CharSequence pull = "";
        CharSequence refreshing = "";
        CharSequence release = "";

        LoadingRow(Context context) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setVisibility(GONE);
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            pull = pullLabel;
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            refreshing = refreshingLabel;
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            release = releaseLabel;
        }
    }

    /** Forwards to the rows of the ends asked for. */
    private static final class LoadingProxy implements ILoadingLayout {
        private final LoadingRow[] rows;

        LoadingProxy(LoadingRow... rows) {
            this.rows = rows;
        }

        @Override
        public void setPullLabel(CharSequence label) {
            for (LoadingRow r : rows) r.setPullLabel(label);
        }

        @Override
        public void setRefreshingLabel(CharSequence label) {
            for (LoadingRow r : rows) r.setRefreshingLabel(label);
        }

        @Override
        public void setReleaseLabel(CharSequence label) {
            for (LoadingRow r : rows) r.setReleaseLabel(label);
        }
    }

    private final T refreshableView;
    private final LoadingRow header;
    private final LoadingRow footer;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean refreshing;
    private float downY;
    private boolean pulling;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new LoadingRow(context);
        footer = new LoadingRow(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(header.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the view shows its first item at its top. */
    protected abstract boolean isReadyForPullStart();

    /** True when the view shows its last item at its bottom. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final Mode getMode() {
        return mode;
    }

    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        if (includeStart && includeEnd) {
            return new LoadingProxy(header, footer);
        }
        if (includeStart) {
            return new LoadingProxy(header);
        }
        if (includeEnd) {
            return new LoadingProxy(footer);
        }
        return new LoadingProxy();
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Ends the refresh: the indicator goes away. */
    public final void onRefreshComplete() {
        refreshing = false;
        // Both rows simply vanish, whereas the library scrolls its indicator back out of sight.
        header.view.setVisibility(GONE);
        footer.view.setVisibility(GONE);
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        LoadingRow row = fromStart ? header : footer;
        row.view.setText(row.refreshing);
        row.view.setVisibility(VISIBLE);
        // The listener is called at once; the library first scrolls the indicator into its
        // refreshing position and calls the listener when that scroll ends.
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing || mode == Mode.DISABLED || mode == Mode.MANUAL_REFRESH_ONLY) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            // Any vertical movement decides the pull here; the library first waits for the touch
            // slop and a mostly vertical drag.
            pulling = (dy > 0 && mode.permitsPullFromStart() && isReadyForPullStart())
                    || (dy < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd());
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With the list hidden behind its empty view no child takes the touch: it comes here from its first
        // event (taken when a pull could start), and its moves decide the pull as on their way to a child.
        if (!pulling && !onInterceptTouchEvent(ev)) {
            return super.onTouchEvent(ev)
                    || (ev.getAction() == MotionEvent.ACTION_DOWN && (isReadyForPullStart() || isReadyForPullEnd()));
        }
        float dy = ev.getY() - downY;
        boolean fromStart = dy > 0;
        LoadingRow row = fromStart ? header : footer;
        // The release point is a fixed 64dp of finger travel, whereas the library measures the
        // pull, reduced by its friction, against its loading layout's size.
        boolean past = Math.abs(dy) > 64 * getResources().getDisplayMetrics().density;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                row.view.setText(past ? row.release : row.pull);
                // Only a label row appears at this end and the content stays put; the library
                // instead slides its header or footer, with an arrow and a progress image, into
                // view as the finger moves.
                row.view.setVisibility(VISIBLE);
                return true;
            case MotionEvent.ACTION_UP:
                pulling = false;
                if (past) {
                    startRefresh(fromStart);
                } else {
                    row.view.setVisibility(GONE);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                row.view.setVisibility(GONE);
                return true;
            default:
                return true;
        }
    }
}
