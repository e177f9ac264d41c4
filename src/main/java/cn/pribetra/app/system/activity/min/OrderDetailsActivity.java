/*
 * Shows one course order fetched by its order number, and turns the order's status into the set of
 * visible action buttons and what each one does. launch puts the order number into the intent,
 * initUiAndListener reads it back and prepares the receipt and customer-service dialogs, and
 * onStart calls fetchOrderDetails each time the screen becomes visible. A successful fetch fills
 * the price, receiver and course views and stores the express fields and the first course.
 * showOrderStatus then records orderStatus and isDelivery and lays out the three buttons.
 * onViewClicked reads those same two fields to choose an action, so clicks rely on a completed
 * fetch, and a confirmed receipt fetches again to redraw the new status.
 */
package cn.pribetra.app.system.activity.min;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.course.CourseInfosBean;
import cn.pribetra.app.entity.course.OrderDetailsBean;
import cn.pribetra.app.entity.min.CustomerService;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.view.dialog.ConfirmReceiptDialog;
import cn.pribetra.app.view.dialog.FrozenAccountDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import options.ImageOptions;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

public class OrderDetailsActivity extends BaseActivity {
    /**
     * ButterKnife injects these views from activity_order_details through their ids; the rl_ rows
     * and the after-sale row are the ones whose visibility onSuccess and showOrderStatus switch
     * per order.
     */
    @BindView(R.id.tv_click_one)
    TextView tvClickOne;
    @BindView(R.id.tv_click_two)
    TextView tvClickTwo;
    @BindView(R.id.tv_click_three)
    TextView tvClickThree;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.img_order_state)
    ImageView imgOrderState;
    @BindView(R.id.tv_order_state)
    TextView tvOrderState;
    @BindView(R.id.tv_order_hint)
    TextView tvOrderHint;
    @BindView(R.id.tv_order_number)
    TextView tvOrderNumber;
    @BindView(R.id.tv_order_number_info)
    TextView tvOrderNumberInfo;
    @BindView(R.id.tv_order_time_start)
    TextView tvOrderTimeStart;
    @BindView(R.id.tv_order_start_time)
    TextView tvOrderStartTime;
    @BindView(R.id.tv_order_user)
    TextView tvOrderUser;
    @BindView(R.id.tv_order_phone)
    TextView tvOrderPhone;
    @BindView(R.id.tv_order_address)
    TextView tvOrderAddress;
    @BindView(R.id.img_goods)
    ImageView imgGoods;
    @BindView(R.id.tv_goods_name)
    TextView tvGoodsName;
    @BindView(R.id.tv_goods_price)
    TextView tvGoodsPrice;
    @BindView(R.id.tv_goods_content)
    TextView tvGoodsContent;
    @BindView(R.id.tv_goods_times)
    TextView tvGoodsTimes;
    @BindView(R.id.tv_real_payable)
    TextView tvRealPayable;
    @BindView(R.id.tv_order_fare)
    TextView tvOrderFare;
    @BindView(R.id.rl_user_address)
    View rlUserAddress;//收货地址
    @BindView(R.id.rl_goods_fare)
    View rlGoodsFare;//邮费
    @BindView(R.id.rl_order_time_ship)
    View rlOrderTimeShip;//发货时间
    @BindView(R.id.tv_order_time_ship)
    TextView tvOrderTimeShip;
    @BindView(R.id.rl_order_after_sale)
    View orderAfterSale;//售后入口
    @BindView(R.id.tv_order_ship_time)
    TextView tvOrderShipTime;//发货时间
    @BindView(R.id.rl_order_time_over)
    View rlOrderTimeOver;//完成时间
    @BindView(R.id.tv_order_time_over)
    TextView tvOrderTimeOver;//完成时间
    @BindView(R.id.tv_order_over_time)
    TextView tvOrderOverTime;//完成时间

    /**
     * First entry of the order's course list, set on each successful fetch; it stays null when the
     * list is empty or null, and the evaluation action then does nothing.
     */
    private CourseInfosBean courseInfo;
    /**
     * Read from the user_order_no extra, or the empty string when it is absent; with an empty
     * value fetchOrderDetails sends no request.
     */
    private String orderNo;
    /**
     * Replaced inside contactService on every use, so the shown dialog carries the phone and wx
     * values cached at that moment.
     */
    private FrozenAccountDialog serviceDialog;
    /**
     * Raw status string copied by showOrderStatus; it is null until the first fetch succeeds, and
     * onViewClicked calls hashCode on it.
     */
    private String orderStatus;
    /**
     * These express and receiver values are kept from the last fetch only so that openExpressInfo
     * can pass them on to LookExpressActivity.
     */
    private String expressId;
    private String expressNo;
    private String postId;
    private String expressName;
    private String expressUrl;
    private String receiverAddress;
    private ConfirmReceiptDialog confirmDialog;
    /**
     * A value of 1 marks an order with a shipping step; any other value hides the address, fare
     * and time rows and changes which buttons exist.
     */
    private int isDelivery;

    @Override
    public String getActivityTitle() {
        return "订单详情";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order_details;
    }

    @Override
    protected void initUiAndListener() {
        // The back icon only closes this activity.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderDetailsActivity.this.goBack(view);
            }
        });

        // Extras may be missing when the activity is started without launch; bundle then stays
        // null and orderNo falls back to the empty string.
        BaseBundle bundle;
        if (this.getIntent() == null) {
            bundle = null;
        } else {
            bundle = this.getIntent().getExtras();
        }

        this.orderNo = bundle != null ? bundle.getString("user_order_no", "") : "";
        // Built once and reused; its OK button sends the receipt confirmation for the current
        // orderNo, and confirmReceipt dismisses it only on success.
        this.confirmDialog = new ConfirmReceiptDialog(this.mContext, "请确认商品是否收到");
        this.confirmDialog.setOkListener(new ConfirmReceiptDialog.onOkListener() {
            @Override
            public void OnClickOk() {
                OrderDetailsActivity.this.confirmReceipt(OrderDetailsActivity.this.orderNo);
            }
        });
        // Starting value from cached preferences only; contactService builds a fresh dialog before
        // showing one.
        this.serviceDialog = new FrozenAccountDialog(this.mContext, "请联系客服", AppPreferences.getInstance().getStringOrEmpty("app_service_phone"), AppPreferences.getInstance().getStringOrEmpty("app_service_wx"));
    }

    /**
     * Left empty because loading happens in onStart, which repeats on every return to this screen.
     */
    @Override
    protected void net() {
    }

    @Override
    protected void onStart() {
        // Fetching on each start refreshes the status and buttons after coming back from the
        // express or evaluation screens.
        super.onStart();
        this.fetchOrderDetails();
    }

    /**
     * Each button maps the same order status to a different action, matching the labels
     * showOrderStatus gave it; the status is first turned into a small index whose numbering
     * differs per button.
     */
    @OnClick({R.id.tv_click_one, R.id.tv_click_three, R.id.tv_click_two})
    public void onViewClicked(View view) {
        switch(view.getId()) {
            case R.id.tv_click_one: {
                String status = this.orderStatus;
                byte statusIndex = -1;
                // Switch on a string: the hash picks a case and the equals check confirms the
                // value; any other status leaves statusIndex at -1, which reaches the default
                // branch and does nothing.
                switch(status.hashCode()) {
                    case 49:
                        if (status.equals("1")) {
                            statusIndex = 0;
                        }
                        break;
                    case 50:
                        if (status.equals("2")) {
                            statusIndex = 1;
                        }
                        break;
                    case 51:
                        if (status.equals("3")) {
                            statusIndex = 2;
                        }
                        break;
                    case 52:
                        if (status.equals("4")) {
                            statusIndex = 3;
                        }
                        break;
                    default:
                        break;
                }

                CourseInfosBean course;
                // Button one: status 1 contacts service, 2 opens the receipt confirmation, 3 opens
                // the evaluation screen, and 4 opens the express page for shipping orders or the
                // evaluation screen otherwise.
                switch(statusIndex) {
                    case 0:
                        this.contactService();
                        return;
                    case 1:
                        this.confirmDialog.show();
                        return;
                    case 2:
                        course = this.courseInfo;
                        if (course == null) {
                            return;
                        }
                        break;
                    case 3:
                        // For status 4 this button is only visible when isDelivery is 1, because
                        // showOrderStatus hides every button for other status 4 orders.
                        if (this.isDelivery == 1) {
                            this.openExpressInfo(this.postId, this.expressNo, this.expressId, this.expressName, this.expressUrl, this.receiverAddress);
                            return;
                        }

                        course = this.courseInfo;
                        if (course == null) {
                            return;
                        }
                        break;
                    default:
                        return;
                }

                // Reached for status 3, or for status 4 without shipping, and only once a course
                // has been loaded.
                ReleaseEvaluationActivity.start(this.mContext, course, this.orderNo);
                return;
            }
            case R.id.tv_click_three: {
                String status = this.orderStatus;
                byte statusIndex = -1;
                switch(status.hashCode()) {
                    case 49:
                        if (status.equals("1")) {
                            statusIndex = 0;
                        }
                        break;
                    case 50:
                        if (status.equals("2")) {
                            statusIndex = 1;
                        }
                        break;
                    case 51:
                        if (status.equals("3")) {
                            statusIndex = 2;
                        }
                        break;
                    case 52:
                        if (status.equals("4")) {
                            statusIndex = 3;
                        }
                        break;
                    default:
                        break;
                }

                // Button three: contact service for status 2, and for status 3 only when the order
                // ships; showOrderStatus hides this button in every other case.
                switch(statusIndex) {
                    case 1:
                        this.contactService();
                        return;
                    case 2:
                        if (this.isDelivery == 1) {
                            this.contactService();
                            return;
                        }

                        return;
                    default:
                        return;
                }
            }
            case R.id.tv_click_two: {
                String status = this.orderStatus;
                byte statusIndex = -1;
                // Numbering here starts at status 2 because showOrderStatus never shows button two
                // for status 1.
                switch(status.hashCode()) {
                    case 50:
                        if (status.equals("2")) {
                            statusIndex = 0;
                        }
                        break;
                    case 51:
                        if (status.equals("3")) {
                            statusIndex = 1;
                        }
                        break;
                    case 52:
                        if (status.equals("4")) {
                            statusIndex = 2;
                        }
                        break;
                    default:
                        break;
                }

                // Status 2 always opens the express page, status 3 opens it only for shipping
                // orders, and status 4 contacts service for shipping orders.
                switch(statusIndex) {
                    case 0:
                        this.openExpressInfo(this.postId, this.expressNo, this.expressId, this.expressName, this.expressUrl, this.receiverAddress);
                        return;
                    case 1:
                        if (this.isDelivery == 1) {
                            this.openExpressInfo(this.postId, this.expressNo, this.expressId, this.expressName, this.expressUrl, this.receiverAddress);
                            return;
                        }

                        return;
                    case 2:
                        if (this.isDelivery == 1) {
                            this.contactService();
                            return;
                        }

                        return;
                    default:
                        return;
                }
            }
            default:
                return;
        }
    }

    private void goBack(View view) {
        this.finish();
    }

    /**
     * Opens the tracking page only when an express id was returned; otherwise the
     * jtb_orderdetailsactivity_01 toast appears. Example: a status 2 order whose expressId is null
     * or empty never leaves this screen.
     */
    private void openExpressInfo(String postId, String expressNo, String expressId, String expressName, String expressUrl, String receiverAddress) {
        if (expressId != null && !expressId.isEmpty()) {
            LookExpressActivity.start(this.mContext, postId, expressNo, expressId, expressName, expressUrl, receiverAddress);
        } else {
            AppUtils.postToast(this.getString(R.string.jtb_orderdetailsactivity_01));
        }
    }

    private void fetchOrderDetails() {
        // Loads the order on the io scheduler and applies it on the main thread through
        // RxSchedulers.ioToMain; a null or empty orderNo sends nothing, and a null bean leaves
        // every view as it was.
        if (this.orderNo != null && !this.orderNo.isEmpty()) {
            ApiClients.getIpService().courseOrderInfo(this.orderNo).compose(RxSchedulers.ioToMain()).subscribe(new DataObserver<OrderDetailsBean>() {
                @Override
                public void onSuccess(OrderDetailsBean bean) {
                    if (bean != null) {
                        // Amounts arrive as strings and pass through formatAmountCents before the
                        // jtb_orderdetailsactivity_02 string is appended; a null amount therefore
                        // shows 0 here.
                        OrderDetailsActivity.this.tvOrderFare.setText(OrderDetailsActivity.this.formatAmountCents(bean.getFreight()) + OrderDetailsActivity.this.getString(R.string.jtb_orderdetailsactivity_02));
                        OrderDetailsActivity.this.tvRealPayable.setText(OrderDetailsActivity.this.formatAmountCents(bean.getAmount()) + OrderDetailsActivity.this.getString(R.string.jtb_orderdetailsactivity_02));
                        // For shipping orders the address and fare rows become visible (0 is
                        // View.VISIBLE), and a freight of exactly 0 or 0.00 shows a fixed string
                        // instead; other spellings such as 0.0 still go through formatAmountCents
                        // and print 0.
                        if (bean.getIsDelivery() == 1) {
                            OrderDetailsActivity.this.rlUserAddress.setVisibility(0);
                            OrderDetailsActivity.this.rlGoodsFare.setVisibility(0);
                            if ("0".equals(bean.getFreight()) || "0.00".equals(bean.getFreight())) {
                                TextView fareView = OrderDetailsActivity.this.tvOrderFare;
                                fareView.setText(fareView.getContext().getString(R.string.copy_java_order_details_activity_021));
                            } else {
                                OrderDetailsActivity.this.tvOrderFare.setText(OrderDetailsActivity.this.formatAmountCents(bean.getFreight()) + OrderDetailsActivity.this.getString(R.string.jtb_orderdetailsactivity_02));
                            }

                            OrderDetailsActivity.this.tvOrderUser.setText(bean.getReceiverName());
                            OrderDetailsActivity.this.tvOrderPhone.setText(bean.getReceiverPhone());
                            OrderDetailsActivity.this.tvOrderAddress.setText(bean.getReceiverAddress());
                        } else {
                            // 8 is View.GONE, so orders without shipping take no space for the
                            // address or fare.
                            OrderDetailsActivity.this.rlUserAddress.setVisibility(8);
                            OrderDetailsActivity.this.rlGoodsFare.setVisibility(8);
                        }

                        // Overwrites the payable text only when an amount is present; a null
                        // amount keeps the 0 written above.
                        if (bean.getAmount() != null) {
                            OrderDetailsActivity.this.tvRealPayable.setText(OrderDetailsActivity.this.formatAmountCents(bean.getAmount()) + OrderDetailsActivity.this.getString(R.string.jtb_orderdetailsactivity_02));
                        }

                        // Only the first course in the list is shown and kept for the evaluation
                        // screen; with an empty or null list the course views and courseInfo keep
                        // whatever they held before.
                        if (bean.getCourseInfos() != null && bean.getCourseInfos().size() > 0) {
                            OrderDetailsActivity.this.courseInfo = bean.getCourseInfos().get(0);
                            // The validity period reads as the prefix string, the start time, a
                            // dash and the end time.
                            OrderDetailsActivity.this.tvGoodsTimes.setText(OrderDetailsActivity.this.getString(R.string.jtb_orderdetailsactivity_03) + bean.getCourseInfos().get(0).getValidStartTime() + "-" + bean.getCourseInfos().get(0).getValidEndTime());
                            OrderDetailsActivity.this.tvGoodsName.setText(bean.getCourseInfos().get(0).getCourseName());
                            OrderDetailsActivity.this.tvGoodsContent.setText(bean.getCourseInfos().get(0).getSpecName());
                            String price = bean.getCourseInfos().get(0).getPrice();
                            // Null, 0 and 0.00 prices show a fixed string; any other price is
                            // converted, so 19.9 is shown as 1990 followed by the suffix string.
                            if (price == null || "0".equals(price) || "0.00".equals(price)) {
                                TextView priceView = OrderDetailsActivity.this.tvGoodsPrice;
                                priceView.setText(priceView.getContext().getString(R.string.copy_java_order_details_activity_022));
                            } else {
                                OrderDetailsActivity.this.tvGoodsPrice.setText(OrderDetailsActivity.this.formatAmountCents(price) + OrderDetailsActivity.this.getString(R.string.jtb_orderdetailsactivity_02));
                            }

                            // CenterCrop runs before RoundedCorners(12), so the corners are cut
                            // from the cropped image.
                            Glide.with(OrderDetailsActivity.this.mContext).load(bean.getCourseInfos().get(0).getImgUrl()).apply(new ImageOptions().transform(new CenterCrop(), new RoundedCorners(12)).defaultImage(R.drawable.img_default)).into(OrderDetailsActivity.this.imgGoods);
                        }

                        // Stored for openExpressInfo; showOrderStatus runs last, so status and
                        // isDelivery come from the same bean as the views just filled.
                        OrderDetailsActivity.this.expressNo = bean.getExpressNo();
                        OrderDetailsActivity.this.expressName = bean.getExpressId();
                        OrderDetailsActivity.this.expressId = bean.getExpressId();
                        OrderDetailsActivity.this.expressUrl = bean.getExpressUrl();
                        OrderDetailsActivity.this.receiverAddress = bean.getReceiverAddress();
                        OrderDetailsActivity.this.postId = bean.getPostId();
                        OrderDetailsActivity.this.expressName = bean.getExpressName();
                        OrderDetailsActivity.this.showOrderStatus(bean);
                    }

                }

                @Override
                public void onSubscribe(Disposable disposable) {
                    // The subscription is handed to addDisposables of the base activity, as in the
                    // other requests of this screen.
                    OrderDetailsActivity.this.addDisposables(disposable);
                }
            });
        }

    }

    /**
     * Shows the dialog at once with whatever phone and wx values are cached; if the phone is empty
     * or exactly "--" after trimming, it asks the server and then replaces the dialog with one
     * built from the refreshed preferences.
     */
    private void contactService() {
        String phone = AppPreferences.getInstance().getStringOrEmpty("app_service_phone");
        String wx = AppPreferences.getInstance().getStringOrEmpty("app_service_wx");
        this.serviceDialog = new FrozenAccountDialog(this.mContext, "请联系客服", phone, wx);
        this.serviceDialog.show();
        // No cached phone number: fetch the contact info and reopen the dialog with it
        if (TextUtils.isEmpty(phone) || "--".equals(phone.trim())) {
            ApiClients.getIpService().customerService("0").compose(RxSchedulers.ioToMain()).subscribe(new DataObserver<CustomerService>() {
                @Override
                public void onSuccess(CustomerService service) {
                    // Only non-empty values overwrite the cache, so a reply with an empty phone
                    // keeps the old one; the dialog is still rebuilt, because its values are
                    // passed through the constructor here.
                    if (service != null) {
                        if (!TextUtils.isEmpty(service.getPhone())) {
                            AppPreferences.getInstance().putString("app_service_phone", service.getPhone());
                        }

                        if (!TextUtils.isEmpty(service.getWx())) {
                            AppPreferences.getInstance().putString("app_service_wx", service.getWx());
                        }

                        OrderDetailsActivity.this.serviceDialog.dismiss();
                        OrderDetailsActivity.this.serviceDialog = new FrozenAccountDialog(OrderDetailsActivity.this.mContext, "请联系客服", AppPreferences.getInstance().getStringOrEmpty("app_service_phone"), AppPreferences.getInstance().getStringOrEmpty("app_service_wx"));
                        OrderDetailsActivity.this.serviceDialog.show();
                    }

                }

                @Override
                public void onSubscribe(Disposable disposable) {
                    OrderDetailsActivity.this.addDisposables(disposable);
                }
            });
        }

    }

    /**
     * Parses a decimal string and multiplies it by 100 with rounding: "12.5" gives 1250 and " 3 "
     * gives 300 after trimming, while null, blank or unparsable input such as "abc" gives 0.
     */
    private String formatAmountCents(String amount) {
        try {
            if (amount == null || amount.trim().isEmpty()) {
                return "0";
            }
            return String.valueOf(Math.round(Double.parseDouble(amount.trim()) * 100.0D));
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Stores status and isDelivery for onViewClicked and shows the after-sale row by default, then
     * sets the texts, icon, time rows and buttons for the status; an unknown status changes only
     * the order number, pay time and after-sale row and leaves the rest as before.
     */
    private void showOrderStatus(OrderDetailsBean bean) {
        this.tvOrderNumberInfo.setText(bean.getOrderNo());
        this.tvOrderStartTime.setText(bean.getPayTime());
        this.orderStatus = bean.getStatus();
        this.isDelivery = bean.getIsDelivery();
        this.orderAfterSale.setVisibility(0);
        String status = bean.getStatus();
        byte statusIndex = -1;
        switch(status.hashCode()) {
            case 49:
                if (status.equals("1")) {
                    statusIndex = 0;
                }
                break;
            case 50:
                if (status.equals("2")) {
                    statusIndex = 1;
                }
                break;
            case 51:
                if (status.equals("3")) {
                    statusIndex = 2;
                }
                break;
            case 52:
                if (status.equals("4")) {
                    statusIndex = 3;
                }
        }

        switch(statusIndex) {
            // Status 1: no time rows and a single plain button one, which contacts service.
            case 0:
                this.tvOrderState.setText(this.tvOrderState.getContext().getString(R.string.copy_java_order_details_activity_001));
                this.tvOrderHint.setText(this.tvOrderHint.getContext().getString(R.string.copy_java_order_details_activity_002));
                this.imgOrderState.setImageResource(R.drawable.img_order_received);
                this.rlOrderTimeOver.setVisibility(8);
                this.rlOrderTimeShip.setVisibility(8);
                this.tvClickOne.setText(this.tvClickOne.getContext().getString(R.string.copy_java_order_details_activity_003));
                this.styleActionButton(this.tvClickOne, false);
                this.tvClickTwo.setVisibility(8);
                this.tvClickThree.setVisibility(8);
                this.tvClickOne.setVisibility(0);
                break;
            // Status 2: the shipping time row and all three buttons are shown; only button one,
            // which leads to the receipt confirmation, is highlighted.
            case 1:
                this.tvOrderState.setText(this.tvOrderState.getContext().getString(R.string.copy_java_order_details_activity_004));
                this.tvOrderHint.setText(this.tvOrderHint.getContext().getString(R.string.copy_java_order_details_activity_005));
                this.imgOrderState.setImageResource(R.drawable.img_order_shipped);
                this.rlOrderTimeOver.setVisibility(8);
                this.rlOrderTimeShip.setVisibility(0);
                this.tvOrderShipTime.setText(bean.getDeliveryTime());
                this.tvClickOne.setVisibility(0);
                this.tvClickTwo.setVisibility(0);
                this.tvClickThree.setVisibility(0);
                this.tvClickOne.setText(this.tvClickOne.getContext().getString(R.string.copy_java_order_details_activity_006));
                this.styleActionButton(this.tvClickOne, true);
                this.tvClickTwo.setText(this.tvClickTwo.getContext().getString(R.string.copy_java_order_details_activity_007));
                this.styleActionButton(this.tvClickTwo, false);
                this.tvClickThree.setText(this.tvClickThree.getContext().getString(R.string.copy_java_order_details_activity_008));
                this.styleActionButton(this.tvClickThree, false);
                break;
            // Status 3: shipping orders get both time rows and three buttons, and other orders get
            // a single button that leads to the evaluation screen.
            case 2:
                this.imgOrderState.setImageResource(R.drawable.img_order_complete);
                this.tvOrderState.setText(this.tvOrderState.getContext().getString(R.string.copy_java_order_details_activity_009));
                if (bean.getIsDelivery() == 1) {
                    this.tvOrderHint.setText(this.tvOrderHint.getContext().getString(R.string.copy_java_order_details_activity_010));
                    this.rlOrderTimeOver.setVisibility(0);
                    this.rlOrderTimeShip.setVisibility(0);
                    this.tvClickOne.setVisibility(0);
                    this.tvClickTwo.setVisibility(0);
                    this.tvClickThree.setVisibility(0);
                    this.tvOrderShipTime.setText(bean.getDeliveryTime());
                    this.tvOrderOverTime.setText(bean.getCompleteTime());
                    this.tvClickOne.setText(this.tvClickOne.getContext().getString(R.string.copy_java_order_details_activity_011));
                    this.styleActionButton(this.tvClickOne, false);
                    this.tvClickTwo.setText(this.tvClickTwo.getContext().getString(R.string.copy_java_order_details_activity_012));
                    this.styleActionButton(this.tvClickTwo, false);
                    this.tvClickThree.setText(this.tvClickThree.getContext().getString(R.string.copy_java_order_details_activity_013));
                    this.styleActionButton(this.tvClickThree, false);
                } else {
                    this.tvOrderHint.setText(this.tvOrderHint.getContext().getString(R.string.copy_java_order_details_activity_014));
                    this.rlOrderTimeOver.setVisibility(8);
                    this.rlOrderTimeShip.setVisibility(8);
                    this.tvClickOne.setVisibility(0);
                    this.tvClickTwo.setVisibility(8);
                    this.tvClickThree.setVisibility(8);
                    this.tvClickOne.setText(this.tvClickOne.getContext().getString(R.string.copy_java_order_details_activity_015));
                    this.styleActionButton(this.tvClickOne, false);
                }
                break;
            // Status 4: shipping orders keep buttons one and two plus both time rows; other orders
            // hide every button and the after-sale row, overriding the visibility set at the top.
            case 3:
                this.tvOrderState.setText(this.tvOrderState.getContext().getString(R.string.copy_java_order_details_activity_016));
                this.imgOrderState.setImageResource(R.drawable.img_order_complete);
                if (bean.getIsDelivery() == 1) {
                    this.tvOrderHint.setText(this.tvOrderHint.getContext().getString(R.string.copy_java_order_details_activity_017));
                    this.tvClickOne.setVisibility(0);
                    this.tvClickTwo.setVisibility(0);
                    this.tvClickThree.setVisibility(8);
                    this.tvClickOne.setText(this.tvClickOne.getContext().getString(R.string.copy_java_order_details_activity_018));
                    this.styleActionButton(this.tvClickOne, false);
                    this.tvClickTwo.setText(this.tvClickTwo.getContext().getString(R.string.copy_java_order_details_activity_019));
                    this.styleActionButton(this.tvClickTwo, false);
                    this.rlOrderTimeOver.setVisibility(0);
                    this.rlOrderTimeShip.setVisibility(0);
                    this.tvOrderShipTime.setText(bean.getDeliveryTime());
                    this.tvOrderOverTime.setText(bean.getCompleteTime());
                } else {
                    this.tvOrderHint.setText(this.tvOrderHint.getContext().getString(R.string.copy_java_order_details_activity_020));
                    this.rlOrderTimeOver.setVisibility(8);
                    this.rlOrderTimeShip.setVisibility(8);
                    this.tvClickOne.setVisibility(8);
                    this.tvClickTwo.setVisibility(8);
                    this.tvClickThree.setVisibility(8);
                    this.orderAfterSale.setVisibility(8);
                }
        }

    }

    /**
     * Highlighted buttons get the primary background, brand color and bold text, and the others
     * get the ghost background and sub text color. Passing the current typeface keeps its family
     * and changes only the style, 1 being Typeface.BOLD and 0 Typeface.NORMAL.
     */
    private void styleActionButton(TextView button, boolean highlighted) {
        if (highlighted) {
            button.setBackgroundResource(R.drawable.bg_btn_shadow_primary_v2);
            button.setTextColor(this.mContext.getResources().getColor(R.color.color_brand_deep));
        } else {
            button.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_sm_v2);
            button.setTextColor(this.mContext.getResources().getColor(R.color.color_text_sub));
        }
        button.setTypeface(button.getTypeface(), highlighted ? 1 : 0);
    }

    private void confirmReceipt(String orderNo) {
        // Posts the receipt confirmation; a code of 0 closes the dialog and fetches again so the
        // screen moves to the next status, while any other code shows the server message and
        // leaves the dialog open.
        ApiClients.getIpService().userConfirmReceipt(orderNo).compose(RxSchedulers.ioToMain()).subscribe(new BaseObserver<Data>() {
            @Override
            public void onNext(Data data) {
                if (data.getCode() == 0) {
                    OrderDetailsActivity.this.confirmDialog.dismiss();
                    OrderDetailsActivity.this.fetchOrderDetails();
                } else {
                    AppUtils.postToast(data.getMsg().toString());
                }

            }

            @Override
            public void onSubscribe(Disposable disposable) {
                OrderDetailsActivity.this.addDisposables(disposable);
            }
        });
    }

    /**
     * Writes the order number under the same user_order_no key that initUiAndListener reads back.
     */
    public static void launch(Context context, String orderNo) {
        Intent intent = new Intent(context, OrderDetailsActivity.class);
        intent.putExtra("user_order_no", orderNo);
        context.startActivity(intent);
    }
}
