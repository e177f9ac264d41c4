/*
 * Binds the address-editing screen's views into the activity's fields and sends clicks from seven
 * views to its single onViewClicked(View) handler. The constructor looks up each required view in
 * the source hierarchy and casts it to its widget type. It also keeps a private reference to every
 * clickable view so that view's listener can be removed later. unbind() reverses all of this,
 * clearing the target fields, detaching every listener and dropping the held views, and it can
 * succeed only once per binding.
 */
package cn.pribetra.app.system.activity.min;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class AddNewAddressActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled in. unbind() sets this to null, and that null is how a second
   * unbind call is detected.
   */
  private AddNewAddressActivity target;

  /**
   * Each clickable view is held here, apart from any activity field, so unbind can clear its
   * listener even where the activity has no field, as for the back image and the area row.
   */
  private View viewTvArea;
  private View viewTvAddressSave;
  private View viewTvAddressDelete;
  private View viewDeletePhone;
  private View viewDeleteAddress;
  private View viewImgBack;
  private View viewLlAreaRow;

  @UiThread
  public AddNewAddressActivity_ViewBinding(AddNewAddressActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails if the id is absent from source or the view is not the given
    // type. The quoted text names the field in that error.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.edAddressee = Utils.findRequiredViewAsType(source, R.id.ed_addressee, "field 'edAddressee'", EditText.class);
    target.edAddresseePhone = Utils.findRequiredViewAsType(source, R.id.ed_addressee_phone, "field 'edAddresseePhone'", EditText.class);
    // One lookup serves both the field and the click listener: the view is found once, cast for
    // tvArea, and kept in viewTvArea for unbinding.
    view = Utils.findRequiredView(source, R.id.tv_area, "field 'tvArea' and method 'onViewClicked'");
    target.tvArea = Utils.castView(view, R.id.tv_area, "field 'tvArea'", TextView.class);
    viewTvArea = view;
    // DebouncingOnClickListener drops repeat clicks that arrive before it re-enables itself on the
    // main thread, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All seven listeners call the same handler, which must tell them apart by v's id.
        target.onViewClicked(v);
      }
    });
    target.edAddressDetails = Utils.findRequiredViewAsType(source, R.id.ed_address_details, "field 'edAddressDetails'", EditText.class);
    target.swDefaultAddress = Utils.findRequiredViewAsType(source, R.id.sw_default_address, "field 'swDefaultAddress'", Switch.class);
    view = Utils.findRequiredView(source, R.id.tv_address_save, "field 'tvAddressSave' and method 'onViewClicked'");
    target.tvAddressSave = Utils.castView(view, R.id.tv_address_save, "field 'tvAddressSave'", TextView.class);
    viewTvAddressSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_address_delete, "field 'tvAddressDelete' and method 'onViewClicked'");
    target.tvAddressDelete = Utils.castView(view, R.id.tv_address_delete, "field 'tvAddressDelete'", TextView.class);
    viewTvAddressDelete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_delete_phone, "field 'deletePhone' and method 'onViewClicked'");
    target.deletePhone = Utils.castView(view, R.id.img_delete_phone, "field 'deletePhone'", ImageView.class);
    viewDeletePhone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_delete_address, "field 'deleteAddress' and method 'onViewClicked'");
    target.deleteAddress = Utils.castView(view, R.id.img_delete_address, "field 'deleteAddress'", ImageView.class);
    viewDeleteAddress = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The back image and the area row get listeners only. The activity has no field for them, so
    // viewImgBack and viewLlAreaRow are the only references used to detach them.
    view = Utils.findRequiredView(source, R.id.img_back, "method 'onViewClicked'");
    viewImgBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_area_row, "method 'onViewClicked'");
    viewLlAreaRow = view;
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
    AddNewAddressActivity target = this.target;
    // The null target is the only record that unbinding already happened, so a second call throws
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are cleared through the local copy, since this.target is already null.
    target.tvTitle = null;
    target.edAddressee = null;
    target.edAddresseePhone = null;
    target.tvArea = null;
    target.edAddressDetails = null;
    target.swDefaultAddress = null;
    target.tvAddressSave = null;
    target.tvAddressDelete = null;
    target.deletePhone = null;
    target.deleteAddress = null;

    // Removing each listener drops the anonymous listener's reference to the activity, so the
    // views no longer hold it.
    viewTvArea.setOnClickListener(null);
    viewTvArea = null;
    viewTvAddressSave.setOnClickListener(null);
    viewTvAddressSave = null;
    viewTvAddressDelete.setOnClickListener(null);
    viewTvAddressDelete = null;
    viewDeletePhone.setOnClickListener(null);
    viewDeletePhone = null;
    viewDeleteAddress.setOnClickListener(null);
    viewDeleteAddress = null;
    viewImgBack.setOnClickListener(null);
    viewImgBack = null;
    viewLlAreaRow.setOnClickListener(null);
    viewLlAreaRow = null;
  }
}
