/*
 * Connects ModifyPasswordActivity's annotated fields to the views in its layout and routes taps
 * back into the activity. The constructor looks up each view by id in source and assigns it to the
 * matching field. For the five clickable views it also installs a DebouncingOnClickListener that
 * calls onViewClicked, and it keeps those five views in fields here. unbind reverses this work by
 * clearing the activity's view fields and detaching the listeners from the kept views, and it can
 * succeed only once per binding.
 */
package cn.pribetra.app.system.activity.min;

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

public class ModifyPasswordActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses the null state to detect a second call.
   */
  private ModifyPasswordActivity target;

  /**
   * Kept only so unbind can remove the click listener set on this view; the other four view fields
   * below serve the same purpose.
   */
  private View viewImgBack;

  private View viewImgDeleteOldPassword;

  private View viewImgDeleteNewPassword;

  private View viewImgDeletePassword;

  private View viewTvSetPassword;

  @UiThread
  public ModifyPasswordActivity_ViewBinding(final ModifyPasswordActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws an exception naming the field and method from the description string
    // when the id is absent, so a layout missing any of these views stops binding here.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    // castView checks that the found view is an ImageView and uses the same description in its
    // error message.
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    viewImgBack = view;
    // The debouncing listener drops taps that arrive in quick succession, so a burst of taps on
    // back reaches onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Views without a click handler are looked up and type-checked in a single call.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvOldPassword = Utils.findRequiredViewAsType(source, R.id.tv_old_password, "field 'tvOldPassword'", TextView.class);
    target.edOldPassword = Utils.findRequiredViewAsType(source, R.id.ed_old_password, "field 'edOldPassword'", EditText.class);
    target.tvNewPassword = Utils.findRequiredViewAsType(source, R.id.tv_new_password, "field 'tvNewPassword'", TextView.class);
    target.edNewPassword = Utils.findRequiredViewAsType(source, R.id.ed_new_password, "field 'edNewPassword'", EditText.class);
    target.tvConfirmPassword = Utils.findRequiredViewAsType(source, R.id.tv_confirm_password, "field 'tvConfirmPassword'", TextView.class);
    target.edConfirmPassword = Utils.findRequiredViewAsType(source, R.id.ed_confirm_password, "field 'edConfirmPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.img_delete_old_password, "field 'imgDeleteOldPassword' and method 'onViewClicked'");
    target.imgDeleteOldPassword = Utils.castView(view, R.id.img_delete_old_password, "field 'imgDeleteOldPassword'", ImageView.class);
    viewImgDeleteOldPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_delete_new_password, "field 'imgDeleteNewPassword' and method 'onViewClicked'");
    target.imgDeleteNewPassword = Utils.castView(view, R.id.img_delete_new_password, "field 'imgDeleteNewPassword'", ImageView.class);
    viewImgDeleteNewPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_delete_password, "field 'imgDeletePassword' and method 'onViewClicked'");
    target.imgDeletePassword = Utils.castView(view, R.id.img_delete_password, "field 'imgDeletePassword'", ImageView.class);
    viewImgDeletePassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvErrorInfo = Utils.findRequiredViewAsType(source, R.id.tv_error_info, "field 'tvErrorInfo'", TextView.class);
    // The submit view is both a field and a click target; its listener forwards to the same
    // onViewClicked switch, which chooses the action by view id.
    view = Utils.findRequiredView(source, R.id.tv_set_password, "field 'tvSetPassword' and method 'onViewClicked'");
    target.tvSetPassword = Utils.castView(view, R.id.tv_set_password, "field 'tvSetPassword'", TextView.class);
    viewTvSetPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ModifyPasswordActivity target = this.target;
    // Calling unbind a second time throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so the binding no longer holds the activity.
    this.target = null;

    target.imgBack = null;
    target.tvTitle = null;
    target.tvOldPassword = null;
    target.edOldPassword = null;
    target.tvNewPassword = null;
    target.edNewPassword = null;
    target.tvConfirmPassword = null;
    target.edConfirmPassword = null;
    target.imgDeleteOldPassword = null;
    target.imgDeleteNewPassword = null;
    target.imgDeletePassword = null;
    target.tvErrorInfo = null;
    target.tvSetPassword = null;

    // Listeners are removed through the kept view references, because the activity fields were set
    // to null just above.
    viewImgBack.setOnClickListener(null);
    viewImgBack = null;
    viewImgDeleteOldPassword.setOnClickListener(null);
    viewImgDeleteOldPassword = null;
    viewImgDeleteNewPassword.setOnClickListener(null);
    viewImgDeleteNewPassword = null;
    viewImgDeletePassword.setOnClickListener(null);
    viewImgDeletePassword = null;
    viewTvSetPassword.setOnClickListener(null);
    viewTvSetPassword = null;
  }
}
