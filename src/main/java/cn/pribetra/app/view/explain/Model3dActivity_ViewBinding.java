package cn.pribetra.app.view.explain;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class Model3dActivity_ViewBinding implements Unbinder {
  private Model3dActivity target;

  @UiThread
  public Model3dActivity_ViewBinding(Model3dActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Model3dActivity_ViewBinding(Model3dActivity target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_model_3d_title, "field 'tvTitle'", TextView.class);
    target.webview = Utils.findRequiredViewAsType(source, R.id.wb_model_3d, "field 'webview'", WebView.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_model_3d_back, "field 'btnBack'", TextView.class);
    target.layBackPill = Utils.findRequiredViewAsType(source, R.id.lay_back_pill, "field 'layBackPill'", LinearLayout.class);
    target.layKcard = Utils.findRequiredViewAsType(source, R.id.lay_kcard, "field 'layKcard'", LinearLayout.class);
    target.tvCardTitle = Utils.findRequiredViewAsType(source, R.id.tv_kcard_title, "field 'tvCardTitle'", TextView.class);
    target.tvCardDesc = Utils.findRequiredViewAsType(source, R.id.tv_kcard_desc, "field 'tvCardDesc'", TextView.class);
    target.tvChip = Utils.findRequiredViewAsType(source, R.id.tv_kcard_sample, "field 'tvChip'", TextView.class);
    target.tvChipSub = Utils.findRequiredViewAsType(source, R.id.tv_kcard_sample_sub, "field 'tvChipSub'", TextView.class);
    target.layLoading = Utils.findRequiredViewAsType(source, R.id.lay_loading, "field 'layLoading'", LinearLayout.class);
    target.layRetry = Utils.findRequiredViewAsType(source, R.id.lay_retry, "field 'layRetry'", LinearLayout.class);
    target.btnRetry = Utils.findRequiredViewAsType(source, R.id.btn_retry, "field 'btnRetry'", TextView.class);
    target.btnRetryBack = Utils.findRequiredViewAsType(source, R.id.btn_retry_back, "field 'btnRetryBack'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Model3dActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.webview = null;
    target.btnBack = null;
    target.layBackPill = null;
    target.layKcard = null;
    target.tvCardTitle = null;
    target.tvCardDesc = null;
    target.tvChip = null;
    target.tvChipSub = null;
    target.layLoading = null;
    target.layRetry = null;
    target.btnRetry = null;
    target.btnRetryBack = null;
  }
}
