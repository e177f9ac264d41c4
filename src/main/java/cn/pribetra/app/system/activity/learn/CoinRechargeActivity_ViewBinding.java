/*
 * Wires a CoinRechargeActivity to its layout. The constructor finds eleven views in the given root
 * by id and assigns them to the activity's fields. unbind sets the same eleven fields back to
 * null. The activity's network callbacks check some of these fields for null because replies can
 * arrive after unbind.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class CoinRechargeActivity_ViewBinding implements Unbinder {
  /**
   * Non-null between construction and the first unbind; clearing it makes a second unbind throw.
   */
  private CoinRechargeActivity target;

  @UiThread
  public CoinRechargeActivity_ViewBinding(CoinRechargeActivity target, View source) {
    this.target = target;

    target.tvBalance = Utils.findRequiredViewAsType(source, R.id.tv_balance, "field 'tvBalance'", TextView.class);
    target.llAmountGrid = Utils.findRequiredViewAsType(source, R.id.ll_amount_grid, "field 'llAmountGrid'", LinearLayout.class);
    target.llAmountGridEmpty = Utils.findRequiredViewAsType(source, R.id.ll_packages_empty, "field 'llAmountGridEmpty'", LinearLayout.class);
    target.tvRetryLoad = Utils.findRequiredViewAsType(source, R.id.tv_retry_load, "field 'tvRetryLoad'", TextView.class);
    // Fields typed as plain View use findRequiredView, which only checks that the id exists;
    // TextView and LinearLayout fields also get a type check.
    target.ivCoinBack = Utils.findRequiredView(source, R.id.iv_coin_back, "field 'ivCoinBack'");
    // The agreement link field comes from the copy_cr_agreement id, the same id bindStaticTexts
    // fills with the agreement string.
    target.tvCoinAgreement = Utils.findRequiredViewAsType(source, R.id.copy_cr_agreement, "field 'tvCoinAgreement'", TextView.class);
    target.tvRechargeCta = Utils.findRequiredViewAsType(source, R.id.tv_recharge_cta, "field 'tvRechargeCta'", TextView.class);
    target.rowPayWechat = Utils.findRequiredView(source, R.id.row_pay_wechat, "field 'rowPayWechat'");
    target.rowPayAlipay = Utils.findRequiredView(source, R.id.row_pay_alipay, "field 'rowPayAlipay'");
    target.ivPayWechatRadio = Utils.findRequiredView(source, R.id.iv_pay_wechat_radio, "field 'ivPayWechatRadio'");
    target.ivPayAlipayRadio = Utils.findRequiredView(source, R.id.iv_pay_alipay_radio, "field 'ivPayAlipayRadio'");
  }

  @Override
  @CallSuper
  public void unbind() {
    CoinRechargeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvBalance = null;
    target.llAmountGrid = null;
    target.llAmountGridEmpty = null;
    target.tvRetryLoad = null;
    target.ivCoinBack = null;
    target.tvCoinAgreement = null;
    target.tvRechargeCta = null;
    target.rowPayWechat = null;
    target.rowPayAlipay = null;
    target.ivPayWechatRadio = null;
    target.ivPayAlipayRadio = null;
  }
}
