/*
 * Hosts VideoPageFragment inside a generic carrier layout, titled from a string resource. The
 * fragment is attached once in initUiAndListener, and net does nothing.
 */
package cn.pribetra.app.system.activity.home;

import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRegistry;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.fragment.VideoPageFragment;

/**
 * 视频页：承载视频 Fragment 的独立页面。
 */
public class VideoPageActivity extends BaseActivity {

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_video_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_page_carrier;
    }

    @Override
    protected void initUiAndListener() {
        // Logs the fixed and the derived page codes, then swaps the fragment into the carrier
        // body. Any throwable is caught and logged, so a failed attach leaves an empty page
        // instead of ending the activity.
        try {
            android.util.Log.i("VideoPageActivity", "pageCode=" + "video_page"
                    + " derived=" + PageRegistry.pageCodeOf(this));
            androidx.fragment.app.FragmentTransaction tx =
                    getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.page_carrier_body, new VideoPageFragment());
            tx.commit();
        } catch (Throwable t) {
            // 挂载失败只记录日志，避免页面启动崩溃
            android.util.Log.w("VideoPageActivity", "attach fragment failed: " + t);
        }
    }

    @Override
    protected void net() {
    }
}
