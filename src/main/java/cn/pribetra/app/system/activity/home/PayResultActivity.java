/*
 * Shows the payment-success screen and decides where each button leads. initUiAndListener reads
 * course details from AppPreferences under fixed keys, using 0 or "" when a key is absent, and
 * onViewClicked uses them later. Back posts a CourseBuy event, the learn button opens either order
 * details or course details depending on displayType, and the buy-again button posts GoHome and
 * returns to MainActivity.
 */
package cn.pribetra.app.system.activity.home;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.entity.GoHome;
import cn.pribetra.app.entity.evenbus.CourseBuy;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.min.OrderDetailsActivity;
import cn.pribetra.app.uilts.AppPreferences;

import de.greenrobot.event.EventBus;

public class PayResultActivity extends BaseActivity {


    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.img_pay_ok)
    ImageView imgPayOk;
    @BindView(R.id.tv_to_learn)
    TextView tvToLearn;
    @BindView(R.id.tv_buy_again)
    TextView tvBuyAgain;
    //   课程是否要邮寄
    private int courseIsDelivery = 0;
    //    课程展示类型
    private int displayType;

    //    课程id
    private String courseId;
    //    课程名字
    private String courseName;
    //    课程modelId
    private String courseModelId;
    //    课程图片
    private String imgUrl;

    @Override
    public String getActivityTitle() {
        return "支付成功";
    }

    @Override
    protected int getLayoutId() {

        return R.layout.activity_pay_result;
    }


    @Override
    protected void initUiAndListener() {

        // Read at setup time, so values saved after this screen opens are not seen by the click
        // handlers.
        courseIsDelivery = AppPreferences.getInstance().getIntOrDefault("course_is_delivery", 0);

        // With no stored value this is 0, which takes the course-details branch in onViewClicked.
        displayType = AppPreferences.getInstance().getIntOrDefault("displayType", 0);
        courseId = AppPreferences.getInstance().getStringOrDefault("courseId", "");
        courseName = AppPreferences.getInstance().getStringOrDefault("courseName", "");
        courseModelId = AppPreferences.getInstance().getStringOrDefault("courseModelId", "");
        imgUrl = AppPreferences.getInstance().getStringOrDefault("imgUrl", "");
    }

    @Override
    protected void net() {

    }


    @OnClick({R.id.img_back, R.id.tv_to_learn, R.id.tv_buy_again})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                // The event is posted before finish, on the default EventBus, so subscribers are
                // notified while this screen is still closing.
                EventBus.getDefault().post(new CourseBuy());
                finish();
                break;
            case R.id.tv_to_learn:
                // 类型8跳转到订单详情页，其余跳转到课程详情页
                if (displayType == 8) {

                    // The order number comes from preferences rather than a field; if the key is
                    // missing an empty string is passed on.
                    OrderDetailsActivity.launch(mContext, AppPreferences.getInstance().getStringOrEmpty("user_order_no"));
                } else {

                    // displayType is passed as text, so 3 becomes "3"; the empty string and 0 are
                    // fixed arguments. This branch does not finish the activity, so back returns
                    // here.
                    LearnDetailsActivity.launch(this, String.valueOf(displayType), courseId, "", 0, courseName, courseModelId, imgUrl);
                }
                break;

            //            再逛逛课程，跳转到首页
            case R.id.tv_buy_again:

                // GoHome is posted first, then MainActivity is started and this screen closed.
                GoHome goHome = new GoHome();
                EventBus.getDefault().post(goHome);
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
                break;
        }
    }


}
