/*
 * Binds OfflineVideoPlayActivity's player field to the R.id.video_player view found in the given
 * source view, and clears that field on unbind.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.video.GFVideoPlayer;

public class OfflineVideoPlayActivity_ViewBinding implements Unbinder {
    private OfflineVideoPlayActivity target;

    @UiThread
    public OfflineVideoPlayActivity_ViewBinding(OfflineVideoPlayActivity target, View source) {
        this.target = target;

        // Throws if the view is missing or is not a GFVideoPlayer.
        target.detailPlayer = Utils.findRequiredViewAsType(source, R.id.video_player, "field 'detailPlayer'", GFVideoPlayer.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        OfflineVideoPlayActivity target = this.target;
        // unbind works only once; a second call throws because target has been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.detailPlayer = null;
    }
}
