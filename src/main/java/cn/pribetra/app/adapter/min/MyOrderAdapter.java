/*
 * Renders each course order with its number, a status label and up to three action buttons. Their
 * text, style and visibility depend on the status string "1" to "4", and for "3" and "4" also on
 * whether the delivery flag equals 1. The first course info entry supplies name, spec, validity
 * period, price and image. Click handlers re-read the status at click time and open the
 * evaluation, tracking or order details screen, or show a shared confirmation dialog. The dialog's
 * OK action calls the confirm-receipt API, which on success dismisses the dialog and posts a
 * Refresh event on EventBus.
 */
package cn.pribetra.app.adapter.min;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.course.CourseOrderList;
import cn.pribetra.app.entity.evenbus.Refresh;
import cn.pribetra.app.system.activity.min.LookExpressActivity;
import cn.pribetra.app.system.activity.min.OrderDetailsActivity;
import cn.pribetra.app.system.activity.min.ReleaseEvaluationActivity;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.dialog.ConfirmReceiptDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseViewHolder;

import de.greenrobot.event.EventBus;

import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class MyOrderAdapter extends ComRecyclerAdapter<CourseOrderList.OrderPageBean.RecordsBean> {


    /**
     * One dialog per adapter, shared by all rows; its OK listener is replaced on each click, so it
     * confirms the order whose button was last tapped.
     */
    ConfirmReceiptDialog receiptDialog;

    public MyOrderAdapter(Context context, @Nullable List<CourseOrderList.OrderPageBean.RecordsBean> mData) {
        super(context, R.layout.adapter_my_order, mData);

        receiptDialog = new ConfirmReceiptDialog(context, "请确认商品是否收到");
    }

    /**
     * Opens the tracking screen only when postId is non-null and non-empty; otherwise a toast is
     * shown and nothing else happens. The other arguments are passed on unchecked.
     */
    final void openExpress(String postId, String expressNo, String expressId, String expressName, String expressUrl, String receiverAddress) {
        if (postId != null && !postId.isEmpty()) {
            LookExpressActivity.start(context, postId, expressNo, expressId, expressName, expressUrl, receiverAddress);
        } else {
            AppUtils.showToast(context, AppUtils.getStringById(R.string.jtb_orderdetailsactivity_01));
        }
    }

    /**
     * Primary buttons get the filled background and bold style, others the ghost background and
     * normal style. The text colour is the same brand colour either way.
     */
    private void styleActionButton(TextView textView, boolean primary) {
        textView.setBackgroundResource(primary ? R.drawable.bg_btn_shadow_primary_v2 : R.drawable.bg_btn_shadow_ghost_sm_v2);
        textView.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
        textView.setTypeface(textView.getTypeface(), primary ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

    /**
     * Passing 0 removes any background resource, so the status label never carries a button
     * background. Active labels use the brand colour, inactive ones the sub colour, and both are
     * bold.
     */
    private void styleStatusText(TextView textView, boolean active) {
        textView.setBackgroundResource(0);
        int color = context.getResources().getColor(active ? R.color.color_brand_deep : R.color.color_text_sub);
        textView.setTextColor(color);
        textView.setTypeface(textView.getTypeface(), android.graphics.Typeface.BOLD);
    }


    final void confirmReceipt(String orderNo) {
        ApiClients.getIpService().userConfirmReceipt(orderNo)
                .compose(RxSchedulers.<Data>ioToMain())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(final Data data) {
                        try {
                            // Only a code of 0 counts as success: the shared dialog is dismissed
                            // and a Refresh event is posted so EventBus subscribers can reload.
                            // Any other code shows the server message as a toast.
                            if (data.getCode() == 0) {
                                receiptDialog.dismiss();
                                EventBus.getDefault().post(new Refresh());

                            } else {
                                AppUtils.postToast(data.getMsg().toString());
                            }
                        } catch (Exception e) {
                            // Any exception while handling the response, such as a null message,
                            // is logged and swallowed, leaving the dialog open.
                            LogUtils.logDebug(e.toString());
                        }

                    }
                });
    }





    /**
     * Converts a decimal amount string to a whole number of hundredths, rounded to the nearest
     * integer. Null, blank or unparseable input yields "0"; for example "abc" throws
     * NumberFormatException inside and returns "0".
     */
    protected String toFen(String amount) {
        try {
            if (amount == null || amount.trim().isEmpty()) return "0";
            double yuan = Double.parseDouble(amount.trim());
            // Example: "12.34" parses to 12.34, times 100 gives 1234.0, and Math.round returns
            // 1234, so the result is "1234".
            long fen = Math.round(yuan * 100);
            return String.valueOf(fen);
        } catch (Exception ignored) {
            return "0";
        }
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, final CourseOrderList.OrderPageBean.RecordsBean orderPageBean) {

        TextView goodsName = (TextView) holder.getView(R.id.tv_goods_name);
        TextView orderNum = (TextView) holder.getView(R.id.tv_order_num);
        TextView orderState = (TextView) holder.getView(R.id.tv_order_state);
        TextView goodsTimes = (TextView) holder.getView(R.id.tv_goods_times);
        TextView goodsContent = (TextView) holder.getView(R.id.tv_goods_content);
        TextView goodsPrice = (TextView) holder.getView(R.id.tv_goods_price);

        TextView clickOne = (TextView) holder.getView(R.id.tv_click_one);
        TextView clickTwo = (TextView) holder.getView(R.id.tv_click_two);
        TextView clickThree = (TextView) holder.getView(R.id.tv_click_three);


        ImageView img_goods = (ImageView) holder.getView(R.id.img_goods);

        orderNum.setText(orderNum.getContext().getString(R.string.copy_java_my_order_adapter_019) + orderPageBean.getOrderNo());
        // Each status branch sets label, button visibility, text and style. A status outside "1"
        // to "4" sets none of these, so the row keeps whatever a recycled view last showed.
        if ("1".equals(orderPageBean.getStatus())) {
            orderState.setText(orderState.getContext().getString(R.string.copy_java_my_order_adapter_001));
            styleStatusText(orderState, true);
            clickOne.setVisibility(View.VISIBLE);
            clickTwo.setVisibility(View.VISIBLE);
            clickThree.setVisibility(View.GONE);

            clickOne.setText(clickOne.getContext().getString(R.string.copy_java_my_order_adapter_002));
            styleActionButton(clickOne, false);
            clickTwo.setText(clickTwo.getContext().getString(R.string.copy_java_my_order_adapter_003));
            styleActionButton(clickTwo, false);
        } else if ("2".equals(orderPageBean.getStatus())) {
            orderState.setText(orderState.getContext().getString(R.string.copy_java_my_order_adapter_004));
            styleStatusText(orderState, true);
            clickOne.setVisibility(View.VISIBLE);
            clickTwo.setVisibility(View.VISIBLE);
            // Status "2" is the only state with a primary button: the first one, which opens the
            // receipt confirmation.
            clickThree.setVisibility(View.VISIBLE);

            clickOne.setText(clickOne.getContext().getString(R.string.copy_java_my_order_adapter_005));
            styleActionButton(clickOne, true);
            clickTwo.setText(clickTwo.getContext().getString(R.string.copy_java_my_order_adapter_006));
            styleActionButton(clickTwo, false);
            clickThree.setText(clickThree.getContext().getString(R.string.copy_java_my_order_adapter_007));
            styleActionButton(clickThree, false);
        } else if ("3".equals(orderPageBean.getStatus())) {
            orderState.setText(orderState.getContext().getString(R.string.copy_java_my_order_adapter_008));
            styleStatusText(orderState, false);
            // For "3", a delivery flag of exactly 1 shows all three buttons; any other value hides
            // the third.
            int isDelivery = orderPageBean.getIsDelivery();

            clickOne.setVisibility(View.VISIBLE);
            clickTwo.setVisibility(View.VISIBLE);
            if (isDelivery == 1) {
                clickThree.setVisibility(View.VISIBLE);
                clickOne.setText(clickOne.getContext().getString(R.string.copy_java_my_order_adapter_009));
                styleActionButton(clickOne, false);
                clickTwo.setText(clickTwo.getContext().getString(R.string.copy_java_my_order_adapter_010));
                styleActionButton(clickTwo, false);
                clickThree.setText(clickThree.getContext().getString(R.string.copy_java_my_order_adapter_011));
                styleActionButton(clickThree, false);
            } else {
                clickThree.setVisibility(View.GONE);
                clickOne.setText(clickOne.getContext().getString(R.string.copy_java_my_order_adapter_012));
                styleActionButton(clickOne, false);
                clickTwo.setText(clickTwo.getContext().getString(R.string.copy_java_my_order_adapter_013));
                styleActionButton(clickTwo, false);
            }


        } else if ("4".equals(orderPageBean.getStatus())) {

            orderState.setText(orderState.getContext().getString(R.string.copy_java_my_order_adapter_014));
            styleStatusText(orderState, false);
            int isDelivery = orderPageBean.getIsDelivery();

            // For "4", the first button is always shown, the second only when the delivery flag is
            // 1, and the third never.
            clickOne.setVisibility(View.VISIBLE);
            if (isDelivery == 1) {
                clickTwo.setVisibility(View.VISIBLE);
                clickThree.setVisibility(View.GONE);
                clickOne.setText(clickOne.getContext().getString(R.string.copy_java_my_order_adapter_015));
                styleActionButton(clickOne, false);
                clickTwo.setText(clickTwo.getContext().getString(R.string.copy_java_my_order_adapter_016));
                styleActionButton(clickTwo, false);
            } else {
                clickTwo.setVisibility(View.GONE);
                clickThree.setVisibility(View.GONE);
                clickOne.setText(clickOne.getContext().getString(R.string.copy_java_my_order_adapter_017));
                styleActionButton(clickOne, false);
            }
        }

        // Goods fields are filled only from the first course info entry. With a null or empty list
        // they are not touched and may keep a recycled row's values.
        if (orderPageBean.getCourseInfos() != null && orderPageBean.getCourseInfos().size() > 0) {
            goodsTimes.setText(goodsTimes.getContext().getString(R.string.jtb_orderdetailsactivity_03) + (orderPageBean.getCourseInfos().get(0).getValidStartTime() + "-" + orderPageBean.getCourseInfos().get(0).getValidEndTime()));
            goodsName.setText(orderPageBean.getCourseInfos().get(0).getCourseName());
            goodsContent.setText(orderPageBean.getCourseInfos().get(0).getSpecName());




            // A price of exactly "0" or "0.00" shows the copy_java_my_order_adapter_018 string.
            // Any other price goes through toFen and is followed by a space and the coin unit, so
            // "12.34" displays as "1234" plus the unit. The price must be non-null, because equals
            // is called on it before toFen's own null check.
            goodsPrice.setText(orderPageBean.getCourseInfos().get(0).getPrice().equals("0") || orderPageBean.getCourseInfos().get(0).getPrice().equals("0.00") ? goodsPrice.getContext().getString(R.string.copy_java_my_order_adapter_018) : toFen(orderPageBean.getCourseInfos().get(0).getPrice())+" "+goodsPrice.getContext().getString(R.string.copy_coin_unit));
            Glide.with(context)
                    .load(orderPageBean.getCourseInfos().get(0).getImgUrl())
                    .apply(new RequestOptions()
                            .transform(new CenterCrop(), new RoundedCorners(12))
                            .placeholder(R.drawable.img_default))
                    .into(img_goods);


        }

        // Handlers read the status again on click. Cases that break fall through to the order
        // details screen, while return skips it.
        clickOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Status "1" opens evaluation when a course exists, else details. "2" shows the
                // shared dialog and binds its OK action to this order. "3" opens evaluation when a
                // course exists, otherwise nothing. "4" opens tracking when the flag is 1, else
                // details. Any other status does nothing. Unlike the equals checks used when
                // binding, switching on a null status throws NullPointerException.
                switch (orderPageBean.getStatus()) {
                    case "1":
                        if (orderPageBean.getCourseInfos() != null && orderPageBean.getCourseInfos().size() > 0) {
                            ReleaseEvaluationActivity.start(context, orderPageBean.getCourseInfos().get(0), orderPageBean.getOrderNo());
                            return;
                        }
                        break;
                    case "2":
                        receiptDialog.show();
                        receiptDialog.setOkListener(new ConfirmReceiptDialog.onOkListener() {
                            @Override
                            public void OnClickOk() {
                                confirmReceipt(orderPageBean.getOrderNo());

                            }
                        });
                        return;
                    case "3":
                        if (orderPageBean.getCourseInfos() != null && orderPageBean.getCourseInfos().size() > 0) {
                            ReleaseEvaluationActivity.start(context, orderPageBean.getCourseInfos().get(0), orderPageBean.getOrderNo());

                        }

                        return;
                    case "4":
                        if (orderPageBean.getIsDelivery() == 1) {
                            openExpress(orderPageBean.getPostId(),
                                    orderPageBean.getExpressNo(), orderPageBean.getExpressId(),
                                    orderPageBean.getExpressName(), orderPageBean.getExpressUrl(),
                                    orderPageBean.getReceiverAddress()
                            );
                            return;
                        }
                        break;
                    default:
                        return;
                }
                OrderDetailsActivity.launch(context, orderPageBean.getOrderNo());


            }
        });
        clickTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Status "1" goes to details and "2" always opens tracking. "3" opens tracking
                // when the flag is 1, otherwise details. "4" opens details only when the flag is
                // 1. Other statuses do nothing.
                switch (orderPageBean.getStatus()) {
                    case "1":
                        break;
                    case "2":
                        openExpress(orderPageBean.getPostId(),
                                orderPageBean.getExpressNo(),
                                orderPageBean.getExpressId(), orderPageBean.getExpressName(),
                                orderPageBean.getExpressUrl(), orderPageBean.getReceiverAddress()
                        );
                        return;
                    case "3":
                        if (orderPageBean.getIsDelivery() == 1) {
                            openExpress(orderPageBean.getPostId(),
                                    orderPageBean.getExpressNo(),
                                    orderPageBean.getExpressId(), orderPageBean.getExpressName(),
                                    orderPageBean.getExpressUrl(), orderPageBean.getReceiverAddress()
                            );
                            return;
                        }
                        break;
                    case "4":
                        if (orderPageBean.getIsDelivery() != 1) {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                OrderDetailsActivity.launch(context, orderPageBean.getOrderNo());


            }
        });

        clickThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The third button opens details for status "2", and for "3" only when the flag is
                // 1; "4" and every other status do nothing.
                switch (orderPageBean.getStatus()) {
                    case "2":
                        break;
                    case "3":
                        if (orderPageBean.getIsDelivery() != 1) {
                            return;
                        }

                        break;
                    case "4":

                        return;
                    default:
                        return;
                }
                OrderDetailsActivity.launch(context, orderPageBean.getOrderNo());


            }
        });
    }
}
