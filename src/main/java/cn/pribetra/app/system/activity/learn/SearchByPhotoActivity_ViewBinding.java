/*
 * Binds the photo-search activity's view fields to views found by id under the given root.
 * findRequiredView fails if any id is missing. unbind nulls every bound field and forgets the
 * target, so a second call throws IllegalStateException.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class SearchByPhotoActivity_ViewBinding implements Unbinder {
  private SearchByPhotoActivity target;

  @UiThread
  public SearchByPhotoActivity_ViewBinding(SearchByPhotoActivity target, View source) {
    this.target = target;

    // Views declared with a narrower type are looked up with findRequiredViewAsType. The rest are
    // assigned as plain View.
    target.ivPreview = Utils.findRequiredViewAsType(source, R.id.iv_photo_preview, "field 'ivPreview'", ImageView.class);
    target.btnTake = Utils.findRequiredView(source, R.id.btn_take_photo, "field 'btnTake'");
    target.btnPick = Utils.findRequiredView(source, R.id.btn_pick_photo, "field 'btnPick'");
    target.btnSearch = Utils.findRequiredView(source, R.id.btn_do_search, "field 'btnSearch'");
    target.tvStem = Utils.findRequiredViewAsType(source, R.id.tv_stem, "field 'tvStem'", TextView.class);
    target.llResult = Utils.findRequiredViewAsType(source, R.id.ll_search_result, "field 'llResult'", LinearLayout.class);
    target.llPhotoEmpty = Utils.findRequiredView(source, R.id.ll_photo_empty, "field 'llPhotoEmpty'");
    target.llStemCard = Utils.findRequiredView(source, R.id.ll_stem_card, "field 'llStemCard'");
    target.btnSpEmptyAction = Utils.findRequiredView(source, R.id.btn_sp_empty_action, "field 'btnSpEmptyAction'");
    target.vStepHost = Utils.findRequiredView(source, R.id.ll_step_host, "field 'vStepHost'");
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is cleared before the fields are nulled, so a repeated unbind is rejected by the
    // null check above.
    SearchByPhotoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPreview = null;
    target.btnTake = null;
    target.btnPick = null;
    target.btnSearch = null;
    target.tvStem = null;
    target.llResult = null;
    target.llPhotoEmpty = null;
    target.llStemCard = null;
    target.btnSpEmptyAction = null;
    target.vStepHost = null;
  }
}
