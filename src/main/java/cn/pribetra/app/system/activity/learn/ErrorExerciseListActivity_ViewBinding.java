/*
 * Fills the seven view fields of an ErrorExerciseListActivity from a root view on construction,
 * and nulls them on unbind. The activity's refresh, empty and error helpers read these fields, and
 * several of them check for null.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;

public class ErrorExerciseListActivity_ViewBinding implements Unbinder {
    /**
     * Set only between construction and unbind; null marks the bindings as cleared.
     */
    private ErrorExerciseListActivity target;

    @UiThread
    public ErrorExerciseListActivity_ViewBinding(ErrorExerciseListActivity target, View source) {
        this.target = target;

        target.commonTitle = Utils.findRequiredViewAsType(source, R.id.common_title, "field 'commonTitle'", CommonTitleBar.class);
        // recycler_h is the tab row held in recyclerTitle; recycler, below, holds the exercise
        // list.
        target.recyclerTitle = Utils.findRequiredViewAsType(source, R.id.recycler_h, "field 'recyclerTitle'", RecyclerView.class);
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
        target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
        target.tvEelEmpty = Utils.findRequiredViewAsType(source, R.id.tv_eel_empty, "field 'tvEelEmpty'", TextView.class);
        target.llListCard = Utils.findRequiredViewAsType(source, R.id.ll_list_card, "field 'llListCard'", LinearLayout.class);
        target.llEmpty = Utils.findRequiredViewAsType(source, R.id.ll_empty, "field 'llEmpty'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ErrorExerciseListActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes a second unbind throw instead of running again.
        this.target = null;

        target.commonTitle = null;
        target.recyclerTitle = null;
        target.recycler = null;
        target.swipeRefresh = null;
        target.tvEelEmpty = null;
        target.llListCard = null;
        // Once tvEelEmpty is null, a late showError or showEmptyState call returns early without
        // touching views.
        target.llEmpty = null;
    }
}
