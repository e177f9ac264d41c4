/*
 * Receives the WeChat payment result and shows a success or failure panel for it. Setup loads
 * course details saved in SPUtils, then passes the launching intent to the WeChat API, which
 * reports back through onResp; onNewIntent does the same when an existing instance gets a new
 * intent. A pay response with code 0 shows the success panel and posts OrderClose, while -1 and -2
 * show the failure panel. Button clicks then close the screen, return home, or open order or
 * course details, depending on the stored displayType.
 */
package cn.pribetra.app.jiankang.wxapi;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import app.invitecode.WeChatShare;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.entity.GoHome;
import cn.pribetra.app.entity.evenbus.CourseBuy;
import cn.pribetra.app.entity.evenbus.OrderClose;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.min.OrderDetailsActivity;
import cn.pribetra.app.uilts.LogFactory;
import cn.pribetra.app.uilts.SPUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import de.greenrobot.event.EventBus;

/**
 * 进微信支付 并设置回调
 */

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {


    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_to_learn)
    TextView tvToLearn;
    @BindView(R.id.tv_buy_again)
    TextView tvBuyAgain;
    @BindView(R.id.ll_pay_success)
    LinearLayout llPaySuccess;
    @BindView(R.id.img_back2)
    ImageView imgBack2;
    @BindView(R.id.tv_pay_again)
    TextView tvPayAgain;
    @BindView(R.id.ll_pay_fail)
    LinearLayout llPayFail;

    /**
     * Read from preferences. When it is 8, the success button reads "查看订单" and opens order details
     * instead of the course details page.
     */
    private int displayType;
    private String courseId, courseName, imgUrl, courseModelId;
    /**
     * The starting value of 1 is replaced in initUiAndListener by the "course_is_delivery"
     * preference, which defaults to 0 when absent.
     */
    private int isDelivery = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_result;
    }
    @Override
    protected void initUiAndListener() {
        // These fields are loaded before the intent reaches the WeChat API. This way displayType
        // is set by the time onResp calls initView.
        isDelivery = SPUtils.getIntance().getInt("course_is_delivery", 0);
        displayType = SPUtils.getIntance().getInt("displayType", 0);
        courseId = SPUtils.getIntance().getString("courseId", "");
        courseName = SPUtils.getIntance().getString("courseName", "");

        courseModelId = SPUtils.getIntance().getString("courseModelId", "");
        imgUrl = SPUtils.getIntance().getString("imgUrl", "");
        // The WeChat API decodes the intent and calls back onReq or onResp on this activity.
        WeChatShare.getWxApi(this).handleIntent(getIntent(), this);
    }
    @Override
    protected void net() {

    }
    @Override
    public void onReq(BaseReq baseReq) {
    }

    //app发送消息给微信，处理返回消息的回调
    @Override
    public void onResp(BaseResp baseResp) {
        // Only pay-by-WeChat responses are handled. A code other than 0, -1 or -2 matches no case,
        // so the panels keep their layout visibility.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            int code = baseResp.errCode;
            LogFactory.test("微信支付返回结果code ： " + code);
            switch (code){
                case 0:
                    initView(code);
                    //支付成功~
                    EventBus.getDefault().post(new OrderClose());
                    break;
                case -1:
                    //可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等
                    initView(code);
                    break;
                case -2:
                    //用户点击取消并返回
                    initView(code);
                    break;
            }
        }
    }

    /**
     * Code 0 shows the success panel and sets its button label from displayType, for example "去学习"
     * when displayType is 3. Any other code shows the failure panel.
     */
    private void initView(int code) {
        if (code == 0){
            if (displayType == 8){
                tvToLearn.setText("查看订单");
            }else {
                tvToLearn.setText("去学习");
            }
            llPaySuccess.setVisibility(View.VISIBLE);
            llPayFail.setVisibility(View.GONE);
        }else {
            llPaySuccess.setVisibility(View.GONE);
            llPayFail.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later calls to getIntent return this newer one.
        setIntent(intent);
        WeChatShare.getWxApi(this).handleIntent(intent, this);
    }

    @Override
    public String getActivityTitle() {
        return "微信支付回调";
    }



    @OnClick({R.id.img_back, R.id.img_back2, R.id.tv_buy_again, R.id.tv_to_learn, R.id.tv_pay_again})
    public void onViewClicked(View view) {
        // The back icon on the success panel posts CourseBuy before closing. The back icon and
        // retry button on the failure panel only close the screen. "Buy again" posts GoHome and
        // opens MainActivity. "To learn" navigates without closing this screen.
        switch (view.getId()) {
            case R.id.img_back:
                EventBus.getDefault().post(new CourseBuy());
                finish();
                break;
            case R.id.img_back2:
                finish();
                break;
            case R.id.tv_pay_again:
                finish();
                break;
            case R.id.tv_buy_again:
                EventBus.getDefault().post(new GoHome());
                startActivity(new Intent(mContext,MainActivity.class));
                finish();
                break;
            case R.id.tv_to_learn:
                if (displayType == 8) {
                    // The order number comes from the "user_order_no" preference, not from the
                    // payment response.
                    OrderDetailsActivity.launch(mContext,SPUtils.getIntance().getString("user_order_no"));
                }else {
                    // displayType is passed as a string, with an empty string and 0 filling two
                    // fixed arguments.
                    LearnDetailsActivity.launch(this, String.valueOf(displayType), courseId,"",0,  courseName, courseModelId, imgUrl);
                }
                break;
        }
    }
}
