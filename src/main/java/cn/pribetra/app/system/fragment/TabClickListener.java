/*
 * Lets a plain View.OnClickListener carry the per-page state that a static handler needs. The
 * fragment, the callback and the three tab views are fixed at construction, so a listener built
 * for one set of views keeps using them even after the views are recreated.
 */
package cn.pribetra.app.system.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.core.util.Consumer;

/**
 * Click on the VIP page's "my" tab: forwards to VIPFragment.forwardSelectLastTab with the tab
 * views it was built with.
 */
class TabClickListener implements View.OnClickListener {
    private final VIPFragment fragment;
    private final Consumer<Integer> consumer;
    private final TextView tabMy;
    private final TextView tabPlaza;
    private final TextView tabCenter;

    TabClickListener(VIPFragment fragment, Consumer<Integer> consumer, TextView tabMy, TextView tabPlaza,
                     TextView tabCenter) {
        this.fragment = fragment;
        this.consumer = consumer;
        this.tabMy = tabMy;
        this.tabPlaza = tabPlaza;
        this.tabCenter = tabCenter;
    }

    @Override
    public void onClick(View v) {
        // Passes the clicked view as well, so the handler knows which view fired.
        VIPFragment.forwardSelectLastTab(fragment, consumer, tabMy, tabPlaza, tabCenter, v);
    }
}
