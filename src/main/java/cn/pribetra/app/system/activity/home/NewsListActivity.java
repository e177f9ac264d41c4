/*
 * Shows the news list by placing a NewsFragment into the news_list_body container when the base
 * activity calls initUiAndListener, and net() requests nothing. A non-blank news_zone extra on the
 * launching intent is passed on, trimmed, as the fragment's news_zone argument.
 */
package cn.pribetra.app.system.activity.home;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRegistry;
import cn.pribetra.app.nursenews.fragment.NewsFragment;
import cn.pribetra.app.system.activity.base.BaseActivity;

public class NewsListActivity extends BaseActivity {
    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_discover_news);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_news_list;
    }

    @Override
    protected void initUiAndListener() {
        try {
            String code = PageRegistry.pageCodeOf(this);
            android.util.Log.i("NewsListActivity", "pageCode=news_list derived=" + code);
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            androidx.fragment.app.Fragment f = new NewsFragment();
            String zone = null;
            android.content.Intent intent = getIntent();
            if (intent != null) {
                zone = intent.getStringExtra("news_zone");
            }
            // Missing, empty or whitespace-only zones give the fragment no arguments, while "
            // north " would be passed as "north".
            if (zone != null && !zone.trim().isEmpty()) {
                android.os.Bundle args = new android.os.Bundle();
                args.putString("news_zone", zone.trim());
                f.setArguments(args);
            }
            ft.replace(R.id.news_list_body, f);
            ft.commit();
        } catch (Throwable t) {
            android.util.Log.w("NewsListActivity", "attach news fragment failed: " + t);
        }
    }

    @Override
    protected void net() {
    }
}
