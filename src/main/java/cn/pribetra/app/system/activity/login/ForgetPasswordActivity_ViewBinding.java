/*
 * Connects the forgot-password layout's views to fields of ForgetPasswordActivity and sends clicks
 * on three of them to its one onViewClicked handler. The constructor must run on the UI thread
 * with a source view that holds every listed id. unbind undoes all of this exactly once.
 */
package cn.pribetra.app.system.activity.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class ForgetPasswordActivity_ViewBinding implements Unbinder {
    /**
     * Holds the bound activity until unbind, where setting it to null marks the bindings as
     * cleared.
     */
    private ForgetPasswordActivity target;

    /**
     * The clickable views are kept here as well as in the target's fields, so unbind can still
     * detach their listeners after nulling those fields.
     */
    private View viewImgBack;

    private View viewGetForgetSms;

    private View viewForgetNext;

    @UiThread
    public ForgetPasswordActivity_ViewBinding(final ForgetPasswordActivity target, View source) {
        this.target = target;

        View view;
        // Throws if the id is missing from source; the description string goes into that error
        // message.
        view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
        target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
        viewImgBack = view;
        // A debouncing listener ignores rapid repeat clicks rather than calling the handler for
        // each one.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The clicked view is passed on because it is the only thing the shared handler
                // can use to tell the three sources apart.
                target.onViewClicked(v);
            }
        });
        // Views with no click binding are looked up and cast in a single call.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.edUserPhone = Utils.findRequiredViewAsType(source, R.id.ed_user_phone, "field 'edUserPhone'", EditText.class);
        target.edForgetSms = Utils.findRequiredViewAsType(source, R.id.ed_forget_sms, "field 'edForgetSms'", EditText.class);
        view = Utils.findRequiredView(source, R.id.tv_get_forget_sms, "field 'tvGetForgetSms' and method 'onViewClicked'");
        target.tvGetForgetSms = Utils.castView(view, R.id.tv_get_forget_sms, "field 'tvGetForgetSms'", TextView.class);
        viewGetForgetSms = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_forget_next, "field 'tvForgetNext' and method 'onViewClicked'");
        target.tvForgetNext = Utils.castView(view, R.id.tv_forget_next, "field 'tvForgetNext'", TextView.class);
        viewForgetNext = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.tvErrorInfo = Utils.findRequiredViewAsType(source, R.id.tv_error_info, "field 'tvErrorInfo'", TextView.class);
        // The tv_bind_hint id must belong to a LinearLayout in the layout, or this cast fails at
        // bind time.
        target.bindHintCard = Utils.findRequiredViewAsType(source, R.id.tv_bind_hint, "field 'bindHintCard'", LinearLayout.class);
        target.tvFootNote = Utils.findRequiredViewAsType(source, R.id.tv_foot_note, "field 'tvFootNote'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ForgetPasswordActivity target = this.target;
        // A second unbind call lands here and throws instead of quietly doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgBack = null;
        target.tvTitle = null;
        target.edUserPhone = null;
        target.edForgetSms = null;
        target.tvGetForgetSms = null;
        target.tvForgetNext = null;
        target.tvErrorInfo = null;
        target.bindHintCard = null;
        target.tvFootNote = null;

        // Each anonymous listener captures target, so removing it stops the views from keeping the
        // activity reachable.
        viewImgBack.setOnClickListener(null);
        viewImgBack = null;
        viewGetForgetSms.setOnClickListener(null);
        viewGetForgetSms = null;
        viewForgetNext.setOnClickListener(null);
        viewForgetNext = null;
    }
}
