/*
 * Order confirmation screen for buying one course spec. initUiAndListener reads the serialized
 * spec and course name from the intent, fills in the price and spec views, and uses the spec's
 * delivery flag to decide whether an address and freight are needed. For delivery orders, net()
 * loads the user's addresses; the first address, or one picked in UserAddressActivity, starts a
 * freight lookup by province, and the freight result recomputes the payable total and enables the
 * confirm button. Confirm posts the order with the chosen pay type and hands the server's value to
 * the WeChat or Alipay launcher. An OrderClose event on the EventBus closes the page.
 */
package cn.pribetra.app.system.activity.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.ui.widget.EmptyStateHelper;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.course.BuyOrderInfo;
import cn.pribetra.app.entity.course.CourseSpecBean;
import cn.pribetra.app.entity.course.FreightBean;
import cn.pribetra.app.entity.evenbus.OrderClose;
import cn.pribetra.app.entity.min.UserAddressBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.min.UserAddressActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.GsonUtils;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.NumberParser;
import cn.pribetra.app.uilts.PaymentLauncher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import com.bumptech.glide.request.RequestOptions;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class OrderCourseActivity extends BaseActivity {

    @BindView(R.id.cb_al)
    CheckBox cbAl;
    @BindView(R.id.cb_wx)
    CheckBox cbWx;
    @BindView(R.id.img_al)
    ImageView imgAl;
    @BindView(R.id.img_order)
    ImageView imgOrder;
    @BindView(R.id.img_wx)
    ImageView imgWx;
    @BindView(R.id.rl_freight)
    LinearLayout rlFreight;
    @BindView(R.id.rl_user_address)
    LinearLayout rlUserAddress;
    @BindView(R.id.tv_amount_payable)
    TextView tvAmountPayable;
    @BindView(R.id.tv_confirm_order)
    TextView tvConfirmOrder;
    @BindView(R.id.tv_order_address)
    TextView tvOrderAddress;
    @BindView(R.id.tv_order_course_name)
    TextView tvOrderCourseName;
    @BindView(R.id.tv_order_course_price)
    TextView tvOrderCoursePrice;
    @BindView(R.id.tv_order_fare)
    TextView tvOrderFare;
    @BindView(R.id.tv_order_phone)
    TextView tvOrderPhone;
    @BindView(R.id.tv_order_spec)
    TextView tvOrderSpec;
    @BindView(R.id.tv_order_user)
    TextView tvOrderUser;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.img_order_address)
    ImageView imgOrderAddress;
    @BindView(R.id.tv_order_payable)
    TextView tvOrderPayable;
    @BindView(R.id.tv_add_address)
    LinearLayout tvAddAddress;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    // 是否需要收货地址(0否/1是)
    private int deliveryType = 1;
    //订单地址id
    private String addressId;
    // 实收总金额（商品+运费），单位：元
    private double payableAmount;
    // 商品价格，单位：元
    private double coursePrice;
    // 运费，单位：元
    private double freightFee;
    // 1:微信 2:支付宝
    private int payType = 1;
    //用户id
    private String userId;
    //规格id/课程id
    private String specId;
    /**
     * Taken from the spec rather than from the course_id extra; it is sent with the freight
     * request and in the order item.
     */
    private String courseId;
    //规格名称
    private String specName;
    /**
     * Read from the course_name extra; when not blank it is shown in place of specName, and it is
     * sent in the order item.
     */
    private String courseName;

    /**
     * Spec display type, saved to preferences under displayType when the order is submitted.
     */
    private int displayType;
    /**
     * Set when the intent has no extras; net() then returns without loading addresses.
     */
    private boolean argsMissing = false;
    /**
     * Address chosen in UserAddressActivity and read back in onActivityResult.
     */
    private UserAddressBean selectedAddress;
    // 运费请求进行中时为 true
    private boolean freightPending = false;
    // 套餐规格
    CourseSpecBean courseSpec;

    /**
     * Starts the page with a null source, so no source extra is added.
     */
    public static void start(Context context, CourseSpecBean courseSpec, String courseId, String courseName) {
        startWithSource(context, courseSpec, courseId, courseName, null);
    }

    /** 带入口来源启动订单页，来源为空时不写入。 */
    public static void startWithSource(Context context, CourseSpecBean courseSpec, String courseId, String courseName, String source) {
        // The spec is stored with putSerializable and read back as course_spec in
        // initUiAndListener, together with course_name.
        Intent intent = new Intent(context, OrderCourseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("course_spec",courseSpec);
        bundle.putString("course_id",courseId);
        bundle.putString("course_name",courseName);
        intent.putExtras(bundle);
        if (source != null && !source.isEmpty()) {
            intent.putExtra("source", source);
        }
        context.startActivity(intent);
    }

    @Override
    public String getActivityTitle() {
        return "购买课程";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_course_order;
    }

    @Override
    protected void initUiAndListener() {
        // One dialog is shared by the address, freight and order requests, and each of them shows
        // or dismisses it.
        loadDialog = LoadingDialogs.create(this);
        // The check ensures the OrderClose handler is registered only once; onDestroy unregisters
        // it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        imgBack.setOnClickListener(v -> onBackClick(v));
        // Without extras, the empty state with a back action replaces the form and setup stops
        // here, so the pay-type listeners are never attached.
        if(getIntent() == null || getIntent().getExtras() == null){
            argsMissing = true;
            EmptyStateHelper.showEmptyState(this, cn.pribetra.app.R.string.copy_page_args_missing, 0,
                    cn.pribetra.app.R.string.copy_state_back, v -> onArgsMissingBack(v));
            return;
        }
        courseSpec = (CourseSpecBean)getIntent().getExtras().getSerializable("course_spec");
        courseName = getIntent().getExtras().getString("course_name");
        // WeChat is preselected before the listeners are attached, so this fires no callback and
        // payType keeps its default of 1.
        cbWx.setChecked(true);
        cbAl.setChecked(false);

        if(courseSpec != null){
            courseId = courseSpec.getCourseId();
            specId = courseSpec.getId();
            specName = courseSpec.getName();
            Glide.with(mContext)
                    .load(courseSpec.getImg())
                    .apply(new RequestOptions()
                            .transform(new CenterCrop(), new RoundedCorners(12))
                            .placeholder(R.drawable.img_default)   // 加载中占位图
                            .error(R.drawable.img_default))        // 加载失败占位图
                    .into(imgOrder);
            // The name falls back from a non-blank course name to the spec name, and then to an
            // empty string.
            tvOrderCourseName.setText(courseName != null && !courseName.trim().isEmpty() ? courseName : (specName != null ? specName : ""));
            // A cutoff price, when present, is used instead of the list price. Unparsable text
            // counts as 0.0 yuan, and the label comes separately from toFen: "19.9" gives
            // coursePrice 19.9 and the label "1990".
            if(courseSpec.getCutoffPrice() != null){
                coursePrice = NumberParser.parseOrDefault(courseSpec.getCutoffPrice(), 0.0);
                tvOrderCoursePrice.setText(toFen(courseSpec.getCutoffPrice()));
            } else {
                coursePrice = NumberParser.parseOrDefault(courseSpec.getPrice(), 0.0);
                tvOrderCoursePrice.setText(toFen(courseSpec.getPrice()));
            }

            // Any value other than 1 is handled as no delivery.
            deliveryType = courseSpec.getIsDelivery();
            displayType = courseSpec.getDisplayType();
            // For delivery, the confirm state and the totals are left to net() and the freight
            // result.
            if(deliveryType == 1){
                rlFreight.setVisibility(View.VISIBLE);
                tvOrderSpec.setText(getString(R.string.jtb_ordercourseactivity_01) + (specName != null ? specName : ""));
            } else {
                // Without delivery, the total equals the course price, the address and freight
                // rows are hidden, and confirm is enabled at once.
                payableAmount = coursePrice;
                rlFreight.setVisibility(View.GONE);
                tvAddAddress.setVisibility(View.GONE);
                rlUserAddress.setVisibility(View.GONE);
                tvOrderSpec.setText(tvOrderSpec.getContext().getString(R.string.copy_java_order_course_activity_001));
                tvAmountPayable.setText(toCentsString(coursePrice));
                tvOrderPayable.setText(toCentsString(coursePrice));
                tvConfirmOrder.setText(tvConfirmOrder.getContext().getString(R.string.copy_java_order_course_activity_002));
                setConfirmEnabled(0);
            }
        }

        // The two boxes act as a radio pair: checking one unchecks the other, and unchecking one
        // checks the other. The nested callbacks stop because setChecked with an unchanged state
        // fires no listener; tapping Alipay ends with payType 2 and only cbAl checked.
        cbAl.setOnCheckedChangeListener((buttonView, isChecked) -> onAliCheckedChanged(buttonView, isChecked));
        cbWx.setOnCheckedChangeListener((buttonView, isChecked) -> onWxCheckedChanged(buttonView, isChecked));
    }

    // 元价格字符串 -> 分字符串，空值或解析失败时为 "0"
    private String toFen(String yuanPrice) {
        // A price of "9.99" becomes 999, Math.round absorbs the float error, and blank or
        // unparsable text returns "0".
        try {
            if (yuanPrice == null || yuanPrice.trim().isEmpty()) return "0";
            return String.valueOf(Math.round(Double.parseDouble(yuanPrice.trim()) * 100));
        } catch (Exception e) {
            return "0";
        }
    }

    @Override
    protected void net() {
        // Nothing is loaded when the page has no arguments or the order has no delivery; in the
        // no-delivery case, initUiAndListener has already set the totals.
        if (argsMissing) return;
        if(deliveryType == 1){
            LoadingDialogs.show(loadDialog);
            ApiClients.getInstance().userAddressList(userId).compose(RxSchedulers.applySchedulers()).subscribe(new DataObserver<ArrayList<UserAddressBean>>() {
                @Override
                public void onFinal() {
                    super.onFinal();
                    // If the success handler has started a freight request (freightPending is
                    // true), the dialog is left for that request's onFinal to dismiss.
                    if (!freightPending) {
                        LoadingDialogs.dismiss(loadDialog);
                    }
                }

                @Override
                public void onSubscribe(Disposable d) {
                    addDisposables(d);
                }

                @Override
                public void onSuccess(ArrayList<UserAddressBean> dataArray) {

                    // The first address returned becomes the default and confirm is enabled once its
                    // freight request ends; an empty or null list shows the add-address entry and
                    // keeps confirm disabled.
                    if(dataArray != null && dataArray.size() > 0){

                        tvAddAddress.setVisibility(View.GONE);
                        rlUserAddress.setVisibility(View.VISIBLE);
                        showAddress(dataArray.get(0));
                    } else {
                        tvAddAddress.setVisibility(View.VISIBLE);
                        rlUserAddress.setVisibility(View.GONE);
                        setConfirmEnabled(1);
                    }
                }
            });
        }
    }
    /**
     * Shows one address and records its id for the order. With delivery, it starts the freight
     * lookup, whose onFinal refreshes the totals, enables confirm and closes the dialog.
     */
    private void showAddress(UserAddressBean userAddressBean) {
        addressId = userAddressBean.getId();
        tvOrderUser.setText(userAddressBean.getConsignee() == null ? "" : userAddressBean.getConsignee());
        tvOrderPhone.setText(userAddressBean.getPhone() == null ? "" : userAddressBean.getPhone());
        // In this path, the area and the detail address are joined with no separator.
        tvOrderAddress.setText((userAddressBean.getArea() == null ? "" : userAddressBean.getArea()) + (userAddressBean.getDetailAddress() == null ? "" : userAddressBean.getDetailAddress()));
        if (deliveryType == 1) {
            loadFreight(userAddressBean.getArea());
        } else {
            // Without delivery, the totals are refreshed with the current freightFee and the
            // dialog is closed here.
            refreshAmount();
            LoadingDialogs.dismiss(loadDialog);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's result is recognised by result code 1008611 alone.
        if(resultCode == 1008611){

            selectedAddress = (UserAddressBean)data.getExtras().getSerializable("user_address");
            if(selectedAddress != null){
                tvAddAddress.setVisibility(View.GONE);
                rlUserAddress.setVisibility(View.VISIBLE);
                tvOrderUser.setText(selectedAddress.getConsignee() == null ? "" : selectedAddress.getConsignee());
                tvOrderPhone.setText(selectedAddress.getPhone() == null ? "" : selectedAddress.getPhone());
                // In this path, the area and the detail address are joined with a space.
                tvOrderAddress.setText((selectedAddress.getArea() == null ? "" : selectedAddress.getArea()) + " " + (selectedAddress.getDetailAddress() == null ? "" : selectedAddress.getDetailAddress()));
                addressId = String.valueOf(selectedAddress.getId());

                // The dialog shown here is closed by loadFreight's onFinal once the freight
                // request ends.
                LoadingDialogs.show(loadDialog);
                // 用收货省份请求运费
                loadFreight(selectedAddress.getArea());
                if(!tvOrderAddress.getText().toString().equals("") && tvOrderAddress.getText().toString()!=null){
                    setConfirmEnabled(0);
                    tvAddAddress.setVisibility(View.GONE);
                    rlUserAddress.setVisibility(View.VISIBLE);
                }else{
                    setConfirmEnabled(1);
                    tvAddAddress.setVisibility(View.VISIBLE);
                    rlUserAddress.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @OnClick({R.id.rl_user_address, R.id.tv_add_address, R.id.tv_confirm_order,R.id.img_back})
public void onViewClicked(View view) {
    switch (view.getId()) {
        case R.id.tv_confirm_order:
            LoadingDialogs.show(loadDialog);
            submitOrder();
        break;
        case R.id.rl_user_address:
        case R.id.tv_add_address:
            Intent intentAddress = new Intent(mContext,UserAddressActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("use_address_status",1);
            bundle.putString("orderUser", tvOrderUser.getText().toString().trim());
            bundle.putString("userGoodsAddId", addressId);
            bundle.putString("orderPhone", tvOrderPhone.getText().toString().trim());
            bundle.putString("userOrederAddress",tvOrderAddress.getText().toString().trim());
            intentAddress.putExtras(bundle);
            startActivityForResult(intentAddress,10086,bundle);
        break;
    }
}

    //点击返回按钮
    private void onBackClick(View v) {
        finish();
    }

    // 缺少页面入参时的返回按钮
    private void onArgsMissingBack(View v) {
        finish();
    }

    private void onAliCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // payType 2 takes the Alipay branch in submitOrder, and any other value takes the
            // WeChat branch.
            payType = 2;
            cbWx.setChecked(false);
            cbAl.setChecked(true);
        } else {
            payType = 1;
            cbWx.setChecked(true);
            cbAl.setChecked(false);
        }
    }

  private void onWxCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            payType = 1;
            cbAl.setChecked(false);
            cbWx.setChecked(true);
        } else {
            payType = 2;
            cbAl.setChecked(true);
            cbWx.setChecked(false);
        }
    }
    /**
     * Any OrderClose event posted while this page is registered finishes it on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void OrderClose(OrderClose orderClose){
        finish();
    }

    // 元 -> “分”字符串，四舍五入
    private String toCentsString(double yuan) {
        // 109.5 yuan becomes 10950, and rounding absorbs float error such as 19.9 * 100 =
        // 1989.999….
        return String.valueOf(Math.round(yuan * 100));
    }

    /**
    * 实收总金额（商品 + 运费）并刷新对应展示，单位：元
    */
    private void refreshAmount() {
        // Price 99.0 plus freight 10.0 gives a payableAmount of 109.0 and the labels "10900". The
        // fare label shows the fee with a suffix string when it is positive, and a fixed text
        // otherwise.
        payableAmount = coursePrice + freightFee;
        tvOrderFare.setText(freightFee > 0
                ? toCentsString(freightFee) + getString(R.string.jtb_ordercourseactivity_02)
                : tvOrderFare.getContext().getString(R.string.copy_java_order_course_activity_003));
        tvAmountPayable.setText(toCentsString(payableAmount));
        tvOrderPayable.setText(toCentsString(payableAmount));
    }

    /**
     * Passing 1 disables the button and mutes its text and end icon; any other value enables it
     * and clears the icon tint.
     */
    private void setConfirmEnabled(int fang) {
        boolean enable = fang != 1;
        tvConfirmOrder.setEnabled(enable);
        tvConfirmOrder.setTextColor(mContext.getResources().getColor(
                enable ? R.color.btn_primary_text : R.color.color_text_muted));
        // 同步按钮尾部图标的色调
        Drawable cb = tvConfirmOrder.getCompoundDrawablesRelative()[2];
        if (cb != null) {
            if (enable) {
                cb.clearColorFilter();
            } else {
                cb.setColorFilter(mContext.getResources().getColor(R.color.color_text_muted),
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void loadFreight(String area) {
        //"area": "广东 广州 白云 太和镇",
        String orderAddress = "";
        // The province is the text before the first space, so "A B C" gives "A". A null area, or
        // one without a space, sends an empty province.
        if(area != null && area.indexOf(" ") != -1){
            orderAddress = area.substring(0, area.indexOf(" "));
        }
        // Set before subscribing so that the address-list onFinal leaves the dialog open until
        // this request ends.
        freightPending = true;
        ApiClients.getInstance().courseFreight(courseId, orderAddress).compose(RxSchedulers.applySchedulers()).subscribe(new DataObserver<FreightBean>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }

            @Override
            public void onSuccess(FreightBean freightBean) {

                // A null areaPrice keeps the previous freightFee, while "0" and unparsable text
                // both set it to 0.
                if(freightBean.getAreaPrice() != null){
                    if ("0".equals(freightBean.getAreaPrice())) {
                        freightFee = 0;
                    } else {
                        freightFee = NumberParser.parseOrDefault(freightBean.getAreaPrice(), 0.0);
                    }
                }
            }

            @Override
            public void onFinal() {
                // Totals are refreshed and confirm is enabled here rather than in onSuccess, so
                // they use whatever freightFee holds when the request ends.
                super.onFinal();
                freightPending = false;
                refreshAmount();
                setConfirmEnabled(0);
                LoadingDialogs.dismiss(loadDialog);
            }
        });
    }
    private void submitOrder() {

        // The order carries a single item built from the course and spec ids and names, and it is
        // sent as JSON.
        List<BuyOrderInfo> buyOrderInfos = new ArrayList<>();
        BuyOrderInfo buyOrderInfo = new BuyOrderInfo();
        buyOrderInfo.setCourseId(courseId);
        buyOrderInfo.setCourseName(courseName);
        buyOrderInfo.setSpecId(specId);
        buyOrderInfo.setSpecName(specName);
        buyOrderInfos.add(buyOrderInfo);
        //订单
        String freightValue = deliveryType == 1 ? String.valueOf(freightFee) : "0.0";
        //保存显示是否需要收货地址
        AppPreferences.getInstance().putInt("course_is_delivery",deliveryType);
        AppPreferences.getInstance().putInt("displayType",displayType);
        // Amounts go out in yuan as text: a freight of 10.0 is sent as "10.0", or "0.0" without
        // delivery, and payableAmount is sent the same way. addressId stays null for orders
        // without delivery.
        ApiClients.getInstance().courseOrderPay(userId,addressId,freightValue,deliveryType,payType,String.valueOf(payableAmount),GsonUtils.toJson(buyOrderInfos)).compose(RxSchedulers.applySchedulers()).subscribe(new BaseObserver<Data>() {

            @Override
            public void onFinal() {
                super.onFinal();
                LoadingDialogs.dismiss(loadDialog);
            }

            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }

            @Override
            public void onNext(Data dataStructure) {

                // On code 0, the value is passed to the payment launcher that payType selects; any
                // other code only shows the server message as a toast.
                if(dataStructure.getCode() == 0){
                    if(payType == 1){
                        // WeChat receives the raw value, while Alipay receives it converted to a
                        // string.
                        PaymentLauncher.launchWeChat(mContext, dataStructure.getValue());
                    } else {
                        PaymentLauncher.launchAlipay(mContext, String.valueOf(dataStructure.getValue()));
                    }
                } else {
                    AppUtils.postToast(dataStructure.getMsg());
                }
            }
        });
    }

}
