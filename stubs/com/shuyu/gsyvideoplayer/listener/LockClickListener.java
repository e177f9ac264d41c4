package com.shuyu.gsyvideoplayer.listener;

import android.view.View;

/**
 * Stand-in for the video player library's lock listener (the library is served by no registry):
 * told when the user locks or unlocks the player's controls.
 */
public interface LockClickListener {
    void onClick(View view, boolean lock);
}
