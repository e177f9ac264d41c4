/*
 * Connects the comment screen's six view fields to views found by id under a source view, and
 * clears them again on unbind. The constructor needs the layout to exist already, because each
 * lookup requires the view to be present with the stated type. Unbind may be called only once.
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
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.StarRatingView;

public class StudentCommentActivity_ViewBinding implements Unbinder {
    private StudentCommentActivity target;

    @UiThread
    public StudentCommentActivity_ViewBinding(StudentCommentActivity target, View source) {
        this.target = target;

        // The quoted field name is used in the error raised when the view is missing or has a
        // different type.
        target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
        target.tvCourseRat = Utils.findRequiredViewAsType(source, R.id.tv_course_rat, "field 'tvCourseRat'", TextView.class);
        target.starHeadRating = Utils.findRequiredViewAsType(source, R.id.star_head_rating, "field 'starHeadRating'", StarRatingView.class);
        target.tvCommentNum = Utils.findRequiredViewAsType(source, R.id.tv_comment_num, "field 'tvCommentNum'", TextView.class);
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
        target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        StudentCommentActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropping the target first makes a second unbind hit the check above and throw, instead
        // of nulling the fields twice.
        this.target = null;

        target.imgBack = null;
        target.tvCourseRat = null;
        target.starHeadRating = null;
        target.tvCommentNum = null;
        target.recycler = null;
        target.swipeRefresh = null;
    }
}
