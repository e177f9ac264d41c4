/*
 * Shows a payment-failure screen built from activity_pay_fail with the title "支付失败". It loads no
 * data and sets up nothing, and both of its clickable views just close it.
 */
package cn.pribetra.app.system.activity.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;

public class PayFailActivity extends BaseActivity {


    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.img_pay_ok)
    ImageView imgPayOk;
    @BindView(R.id.tv_to_learn)
    TextView tvToLearn;

    @Override
    public String getActivityTitle() {
        return "支付失败";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_fail;
    }


    @Override
    protected void initUiAndListener() {


    }

    @Override
    protected void net() {

    }



    /**
     * Both ids call finish, returning to whatever screen is below this one; the binding routes
     * only these two ids here.
     */
    @OnClick({R.id.img_back, R.id.tv_to_learn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.tv_to_learn:
                finish();
                break;
        }
    }
}
