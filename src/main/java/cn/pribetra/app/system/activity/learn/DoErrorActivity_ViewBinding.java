/*
 * Connects the activity's view fields to the inflated layout and routes taps on the answer card
 * and the collect area to onViewClicked; unbind undoes both. Required lookups throw while binding
 * if a view id is missing or has the wrong type, instead of leaving a null field.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;

public class DoErrorActivity_ViewBinding implements Unbinder {
    private DoErrorActivity target;
    private View answerCardView;
    private View collectView;

    @UiThread
    public DoErrorActivity_ViewBinding(DoErrorActivity target, View source) {
        this.target = target;
        target.commonTitle=Utils.findRequiredViewAsType(source, R.id.common_title, "field 'commonTitle'", CommonTitleBar.class);
        target.imgCollect=Utils.findRequiredViewAsType(source, R.id.img_collect, "field 'imgCollect'", ImageView.class);
        target.tvCollectState=Utils.findRequiredViewAsType(source, R.id.tv_collect_state, "field 'tvCollectState'", TextView.class);
        // One lookup serves both the tvAnswerCard field and its click handler; the collect area is
        // bound only for clicks and gets no field.
        View view=Utils.findRequiredView(source, R.id.tv_answer_card, "field 'tvAnswerCard' and method 'onViewClicked'");
        target.tvAnswerCard=Utils.castView(view, R.id.tv_answer_card, "field 'tvAnswerCard'", TextView.class);
        this.answerCardView=view;
        // The debouncing listener drops further clicks until the main thread runs its next posted
        // task, so a double tap opens a single report.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view=Utils.findRequiredView(source, R.id.ll_collect, "method 'onViewClicked'");
        this.collectView=view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
    }

    @CallSuper
    public void unbind() {
        DoErrorActivity doErrorActivity = this.target;
        // A second unbind throws, since the first clears target.
        if (doErrorActivity == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        doErrorActivity.commonTitle = null;
        doErrorActivity.imgCollect = null;
        doErrorActivity.tvCollectState = null;
        doErrorActivity.tvAnswerCard = null;
        // Listeners are removed so the views no longer reach the activity through them.
        this.answerCardView.setOnClickListener(null);
        this.answerCardView = null;
        this.collectView.setOnClickListener(null);
        this.collectView = null;
    }
}
