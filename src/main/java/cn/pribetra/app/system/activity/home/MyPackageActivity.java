/*
 * Hosts the operations page coded package_page. initUiAndListener hands the content root, the
 * carrier body and PAGE_CODE to PageShell, which lays the page's blocks into the body. The Result
 * it returns decides whether the empty hint shows. start is the entry point and works from any
 * kind of Context.
 */
package cn.pribetra.app.system.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.container.page.PageShell;
import cn.pribetra.app.system.activity.base.BaseActivity;

/**
 * 我的套餐：运营页 package_page 的承载页，按渲染配置把区块排进页面；配置里没有这页时显示空提示。
 */
public class MyPackageActivity extends BaseActivity {
    public static final String PAGE_CODE = "package_page";

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, MyPackageActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as an application context.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_my_package_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_page_carrier;
    }

    @Override
    protected void initUiAndListener() {
        LinearLayout body = findViewById(R.id.page_carrier_body);
        PageShell.Result res = PageShell.assembleEx(this, findViewById(android.R.id.content), body,
                PAGE_CODE, null, null, null);
        // handled() alone decides the hint: true hides it, and false shows it over whatever the
        // body holds.
        findViewById(R.id.page_carrier_empty).setVisibility(res.handled() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void net() {
    }
}
