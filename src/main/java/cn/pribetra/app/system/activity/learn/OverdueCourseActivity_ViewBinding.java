/*
 * Binds the back image and the course list of OverdueCourseActivity from the given source view,
 * and sets both fields back to null on unbind.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class OverdueCourseActivity_ViewBinding implements Unbinder {
    private OverdueCourseActivity target;

    @UiThread
    public OverdueCourseActivity_ViewBinding(OverdueCourseActivity target, View source) {
        this.target = target;

        // Each lookup throws if its view is missing or has a different type.
        target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        OverdueCourseActivity target = this.target;
        // A second unbind throws, since the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgBack = null;
        target.recycler = null;
    }
}
