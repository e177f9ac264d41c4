/*
 * Shows an about page: the version label is filled locally when the views are set up, and the text
 * body is filled later from the aboutUs request, whose subscription is handed to the base class
 * through addDisposables.
 */
package cn.pribetra.app.system.activity.min;

import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.min.AboutUsBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.DeviceInfo;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 我的 -> 设置 -> 关于我们：显示当前版本号和后台 aboutWe 返回的介绍文字。
 */
public class AboutUsActivity extends BaseActivity {
    private TextView tvVersion;
    private TextView tvContent;

    @Override
    public String getActivityTitle() {
        return getString(R.string.about_us_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initUiAndListener() {
        ((TextView) findViewById(R.id.tv_title)).setText(getActivityTitle());
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        tvVersion = findViewById(R.id.tv_about_version);
        tvContent = findViewById(R.id.tv_about_content);
        // The version comes from DeviceInfo.getAppVersion and is placed into the
        // about_us_version_fmt format string.
        tvVersion.setText(getString(R.string.about_us_version_fmt, DeviceInfo.getAppVersion()));
    }

    @Override
    protected void net() {
        ApiClients.getIpService().aboutUs("1")
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<AboutUsBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(AboutUsBean bean) {
                        // A null bean or null content leaves tvContent as the layout set it; the
                        // callback needs initUiAndListener to have assigned tvContent before the
                        // response arrives.
                        if (bean != null && bean.getContent() != null) {
                            tvContent.setText(bean.getContent());
                        }
                    }
                });
    }
}
