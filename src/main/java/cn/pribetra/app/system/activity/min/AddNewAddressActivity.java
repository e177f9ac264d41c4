/*
 * Runs a form that either creates or edits one shipping address. initUiAndListener reads the mode
 * and the optional address from the intent extras and pre-fills the fields, and onViewClicked
 * routes taps to the area dialog, save or delete. save checks the inputs in a fixed order and
 * sends one request with all fields, while delete sends the address id. Both subscribe the same
 * closeOnSuccess observer, which closes the page only when the response code is 0.
 */
package cn.pribetra.app.system.activity.min;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.min.UserAddressBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 新增 / 编辑收货地址。"operate_address"：1 新增，2 编辑（"user_address" 带要编辑的地址）。
 * 保存走 addOrUpdateOrderAddress，删除走 del/address，成功后关闭本页，地址列表 onStart 时重新加载。
 */
public class AddNewAddressActivity extends BaseActivity {
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.ed_addressee)
    EditText edAddressee;
    @BindView(R.id.ed_addressee_phone)
    EditText edAddresseePhone;
    @BindView(R.id.tv_area)
    TextView tvArea;
    @BindView(R.id.ed_address_details)
    EditText edAddressDetails;
    @BindView(R.id.sw_default_address)
    Switch swDefaultAddress;
    @BindView(R.id.tv_address_save)
    TextView tvAddressSave;
    @BindView(R.id.tv_address_delete)
    TextView tvAddressDelete;
    @BindView(R.id.img_delete_phone)
    ImageView deletePhone;
    @BindView(R.id.img_delete_address)
    ImageView deleteAddress;

    /**
     * Stays 0 until initUiAndListener runs, so a title requested earlier falls back to the add
     * title; after that it is 1 or 2.
     */
    private int operate;
    /**
     * Non-null only in edit mode with a valid address extra; it decides whether the delete button
     * shows and which id save sends.
     */
    private UserAddressBean address;
    private String userId;

    @Override
    public String getActivityTitle() {
        return operate == 2 ? getString(R.string.address_edit_title) : getString(R.string.address_add_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_new_address;
    }

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        Bundle bundle = getIntent().getExtras();
        operate = bundle == null ? 1 : bundle.getInt("operate_address", 1);
        // bundle cannot be null here because operate becomes 2 only when extras exist; instanceof
        // also rejects a missing or foreign extra, which leaves address null, so the page behaves
        // as add but with the edit title.
        if (operate == 2 && bundle.getSerializable("user_address") instanceof UserAddressBean) {
            address = (UserAddressBean) bundle.getSerializable("user_address");
        }
        tvTitle.setText(getActivityTitle());
        tvAddressDelete.setVisibility(address == null ? View.GONE : View.VISIBLE);
        if (address != null) {
            edAddressee.setText(address.getConsignee());
            edAddresseePhone.setText(address.getPhone());
            tvArea.setText(address.getArea());
            edAddressDetails.setText(address.getDetailAddress());
            swDefaultAddress.setChecked(address.getIsDefault() == 1);
        }
    }

    @Override
    protected void net() {
    }

    /**
     * Ids not listed fall through and do nothing; the area text and its row both open the same
     * dialog.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.img_delete_phone:
                edAddresseePhone.setText("");
                break;
            case R.id.img_delete_address:
                edAddressDetails.setText("");
                break;
            case R.id.tv_area:
            case R.id.ll_area_row:
                chooseArea();
                break;
            case R.id.tv_address_save:
                save();
                break;
            case R.id.tv_address_delete:
                delete();
                break;
        }
    }

    /** 所在地区：输入省市区 */
    private void chooseArea() {
        // The area is typed as free text, pre-filled with the current value; only confirm writes
        // it back, trimmed, and cancel leaves it unchanged.
        final EditText input = new EditText(this);
        input.setText(tvArea.getText());
        new AlertDialog.Builder(this)
                .setTitle(R.string.address_area_hint)
                .setView(input)
                .setNegativeButton(R.string.address_cancel, null)
                .setPositiveButton(R.string.address_confirm, (d, w) -> tvArea.setText(input.getText().toString().trim()))
                .show();
    }

    /** 校验后保存：收货人、11 位手机号、地区、详细地址都不能空 */
    private void save() {
        String name = edAddressee.getText().toString().trim();
        String phone = edAddresseePhone.getText().toString().trim();
        String area = tvArea.getText().toString().trim();
        String details = edAddressDetails.getText().toString().trim();
        // 0 means no error, since Android resource ids are never 0; the checks run in order, so
        // only the first failing field is reported.
        int error = 0;
        if (TextUtils.isEmpty(name)) {
            error = R.string.address_need_name;
        } else if (!phone.matches("1\\d{10}")) {
            error = R.string.address_need_phone;
        } else if (TextUtils.isEmpty(area)) {
            error = R.string.address_need_area;
        } else if (TextUtils.isEmpty(details)) {
            error = R.string.address_need_details;
        }
        if (error != 0) {
            Toast.makeText(this, getString(error), Toast.LENGTH_SHORT).show();
            return;
        }
        // A new address, or one without an id, sends an empty id.
        String id = address == null || address.getId() == null ? "" : address.getId();
        // The default switch is sent as the string 1 or 0.
        ApiClients.getIpService()
                .userModifyAddress(userId, details, area, name, phone, id, swDefaultAddress.isChecked() ? "1" : "0")
                .compose(RxSchedulers.<Data>ioToMain())
                .subscribe(closeOnSuccess(R.string.address_saved));
    }

    private void delete() {
        if (address == null) return;
        ApiClients.getIpService()
                .userDeleteAddress(userId, address.getId())
                .compose(RxSchedulers.<Data>ioToMain())
                .subscribe(closeOnSuccess(R.string.address_deleted));
    }

    /** Code 0 shows doneText and closes the form; any other code shows the server message. */
    private BaseObserver<Data> closeOnSuccess(final int doneText) {
        // On any code other than 0 the page stays open with the entered values, so the user can
        // correct them and try again.
        return new BaseObserver<Data>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }

            @Override
            public void onNext(Data data) {
                if (data.getCode() == 0) {
                    Toast.makeText(mContext, getString(doneText), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // String.valueOf turns a null message into the text null instead of throwing.
                    Toast.makeText(mContext, String.valueOf(data.getMsg()), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
}
