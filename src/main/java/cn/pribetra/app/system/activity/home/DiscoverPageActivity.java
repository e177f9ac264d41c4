/*
 * Hosts DiscoverFragment as a standalone page: getLayoutId names the shared carrier layout, and
 * initUiAndListener puts a new DiscoverFragment into that layout's body container. Any error while
 * attaching is logged rather than thrown, so the page still opens, with an empty body.
 */
package cn.pribetra.app.system.activity.home;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.fragment.DiscoverFragment;

/**
 * 发现页：承载发现 Fragment 的独立页面（PageCarrierMap 里 discover_page 的承载页）。
 */
public class DiscoverPageActivity extends BaseActivity {

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_discover_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_page_carrier;
    }

    @Override
    protected void initUiAndListener() {
        try {
            androidx.fragment.app.FragmentTransaction tx =
                    getSupportFragmentManager().beginTransaction();
            // replace removes every fragment already in page_carrier_body before adding the new
            // one, so each call leaves exactly one DiscoverFragment there.
            tx.replace(R.id.page_carrier_body, new DiscoverFragment());
            tx.commit();
        } catch (Throwable t) {
            // 挂载失败只记录日志，避免页面启动崩溃
            android.util.Log.w("DiscoverPageActivity", "attach fragment failed: " + t);
        }
    }

    /**
     * Does no loading of its own.
     */
    @Override
    protected void net() {
    }
}
