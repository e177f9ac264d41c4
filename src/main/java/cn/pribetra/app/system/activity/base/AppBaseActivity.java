package cn.pribetra.app.system.activity.base;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Root of the app's BaseActivity screens: an AppCompat activity with the swipe-back layout.
 */
public abstract class AppBaseActivity extends SwipeBackActivity {
}
