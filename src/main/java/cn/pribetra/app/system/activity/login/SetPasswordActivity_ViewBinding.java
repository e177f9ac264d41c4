/*
 * Binds the set-password layout to SetPasswordActivity. The constructor fills the activity's eight
 * view fields by id and gives debounced click listeners to the four views listed in its @OnClick:
 * back, the two delete icons and submit. All four listeners forward to onViewClicked. Those four
 * views are also kept here so that unbind can remove their listeners after nulling the activity's
 * fields. Unbind works once, and a second call throws.
 */
package cn.pribetra.app.system.activity.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class SetPasswordActivity_ViewBinding implements Unbinder {
    /**
     * Set until unbind, then null; that null is what makes a second unbind throw.
     */
    private SetPasswordActivity target;

    /**
     * These four fields hold the clickable views so their listeners can be removed even after the
     * activity's own fields have been nulled.
     */
    private View imgBackView;
    private View imgDeletePasswordView;
    private View imgDeleteNewpdView;
    private View tvSetPasswordView;

    /**
     * Must run on the main thread. Each lookup is required, so a layout missing any of these ids
     * throws here, with the quoted text naming the field.
     */
    @UiThread
    public SetPasswordActivity_ViewBinding(final SetPasswordActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
        target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
        imgBackView = view;
        // A debounced listener: after one click, clicks on any debounced view are ignored until
        // its re-enable task runs on the main thread, so one tap on submit sends one request.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                // Captures the final target parameter, which keeps the activity reachable through
                // this view until unbind removes the listener.
                target.onViewClicked(clickedView);
            }
        });
        // The title, both inputs and the error line have no click handler, so each is found and
        // type-checked in one call, and no reference is kept here.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.edConfirmPassword = Utils.findRequiredViewAsType(source, R.id.ed_confirm_password, "field 'edConfirmPassword'", EditText.class);
        target.edNewPassword = Utils.findRequiredViewAsType(source, R.id.ed_new_password, "field 'edNewPassword'", EditText.class);
        view = Utils.findRequiredView(source, R.id.img_delete_password, "field 'imgDeletePassword' and method 'onViewClicked'");
        target.imgDeletePassword = Utils.castView(view, R.id.img_delete_password, "field 'imgDeletePassword'", ImageView.class);
        imgDeletePasswordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.img_delete_newpd, "field 'imgDeleteNewpd' and method 'onViewClicked'");
        target.imgDeleteNewpd = Utils.castView(view, R.id.img_delete_newpd, "field 'imgDeleteNewpd'", ImageView.class);
        imgDeleteNewpdView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        target.tvErrorInfo = Utils.findRequiredViewAsType(source, R.id.tv_error_info, "field 'tvErrorInfo'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_set_password, "field 'tvSetPassword' and method 'onViewClicked'");
        target.tvSetPassword = Utils.castView(view, R.id.tv_set_password, "field 'tvSetPassword'", TextView.class);
        tvSetPasswordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        SetPasswordActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared first, so any repeat call throws even if a later step fails.
        this.target = null;

        // After this, activity code that touches these fields, such as a response callback writing
        // to tvErrorInfo, gets a NullPointerException.
        target.imgBack = null;
        target.tvTitle = null;
        target.edConfirmPassword = null;
        target.edNewPassword = null;
        target.imgDeletePassword = null;
        target.imgDeleteNewpd = null;
        target.tvErrorInfo = null;
        target.tvSetPassword = null;

        // Removing each listener drops the anonymous object holding the activity, and the stored
        // view is then released.
        imgBackView.setOnClickListener(null);
        imgBackView = null;
        imgDeletePasswordView.setOnClickListener(null);
        imgDeletePasswordView = null;
        imgDeleteNewpdView.setOnClickListener(null);
        imgDeleteNewpdView = null;
        tvSetPasswordView.setOnClickListener(null);
        tvSetPasswordView = null;
    }
}
