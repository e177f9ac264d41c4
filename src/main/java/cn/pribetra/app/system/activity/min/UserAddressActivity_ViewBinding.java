/*
 * Fills each bound view field of UserAddressActivity by looking up its id in the source view, and
 * unbind() clears them again; a second unbind() throws instead of clearing twice.
 */
package cn.pribetra.app.system.activity.min;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class UserAddressActivity_ViewBinding implements Unbinder {
    private UserAddressActivity target;

    @UiThread
    public UserAddressActivity_ViewBinding(UserAddressActivity target, View source) {
        this.target = target;

        // findRequiredView throws when the id is absent from the layout, naming the field from the
        // description string. The AsType variants also cast to the declared class.
        target.imgBack = Utils.findRequiredView(source, R.id.img_back
                , "field 'imgBack'");
        target.tvAdd = Utils.findRequiredViewAsType(source, R.id.tv_add_address
                , "field 'tvAdd'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view_address
                , "field 'recyclerView'", RecyclerView.class);
        target.llCard = Utils.findRequiredView(source, R.id.ll_address_card
                , "field 'llCard'");
        target.llSkeleton = Utils.findRequiredView(source, R.id.ll_address_skeleton
                , "field 'llSkeleton'");
        target.llEmpty = Utils.findRequiredView(source, R.id.ll_address_empty
                , "field 'llEmpty'");
        target.btnUaEmptyAction = Utils.findRequiredView(source, R.id.btn_ua_empty_action
                , "field 'btnUaEmptyAction'");
    }

    @Override
    @CallSuper
    public void unbind() {
        UserAddressActivity target = this.target;
        // target doubles as the bound flag: it is nulled before the fields, so only the first
        // unbind() gets past this check.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgBack = null;
        target.tvAdd = null;
        target.recyclerView = null;
        target.llCard = null;
        target.llSkeleton = null;
        target.llEmpty = null;
        target.btnUaEmptyAction = null;
    }
}
