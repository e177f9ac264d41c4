/*
 * Binds the login screen's views into a LoginActivity. The constructor finds each view under the
 * given root by resource id, stores it in the activity's matching field, and gives every clickable
 * view a debounced listener. Each listener forwards to the one target.onViewClicked handler, which
 * has to tell the views apart by id. The clickable views are also kept in this object so that
 * unbind can detach their listeners after it clears the activity's fields. The constructor runs
 * once to bind, and unbind may then run only once, because a second call throws.
 */
package cn.pribetra.app.system.activity.login;

import android.view.View;
import android.widget.CheckBox;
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

/**
 * Implements Unbinder so the activity's owner can release every binding that the constructor made
 * with a single unbind call.
 */
public class LoginActivity_ViewBinding implements Unbinder {
    /**
     * Stays set from construction until unbind, which sets it to null; unbind uses that null to
     * detect a repeated call.
     */
    private LoginActivity target;

    /**
     * This field and the fifteen below hold the sixteen views that got a click listener. Unbind
     * needs its own references because it nulls the activity's fields first, and the agreement row
     * has no activity field at all.
     */
    private View imgLoginCloseView;
    private View tvSegSmsView;
    private View tvSegPwdView;
    private View tvOneKeyLoginView;
    private View edUserPhoneView;
    private View imgDeletePhoneView;
    private View tvGetSmsView;
    private View imgDeletePasswordView;
    private View imgDeleteSmsView;
    private View tvForgetPasswordView;
    private View imgWxLoginView;
    private View imgQqLoginView;
    private View tvLoginView;
    private View loginAgreementView;
    private View loginPolicyView;
    private View agreementRowView;

