package app.ui.listeners;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Maps AppBarLayout offset updates to three states and calls onStateChanged only when the state
 * differs from the one last recorded.
 */
public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Starts as IDLE, so a first offset between the two ends raises no callback, while fully
     * expanded or collapsed does.
     */
    private AppBarState currentState = AppBarState.IDLE;

    public enum AppBarState {
        EXPANDED,
        COLLAPSED,
        IDLE
    }


    @Override
    public final void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
        AppBarState nextState;
        if (verticalOffset == 0) {
            nextState = AppBarState.EXPANDED;
            if (currentState != nextState) {
                onStateChanged(appBar, nextState);
            }
        } else if (Math.abs(verticalOffset) >= appBar.getTotalScrollRange()) {
            nextState = AppBarState.COLLAPSED;
            if (currentState != nextState) {
                onStateChanged(appBar, nextState);
            }
        } else {
            nextState = AppBarState.IDLE;
            if (currentState != nextState) {
                onStateChanged(appBar, nextState);
            }
        }
        // Recorded on every update, so repeated offsets within one state raise no further
        // callbacks.
        currentState = nextState;
    }

    /**
     * 状态改变回调
     *
     * @param appBarLayout AppBarLayout
     * @param state        AppBarState
     */
    public abstract void onStateChanged(AppBarLayout appBarLayout, AppBarState state);


}
