/*
 * Binds the goods center screen. It looks up eighteen fields in the layout, covering the search
 * input, grid and list containers, state messages, price texts, buy button, tabs and member entry
 * views. Only the buy button and the back image get click listeners, both routed to
 * onViewClicked(View). The tabs and member views are bound as plain fields with no listener from
 * this class. unbind() clears all eighteen fields, then detaches both listeners, and it succeeds
 * only once.
 */
package cn.pribetra.app.system.activity.min;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class GoodsCenterActivity_ViewBinding implements Unbinder {
  /**
   * Set to null at the start of unbind. A later unbind sees null and throws.
   */
  private GoodsCenterActivity target;

  /**
   * Only the two clickable views are held, because only they need their listeners removed later.
   */
  private View viewTvBuy;
  private View viewGoodsBack;

  @UiThread
  public GoodsCenterActivity_ViewBinding(GoodsCenterActivity target, View source) {
    this.target = target;

    View view;
    // Every lookup is required. A layout missing any of these ids, or holding a different widget
    // type, throws during construction, so all eighteen must exist under the same source view.
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_gc_search, "field 'etSearch'", EditText.class);
    target.llGoodsGrid = Utils.findRequiredViewAsType(source, R.id.ll_goods_grid, "field 'llGoodsGrid'", LinearLayout.class);
    target.llGcList = Utils.findRequiredViewAsType(source, R.id.ll_gc_list, "field 'llGcList'", LinearLayout.class);
    target.llGoodsState = Utils.findRequiredViewAsType(source, R.id.ll_goods_state, "field 'llGoodsState'", LinearLayout.class);
    target.tvLoading = Utils.findRequiredViewAsType(source, R.id.copy_gc_loading, "field 'tvLoading'", TextView.class);
    target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.copy_gc_empty, "field 'tvEmpty'", TextView.class);
    target.tvLoginHint = Utils.findRequiredViewAsType(source, R.id.copy_gc_login_hint, "field 'tvLoginHint'", TextView.class);
    target.tvError = Utils.findRequiredViewAsType(source, R.id.copy_gc_error, "field 'tvError'", TextView.class);
    target.tvDisabled = Utils.findRequiredViewAsType(source, R.id.copy_gc_disabled, "field 'tvDisabled'", TextView.class);
    target.tvSelPrice = Utils.findRequiredViewAsType(source, R.id.tv_gc_sel_price, "field 'tvSelPrice'", TextView.class);
    target.tvPriceUnit = Utils.findRequiredViewAsType(source, R.id.copy_gc_price_unit, "field 'tvPriceUnit'", TextView.class);
    // The buy button is found once, cast for tvBuy and kept in viewTvBuy so its listener can be
    // cleared.
    view = Utils.findRequiredView(source, R.id.copy_gc_buy, "field 'tvBuy' and method 'onViewClicked'");
    target.tvBuy = Utils.castView(view, R.id.copy_gc_buy, "field 'tvBuy'", TextView.class);
    viewTvBuy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The three tabs are bound only as fields. Any click handling for them has to be set up by the
    // activity itself.
    target.tabAll = Utils.findRequiredViewAsType(source, R.id.copy_gc_tab_all, "field 'tabAll'", TextView.class);
    target.tabCourse = Utils.findRequiredViewAsType(source, R.id.copy_gc_tab_course, "field 'tabCourse'", TextView.class);
    target.tabPack = Utils.findRequiredViewAsType(source, R.id.copy_gc_tab_pack, "field 'tabPack'", TextView.class);
    target.llMemberEntry = Utils.findRequiredViewAsType(source, R.id.ll_gc_member_entry, "field 'llMemberEntry'", LinearLayout.class);
    target.tvMemberGrid = Utils.findRequiredViewAsType(source, R.id.tv_gc_member_grid, "field 'tvMemberGrid'", TextView.class);
    target.tvMemberBatch = Utils.findRequiredViewAsType(source, R.id.tv_gc_member_batch, "field 'tvMemberBatch'", TextView.class);
    // The back image gets a listener but no activity field, so viewGoodsBack is the only reference
    // used to detach it.
    view = Utils.findRequiredView(source, R.id.iv_goods_back, "method 'onViewClicked'");
    viewGoodsBack = view;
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
    GoodsCenterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared through the local copy, because this.target was already nulled above.
    target.etSearch = null;
    target.llGoodsGrid = null;
    target.llGcList = null;
    target.llGoodsState = null;
    target.tvLoading = null;
    target.tvEmpty = null;
    target.tvLoginHint = null;
    target.tvError = null;
    target.tvDisabled = null;
    target.tvSelPrice = null;
    target.tvPriceUnit = null;
    target.tvBuy = null;
    target.tabAll = null;
    target.tabCourse = null;
    target.tabPack = null;
    target.llMemberEntry = null;
    target.tvMemberGrid = null;
    target.tvMemberBatch = null;

    // Listeners are removed last. After this, neither view holds a listener that references the
    // activity.
    viewTvBuy.setOnClickListener(null);
    viewTvBuy = null;
    viewGoodsBack.setOnClickListener(null);
    viewGoodsBack = null;
  }
}
