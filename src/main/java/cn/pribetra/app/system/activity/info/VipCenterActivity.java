/*
 * Hosts VIPFragment as a standalone page. getLayoutId supplies the shared carrier layout, and
 * initUiAndListener puts one VIPFragment into that layout's body, only when the container is still
 * empty.
 */
package cn.pribetra.app.system.activity.info;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.fragment.VIPFragment;

/**
 * 会员中心：承载 VIP 页（vip_page）Fragment 的独立页面；五格底栏没有「会员」格时由此进入。
 */
public class VipCenterActivity extends BaseActivity {

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_vip_center_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_page_carrier;
    }

    @Override
    protected void initUiAndListener() {
        // A restored activity already holds the fragment from before.
        if (getSupportFragmentManager().findFragmentById(R.id.page_carrier_body) == null) {
            // Without the lookup, add would put a second VIPFragment into the same container each
            // time the activity is re-created.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.page_carrier_body, new VIPFragment())
                    .commit();
        }
    }

    /**
     * Does no loading of its own; the fragment loads the page.
     */
    @Override
    protected void net() {
    }
}
