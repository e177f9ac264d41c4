/*
 * Connects the activity's annotated fields to layout views by id and sends clicks on the failure
 * panel to onNetfailClick through a debouncing listener. unbind nulls those fields and removes the
 * listener, and a second unbind throws.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class FreeCourseManyDetails_ViewBinding implements Unbinder {
    /**
     * Nulled in unbind and used as the already-cleared flag.
     */
    private FreeCourseManyDetails target;

    /**
     * Kept separately so unbind can still clear the listener after the target's own field is
     * nulled.
     */
    private View netfailView;

    @UiThread
    public FreeCourseManyDetails_ViewBinding(final FreeCourseManyDetails target, View source) {
        this.target = target;

        // Each lookup fails when the id is missing or the view has the wrong type; the quoted text
        // names the field in that error.
        target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
        target.tvAcName = Utils.findRequiredViewAsType(source, R.id.tv_ac_name, "field 'tvAcName'", TextView.class);
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.rlFreeEmpty = Utils.findRequiredView(source, R.id.rl_free_empty, "field 'rlFreeEmpty'");
        View view = Utils.findRequiredView(source, R.id.rl_free_netfail, "field 'rlFreeNetfail' and method 'onNetfailClick'");
        target.rlFreeNetfail = view;
        netfailView = view;
        // Debouncing filters rapid repeat taps before onNetfailClick runs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onNetfailClick(clicked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        FreeCourseManyDetails target = this.target;
        // A second unbind throws instead of clearing fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgBack = null;
        target.tvAcName = null;
        target.recycler = null;
        target.refreshLayout = null;
        target.rlFreeEmpty = null;
        target.rlFreeNetfail = null;

        // Clears whatever listener the panel holds now, including one that showLoginRequired or
        // showNetError installed.
        netfailView.setOnClickListener(null);
        netfailView = null;
    }
}
