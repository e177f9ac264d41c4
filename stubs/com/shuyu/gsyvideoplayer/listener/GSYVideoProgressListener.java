package com.shuyu.gsyvideoplayer.listener;

/**
 * Stand-in for the video player library's progress listener (the library is served by no
 * registry): told the play progress in percent and the position and duration in milliseconds.
 */
public interface GSYVideoProgressListener {
    void onProgress(int progress, int secProgress, int currentPosition, int duration);
}
