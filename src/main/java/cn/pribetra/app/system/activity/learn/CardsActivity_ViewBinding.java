/*
 * Connects a CardsActivity to the views of its inflated layout. The constructor looks up eight
 * views by id in the given root and writes them straight into the activity's fields. unbind clears
 * those same fields so the activity no longer holds them. Construction must come before the fields
 * are read, and unbind may run only once.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class CardsActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind and null afterwards, which is how a repeated unbind is detected.
   */
  private CardsActivity target;

  @UiThread
  public CardsActivity_ViewBinding(CardsActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from source or the view is not of the requested
    // class; the quoted field name goes into that message.
    target.etSource = Utils.findRequiredViewAsType(source, R.id.et_card_source, "field 'etSource'", EditText.class);
    target.btnFromFile = Utils.findRequiredViewAsType(source, R.id.btn_from_file, "field 'btnFromFile'", Button.class);
    target.btnSample = Utils.findRequiredViewAsType(source, R.id.btn_fill_sample, "field 'btnSample'", Button.class);
    target.btnGen = Utils.findRequiredViewAsType(source, R.id.btn_gen_cards, "field 'btnGen'", Button.class);
    target.llCards = Utils.findRequiredViewAsType(source, R.id.ll_cards, "field 'llCards'", LinearLayout.class);
    target.tvSourceErr = Utils.findRequiredViewAsType(source, R.id.tv_source_err, "field 'tvSourceErr'", TextView.class);
    target.tvCardCount = Utils.findRequiredViewAsType(source, R.id.tv_card_count, "field 'tvCardCount'", TextView.class);
    target.tvCardLimit = Utils.findRequiredViewAsType(source, R.id.tv_card_limit, "field 'tvCardLimit'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CardsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etSource = null;
    target.btnFromFile = null;
    target.btnSample = null;
    target.btnGen = null;
    target.llCards = null;
    target.tvSourceErr = null;
    target.tvCardCount = null;
    target.tvCardLimit = null;
  }
}
