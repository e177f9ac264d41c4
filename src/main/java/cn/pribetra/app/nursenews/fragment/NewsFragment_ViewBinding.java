/*
 * Looks up the fragment's title bar, nav bar and ViewPager by id and stores them in its fields.
 * unbind sets those fields back to null and clears its own target, so a second call throws.
 */
package cn.pribetra.app.nursenews.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.nursenews.view.NewsNavBar;
import cn.pribetra.app.view.CommonTitleBar;

public class NewsFragment_ViewBinding implements Unbinder {
  private NewsFragment target;

  @UiThread
  public NewsFragment_ViewBinding(NewsFragment target, View source) {
    this.target = target;

    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", CommonTitleBar.class);
    target.mNewsNavBar = Utils.findRequiredViewAsType(source, R.id.news_nav_bar, "field 'mNewsNavBar'", NewsNavBar.class);
    target.viewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewsFragment target = this.target;
    // A null target means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mNewsNavBar = null;
    target.viewpager = null;
  }
}
