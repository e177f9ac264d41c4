/*
 * Connects LearnExerciseFragment's annotated fields to the views of its inflated layout and routes
 * clicks on the three clickable text views to onViewClicked. The constructor finds each view by
 * id, with findRequiredView throwing when one is missing. It keeps the three clickable views so
 * that unbind can detach their listeners. unbind reverses this: it nulls every field it set and
 * clears the listeners.
 */
package cn.pribetra.app.system.fragment.learn;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class LearnExerciseFragment_ViewBinding implements Unbinder {
    /**
     * This is null after unbind, which is how a second unbind is detected.
     */
    private LearnExerciseFragment target;

    /**
     * These are held only so unbind can remove the click listeners it added.
     */
    private View viewContinueAnswer;
    private View viewLookError;
    private View viewComment;

    @UiThread
    public LearnExerciseFragment_ViewBinding(final LearnExerciseFragment target, View source) {
        this.target = target;

        target.tvUserProgress = Utils.findRequiredViewAsType(source, R.id.tv_user_progress, "field 'tvUserProgress'", TextView.class);
        target.tvUserRate = Utils.findRequiredViewAsType(source, R.id.tv_user_rate, "field 'tvUserRate'", TextView.class);
        target.tvUserRanking = Utils.findRequiredViewAsType(source, R.id.tv_user_ranking, "field 'tvUserRanking'", TextView.class);
        viewContinueAnswer = Utils.findRequiredView(source, R.id.tv_continue_answer, "field 'tvContinueAnswer' and method 'onViewClicked'");
        target.tvContinueAnswer = Utils.castView(viewContinueAnswer, R.id.tv_continue_answer, "field 'tvContinueAnswer'", TextView.class);
        // ButterKnife's debouncing listener drops a repeat click that arrives before its re-enable
        // post runs, so a quick double tap does not start two screens.
        viewContinueAnswer.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });

        target.recyclerViewH = Utils.findRequiredViewAsType(source, R.id.recycler_h, "field 'recyclerViewH'", RecyclerView.class);
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
        viewLookError = Utils.findRequiredView(source, R.id.tv_look_error, "field 'tvLookError' and method 'onViewClicked'");
        target.tvLookError = Utils.castView(viewLookError, R.id.tv_look_error, "field 'tvLookError'", TextView.class);
        viewLookError.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });

        viewComment = Utils.findRequiredView(source, R.id.tv_comment, "field 'tvComment' and method 'onViewClicked'");
        target.tvComment = Utils.castView(viewComment, R.id.tv_comment, "field 'tvComment'", TextView.class);
        viewComment.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });

        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefreshlayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LearnExerciseFragment target = this.target;
        // A second call finds target already null and throws.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        // The target is cleared first so that any repeated call hits the check above.
        this.target = null;


        target.tvUserProgress = null;
        target.tvUserRate = null;
        target.tvUserRanking = null;
        target.tvContinueAnswer = null;
        target.recyclerViewH = null;
        target.recycler = null;
        target.tvLookError = null;
        target.tvComment = null;
        target.swipeRefreshLayout = null;

        // The listeners are detached before the references are dropped, so the views no longer
        // call into the fragment.
        viewContinueAnswer.setOnClickListener(null);
        viewContinueAnswer = null;
        viewLookError.setOnClickListener(null);
        viewLookError = null;
        viewComment.setOnClickListener(null);
        viewComment = null;

    }
}