    /**
     * Must be called on the main thread. Every id here is required: if the layout lacks one,
     * findRequiredView throws, and the quoted description names the field or method that needed
     * it.
     */
    @UiThread
    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        // Scratch variable reused for each view that needs both a field and a click listener.
        View view;
        // Two-step lookup for views that are both stored and clickable: findRequiredView returns
        // the raw View for the listener, and castView checks it against ImageView, throwing if the
        // layout element has another type.
        view = Utils.findRequiredView(source, R.id.img_login_close, "field 'imgLoginClose' and method 'onViewClicked'");
        target.imgLoginClose = Utils.castView(view, R.id.img_login_close, "field 'imgLoginClose'", ImageView.class);
        imgLoginCloseView = view;
        // DebouncingOnClickListener keeps one enabled flag shared by every instance. After a click
        // it ignores further clicks, on this or any other debounced view, until its re-enable task
        // runs on the main thread, so a fast double tap reaches onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                // The anonymous listener captures the final target parameter, so the view keeps
                // the activity reachable until unbind removes this listener.
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_seg_sms, "field 'tvSegSms' and method 'onViewClicked'");
        target.tvSegSms = Utils.castView(view, R.id.tv_seg_sms, "field 'tvSegSms'", TextView.class);
        tvSegSmsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_seg_pwd, "field 'tvSegPwd' and method 'onViewClicked'");
        target.tvSegPwd = Utils.castView(view, R.id.tv_seg_pwd, "field 'tvSegPwd'", TextView.class);
        tvSegPwdView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        // Views with no click handler use findRequiredViewAsType, which does the lookup and type
        // check in one call; no listener reference is kept for them.
        target.tvLoginHint = Utils.findRequiredViewAsType(source, R.id.tv_login_hint, "field 'tvLoginHint'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_one_key_login, "field 'tvOneKeyLogin' and method 'onViewClicked'");
        target.tvOneKeyLogin = Utils.castView(view, R.id.tv_one_key_login, "field 'tvOneKeyLogin'", TextView.class);
        tvOneKeyLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        // The phone input is an EditText but is also clickable, so taps on it reach onViewClicked
        // as well as placing the cursor.
        view = Utils.findRequiredView(source, R.id.ed_user_phone, "field 'edUserPhone' and method 'onViewClicked'");
        target.edUserPhone = Utils.castView(view, R.id.ed_user_phone, "field 'edUserPhone'", EditText.class);
        edUserPhoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.img_delete_phone, "field 'imgDeletePhone' and method 'onViewClicked'");
        target.imgDeletePhone = Utils.castView(view, R.id.img_delete_phone, "field 'imgDeletePhone'", ImageView.class);
        imgDeletePhoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        target.edUserSms = Utils.findRequiredViewAsType(source, R.id.ed_user_sms, "field 'edUserSms'", EditText.class);
        view = Utils.findRequiredView(source, R.id.tv_get_sms, "field 'tvGetSms' and method 'onViewClicked'");
        target.tvGetSms = Utils.castView(view, R.id.tv_get_sms, "field 'tvGetSms'", TextView.class);
        tvGetSmsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        target.edUserPassword = Utils.findRequiredViewAsType(source, R.id.ed_user_password, "field 'edUserPassword'", EditText.class);
        view = Utils.findRequiredView(source, R.id.img_delete_password, "field 'imgDeletePassword' and method 'onViewClicked'");
        target.imgDeletePassword = Utils.castView(view, R.id.img_delete_password, "field 'imgDeletePassword'", ImageView.class);
        imgDeletePasswordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.img_delete_sms, "field 'imgDeleteSms' and method 'onViewClicked'");
        target.imgDeleteSms = Utils.castView(view, R.id.img_delete_sms, "field 'imgDeleteSms'", ImageView.class);
        imgDeleteSmsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_forget_password, "field 'tvForgetPassword' and method 'onViewClicked'");
        target.tvForgetPassword = Utils.castView(view, R.id.tv_forget_password, "field 'tvForgetPassword'", TextView.class);
        tvForgetPasswordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        target.cbRememberPassword = Utils.findRequiredViewAsType(source, R.id.cb_remember_password, "field 'cbRememberPassword'", CheckBox.class);
        target.tvErrorHint = Utils.findRequiredViewAsType(source, R.id.tv_error_hint, "field 'tvErrorHint'", TextView.class);
        view = Utils.findRequiredView(source, R.id.img_wx_login, "field 'imgWxLogin' and method 'onViewClicked'");
        target.imgWxLogin = Utils.castView(view, R.id.img_wx_login, "field 'imgWxLogin'", ImageView.class);
        imgWxLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.img_qq_login, "field 'imgQqLogin' and method 'onViewClicked'");
        target.imgQqLogin = Utils.castView(view, R.id.img_qq_login, "field 'imgQqLogin'", ImageView.class);
        imgQqLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_login, "field 'tvLogin' and method 'onViewClicked'");
        target.tvLogin = Utils.castView(view, R.id.tv_login, "field 'tvLogin'", TextView.class);
        tvLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        target.edInviteCode = Utils.findRequiredViewAsType(source, R.id.ed_invite_code, "field 'edInviteCode'", EditText.class);
        target.rlSmsLogin = Utils.findRequiredViewAsType(source, R.id.rl_sms_login, "field 'rlSmsLogin'", LinearLayout.class);
        target.rlPasswordLogin = Utils.findRequiredViewAsType(source, R.id.rl_password_login, "field 'rlPasswordLogin'", LinearLayout.class);
        // Found with plain findRequiredView and no castView, so no type check is made and any view
        // type with this id is accepted.
        target.flAgreeCheck = Utils.findRequiredView(source, R.id.fl_agree_check, "field 'flAgreeCheck'");
        target.ivAgreeCheck = Utils.findRequiredViewAsType(source, R.id.iv_agree_check, "field 'ivAgreeCheck'", ImageView.class);
        // castView requires this element to be a TextView or a subclass of it; the layout element
        // with this id must satisfy that, or binding fails here.
        view = Utils.findRequiredView(source, R.id.ll_login_agreement, "field 'loginAgreement' and method 'onViewClicked'");
        target.loginAgreement = Utils.castView(view, R.id.ll_login_agreement, "field 'loginAgreement'", TextView.class);
        loginAgreementView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_login_policy, "field 'loginPolicy' and method 'onViewClicked'");
        target.loginPolicy = Utils.castView(view, R.id.ll_login_policy, "field 'loginPolicy'", TextView.class);
        loginPolicyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        // The field name differs from the id: the lookup goes by cb_all alone, and the description
        // string is used only in the error message.
        target.agreementClick = Utils.findRequiredViewAsType(source, R.id.cb_all, "field 'agreementClick'", CheckBox.class);
        // This row is bound only for clicks. It gets no activity field, so agreementRowView is the
        // only reference to it in this code.
        view = Utils.findRequiredView(source, R.id.ll_agree_row, "method 'onViewClicked'");
        agreementRowView = view;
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
        // A local copy is taken so the activity's fields can still be reached after this.target is
        // set to null.
        LoginActivity target = this.target;
        // A second unbind finds target already null and throws IllegalStateException instead of
        // clearing anything twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before any other step, so if a later step throws, a repeat call still throws
        // rather than partly running again.
        this.target = null;

        // Every activity field is nulled, including the fields of non-clickable views. From here
        // on, any activity code that touches one of these fields gets a NullPointerException.
        target.imgLoginClose = null;
        target.tvSegSms = null;
        target.tvSegPwd = null;
        target.tvLoginHint = null;
        target.tvOneKeyLogin = null;
        target.edUserPhone = null;
        target.imgDeletePhone = null;
        target.edUserSms = null;
        target.tvGetSms = null;
        target.edUserPassword = null;
        target.imgDeletePassword = null;
        target.imgDeleteSms = null;
        target.tvForgetPassword = null;
        target.cbRememberPassword = null;
        target.tvErrorHint = null;
        target.imgWxLogin = null;
        target.imgQqLogin = null;
        target.tvLogin = null;
        target.edInviteCode = null;
        target.rlSmsLogin = null;
        target.rlPasswordLogin = null;
        target.flAgreeCheck = null;
        target.ivAgreeCheck = null;
        target.loginAgreement = null;
        target.loginPolicy = null;
        target.agreementClick = null;

        // Removing each listener drops the anonymous object that captured the activity, and
        // nulling the stored view drops this binding's own hold on the view hierarchy.
        imgLoginCloseView.setOnClickListener(null);
        imgLoginCloseView = null;
        tvSegSmsView.setOnClickListener(null);
        tvSegSmsView = null;
        tvSegPwdView.setOnClickListener(null);
        tvSegPwdView = null;
        tvOneKeyLoginView.setOnClickListener(null);
        tvOneKeyLoginView = null;
        edUserPhoneView.setOnClickListener(null);
        edUserPhoneView = null;
        imgDeletePhoneView.setOnClickListener(null);
        imgDeletePhoneView = null;
        tvGetSmsView.setOnClickListener(null);
        tvGetSmsView = null;
        imgDeletePasswordView.setOnClickListener(null);
        imgDeletePasswordView = null;
        imgDeleteSmsView.setOnClickListener(null);
        imgDeleteSmsView = null;
        tvForgetPasswordView.setOnClickListener(null);
        tvForgetPasswordView = null;
        imgWxLoginView.setOnClickListener(null);
        imgWxLoginView = null;
        imgQqLoginView.setOnClickListener(null);
        imgQqLoginView = null;
        tvLoginView.setOnClickListener(null);
        tvLoginView = null;
        loginAgreementView.setOnClickListener(null);
        loginAgreementView = null;
        loginPolicyView.setOnClickListener(null);
        loginPolicyView = null;
        // The agreement row is only reachable through this reference, so this is the only place
        // its listener can be removed.
        agreementRowView.setOnClickListener(null);
        agreementRowView = null;
    }
}
