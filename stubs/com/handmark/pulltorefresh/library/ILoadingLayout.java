/*
 * Stand-in for Android-PullToRefresh's ILoadingLayout (com.handmark.pulltorefresh.library, served
 * by no registry this build can reach): the texts the pull indicator shows.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
