/*
 * Binds each saved address to a row with consignee, phone, combined area and detail text, and a
 * default badge. Tapping the edit area starts AddNewAddressActivity with this address passed along
 * in the extras.
 */
package cn.pribetra.app.adapter.min;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.min.UserAddressBean;
import cn.pribetra.app.system.activity.min.AddNewAddressActivity;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class UserAddressAdapter extends ComRecyclerAdapter<UserAddressBean> {
    public UserAddressAdapter(Context context, @Nullable List<UserAddressBean> mData) {
        super(context, R.layout.adapter_user_address, mData);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, final UserAddressBean bean) {

        TextView tv_address_name = (TextView) holder.getView(R.id.tv_address_name);
        TextView tv_address_phone = (TextView) holder.getView(R.id.tv_address_phone);
        TextView tv_is_default = (TextView) holder.getView(R.id.tv_is_default);
        TextView tv_address_des = (TextView) holder.getView(R.id.tv_address_des);
        View fl_address_edit = holder.getView(R.id.fl_address_edit);

        // Null fields are shown as empty text rather than the string "null".
        tv_address_name.setText(bean.getConsignee() == null ? "" : bean.getConsignee());
        tv_address_phone.setText(bean.getPhone() == null ? "" : bean.getPhone());
        String addressDetail = bean.getDetailAddress() == null ? "" : bean.getDetailAddress().trim();
        // Area and trimmed detail are joined with no separator: area "A" and detail " 5 Road "
        // display as "A5 Road".
        tv_address_des.setText((bean.getArea() != null ? bean.getArea() : "") + addressDetail);
        // Any non-zero isDefault shows the badge; only 0 hides it.
        tv_is_default.setVisibility(bean.getIsDefault() == 0 ? View.GONE : View.VISIBLE);
        fl_address_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddNewAddressActivity.class);
                Bundle bundle = new Bundle() ;
                // The extras carry "operate_address", here always 2, and "user_address" holding
                // the bean itself, which must therefore be Serializable.
                bundle.putInt("operate_address", 2);
                bundle.putSerializable("user_address",bean);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });


    }

}
