/*
 * Binds the eight annotated views of NewsDetailActivity's layout into its fields by id, and clears
 * them again. The constructor looks up each id in the given root view and casts it. unbind nulls
 * the fields and drops the activity, so it can run only once.
 */
package cn.pribetra.app.nursenews.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.nursenews.view.CircleBottomBar;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.view.WindowFalse;

public class NewsDetailActivity_ViewBinding implements Unbinder {
  private NewsDetailActivity target;

  @UiThread
  public NewsDetailActivity_ViewBinding(NewsDetailActivity target, View source) {
    this.target = target;

    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", CommonTitleBar.class);
    target.parentContainer = Utils.findRequiredViewAsType(source, R.id.activity_news_detail, "field 'parentContainer'", RelativeLayout.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mWebView'", WebView.class);
    target.mBottomBar = Utils.findRequiredViewAsType(source, R.id.bottom_bar, "field 'mBottomBar'", CircleBottomBar.class);
    target.mFalsePopupWindow = Utils.findRequiredViewAsType(source, R.id.false_popup_window, "field 'mFalsePopupWindow'", WindowFalse.class);
    target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
    target.tvBuy = Utils.findRequiredViewAsType(source, R.id.tv_buy, "field 'tvBuy'", TextView.class);
    target.stateView = Utils.findRequiredView(source, R.id.state_view, "field 'stateView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    NewsDetailActivity target = this.target;
    // A second call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's view fields are null, so later code touching them must check, as
    // syncUpChecked does for the bottom bar.
    target.mTitleBar = null;
    target.parentContainer = null;
    target.mWebView = null;
    target.mBottomBar = null;
    target.mFalsePopupWindow = null;
    target.cardView = null;
    target.tvBuy = null;
    target.stateView = null;
  }
}
