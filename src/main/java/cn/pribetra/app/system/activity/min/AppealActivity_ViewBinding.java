/*
 * Connects AppealActivity's eight view fields to the layout and sends clicks on the back, send-SMS
 * and submit views to its onViewClicked(View). These three clickable views are also kept privately
 * so unbind() can remove their listeners after clearing the fields. unbind() succeeds only once
 * per binding, because it nulls target first and a later call throws.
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

public class AppealActivity_ViewBinding implements Unbinder {
  /**
   * Set to null first in unbind, so a repeat unbind call throws instead of clearing twice.
   */
  private AppealActivity target;

  private View viewImgBack;
  private View viewTvSendSms;
  private View viewTvSubmit;

  @UiThread
  public AppealActivity_ViewBinding(AppealActivity target, View source) {
    this.target = target;

    View view;
    // Found once and used for both the imgBack field and the click listener, so both refer to the
    // same view.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    viewImgBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Fields with no click handling only get a typed lookup. A missing id or a wrong widget type
    // fails at bind time rather than on first use.
    target.tvState = Utils.findRequiredViewAsType(source, R.id.tv_appeal_state, "field 'tvState'", TextView.class);
    target.tvReason = Utils.findRequiredViewAsType(source, R.id.tv_appeal_reason, "field 'tvReason'", TextView.class);
    target.tvHowto = Utils.findRequiredViewAsType(source, R.id.tv_appeal_howto, "field 'tvHowto'", TextView.class);
    target.tvSmsLeft = Utils.findRequiredViewAsType(source, R.id.tv_appeal_sms_left, "field 'tvSmsLeft'", TextView.class);
    target.edCode = Utils.findRequiredViewAsType(source, R.id.ed_appeal_code, "field 'edCode'", EditText.class);
    view = Utils.findRequiredView(source, R.id.tv_appeal_send_sms, "field 'tvSendSms' and method 'onViewClicked'");
    target.tvSendSms = Utils.castView(view, R.id.tv_appeal_send_sms, "field 'tvSendSms'", TextView.class);
    viewTvSendSms = view;
    // The send-SMS listener goes to the same handler, where the activity checks noBoundPhone
    // before sending.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_appeal_submit, "field 'tvSubmit' and method 'onViewClicked'");
    target.tvSubmit = Utils.castView(view, R.id.tv_appeal_submit, "field 'tvSubmit'", TextView.class);
    viewTvSubmit = view;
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
    // Copied to a local so the fields can still be cleared after this.target is nulled.
    AppealActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.tvState = null;
    target.tvReason = null;
    target.tvHowto = null;
    target.tvSmsLeft = null;
    target.edCode = null;
    target.tvSendSms = null;
    target.tvSubmit = null;

    // Detaching each listener drops the anonymous listener's reference to the activity.
    viewImgBack.setOnClickListener(null);
    viewImgBack = null;
    viewTvSendSms.setOnClickListener(null);
    viewTvSendSms = null;
    viewTvSubmit.setOnClickListener(null);
    viewTvSubmit = null;
  }
}
