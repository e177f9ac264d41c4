/*
 * Binds the activity's annotated view fields. The constructor looks up seven views by id in the
 * given root view, casts each to its field's type and assigns it to the activity's package-visible
 * fields; a missing view or a wrong type makes the lookup fail. unbind sets the same fields to
 * null and can run only once per binding.
 */
package cn.pribetra.app.system.activity.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

import com.google.android.material.tabs.TabLayout;

public class AllCourseActivity_ViewBinding implements Unbinder {
    /**
     * Holds the bound activity until unbind; null means the bindings are already cleared.
     */
    private AllCourseActivity target;

    @UiThread
    public AllCourseActivity_ViewBinding(AllCourseActivity target, View source) {
        this.target = target;

        // The quoted field name goes into the failure message if the view is missing or has the
        // wrong type.
        target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.imgSearch = Utils.findRequiredViewAsType(source, R.id.img_search, "field 'imgSearch'", ImageView.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
        target.rlvTwoRecycler = Utils.findRequiredViewAsType(source, R.id.rlv_two_recycler, "field 'rlvTwoRecycler'", RecyclerView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AllCourseActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is cleared before the fields, so a second unbind call hits the check above
        // and throws.
        this.target = null;

        target.imgBack = null;
        target.tvTitle = null;
        target.imgSearch = null;
        target.tabLayout = null;
        target.rlvTwoRecycler = null;
        target.recyclerView = null;
        target.refreshLayout = null;
    }
}
