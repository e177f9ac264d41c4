/*
 * Connects the DocConfirmActivity fields to views found by id under a given root view, and unbind
 * clears them all again. The constructor looks up each view through the ButterKnife Utils helpers;
 * these fail at once if a required view is absent, and the typed lookups also check the view
 * class. Bindings last only between the constructor and one call to unbind.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

/**
 * Implements the ButterKnife Unbinder contract: binding happens in the constructor, release in
 * unbind.
 */
public class DocConfirmActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled; set to null by unbind, which also marks the bindings as
   * cleared.
   */
  private DocConfirmActivity target;

  /**
   * Binds on the UI thread. Every id must exist under source, because each lookup is a required
   * one; an absent or mistyped view fails here rather than leaving a null field for later.
   */
  @UiThread
  public DocConfirmActivity_ViewBinding(DocConfirmActivity target, View source) {
    this.target = target;

    // Views such as the back image and the loading, empty, success and bottom containers are bound
    // as plain View with no type check.
    target.imgBack = Utils.findRequiredView(source, R.id.img_dc_back, "field 'imgBack'");
    target.vStepHost = Utils.findRequiredViewAsType(source, R.id.ll_step_host, "field 'vStepHost'", LinearLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_dc_title, "field 'tvTitle'", TextView.class);
    target.tvSelected = Utils.findRequiredViewAsType(source, R.id.tv_dc_selected, "field 'tvSelected'", TextView.class);
    target.llLoading = Utils.findRequiredView(source, R.id.ll_dc_loading, "field 'llLoading'");
    target.tvLoading = Utils.findRequiredViewAsType(source, R.id.tv_dc_loading, "field 'tvLoading'", TextView.class);
    target.llEmpty = Utils.findRequiredView(source, R.id.ll_dc_empty, "field 'llEmpty'");
    target.btnEmptyBack = Utils.findRequiredViewAsType(source, R.id.btn_dc_empty_back, "field 'btnEmptyBack'", Button.class);
    target.llError = Utils.findRequiredView(source, R.id.ll_dc_error, "field 'llError'");
    target.tvError = Utils.findRequiredViewAsType(source, R.id.tv_dc_error, "field 'tvError'", TextView.class);
    target.btnRetry = Utils.findRequiredViewAsType(source, R.id.btn_dc_retry, "field 'btnRetry'", Button.class);
    target.svContent = Utils.findRequiredViewAsType(source, R.id.sv_dc_content, "field 'svContent'", ScrollView.class);
    target.tvTip = Utils.findRequiredViewAsType(source, R.id.tv_dc_tip, "field 'tvTip'", TextView.class);
    target.llQuestions = Utils.findRequiredViewAsType(source, R.id.ll_dc_questions, "field 'llQuestions'", LinearLayout.class);
    target.btnAdd = Utils.findRequiredViewAsType(source, R.id.btn_dc_add, "field 'btnAdd'", Button.class);
    target.llSuccess = Utils.findRequiredView(source, R.id.ll_dc_success, "field 'llSuccess'");
    target.tvSuccess = Utils.findRequiredViewAsType(source, R.id.tv_dc_success, "field 'tvSuccess'", TextView.class);
    target.tvSource = Utils.findRequiredViewAsType(source, R.id.tv_dc_source, "field 'tvSource'", TextView.class);
    target.tvHint = Utils.findRequiredViewAsType(source, R.id.tv_dc_hint, "field 'tvHint'", TextView.class);
    // The field btnSelmeTro is bound to the btn_dc_do_exam id; the field and id names differ, so
    // layout changes must keep this pairing.
    target.btnSelmeTro = Utils.findRequiredViewAsType(source, R.id.btn_dc_do_exam, "field 'btnSelmeTro'", Button.class);
    target.btnReviewPaper = Utils.findRequiredViewAsType(source, R.id.btn_dc_review_paper, "field 'btnReviewPaper'", Button.class);
    target.btnToWrong = Utils.findRequiredViewAsType(source, R.id.btn_dc_to_wrong, "field 'btnToWrong'", Button.class);
    target.btnReview = Utils.findRequiredViewAsType(source, R.id.btn_dc_review, "field 'btnReview'", Button.class);
    target.btnBackMine = Utils.findRequiredViewAsType(source, R.id.btn_dc_back_mine, "field 'btnBackMine'", Button.class);
    target.llBottom = Utils.findRequiredView(source, R.id.ll_dc_bottom, "field 'llBottom'");
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.btn_dc_save, "field 'btnSave'", Button.class);
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_dc_progress, "field 'tvProgress'", TextView.class);
    target.btnAll = Utils.findRequiredViewAsType(source, R.id.btn_dc_all, "field 'btnAll'", Button.class);
    target.btnPrev = Utils.findRequiredViewAsType(source, R.id.btn_dc_prev, "field 'btnPrev'", Button.class);
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.btn_dc_next, "field 'btnNext'", Button.class);
    // The filter row and its three filter buttons are bound as LinearLayout and TextView, not
    // Button.
    target.llFilter = Utils.findRequiredViewAsType(source, R.id.ll_dc_filter, "field 'llFilter'", LinearLayout.class);
    target.btnFilterAll = Utils.findRequiredViewAsType(source, R.id.btn_dc_filter_all, "field 'btnFilterAll'", TextView.class);
    target.btnFilterMissing = Utils.findRequiredViewAsType(source, R.id.btn_dc_filter_missing, "field 'btnFilterMissing'", TextView.class);
    target.btnFilterLow = Utils.findRequiredViewAsType(source, R.id.btn_dc_filter_low, "field 'btnFilterLow'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DocConfirmActivity target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so the binding itself no longer
    // holds the activity.
    this.target = null;

    // Each bound field is set back to null so the activity holds no view references after
    // unbinding.
    target.imgBack = null;
    target.vStepHost = null;
    target.tvTitle = null;
    target.tvSelected = null;
    target.llLoading = null;
    target.tvLoading = null;
    target.llEmpty = null;
    target.btnEmptyBack = null;
    target.llError = null;
    target.tvError = null;
    target.btnRetry = null;
    target.svContent = null;
    target.tvTip = null;
    target.llQuestions = null;
    target.btnAdd = null;
    target.llSuccess = null;
    target.tvSuccess = null;
    target.tvSource = null;
    target.tvHint = null;
    target.btnSelmeTro = null;
    target.btnReviewPaper = null;
    target.btnToWrong = null;
    target.btnReview = null;
    target.btnBackMine = null;
    target.llBottom = null;
    target.btnSave = null;
    target.tvProgress = null;
    target.btnAll = null;
    target.btnPrev = null;
    target.btnNext = null;
    target.llFilter = null;
    target.btnFilterAll = null;
    target.btnFilterMissing = null;
    target.btnFilterLow = null;
  }
}
