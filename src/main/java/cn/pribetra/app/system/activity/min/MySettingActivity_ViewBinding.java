/*
 * Connects MySettingActivity to its layout: the constructor fills three view fields and gives
 * every id in CLICK_IDS a debounced listener that forwards to onViewClicked. It remembers each
 * view so that unbind can later clear the fields and listeners in one pass. unbind may run only
 * once.
 */
package cn.pribetra.app.system.activity.min;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

/**
 * Binds MySettingActivity's three fields and routes every id of its @OnClick list to onViewClicked.
 */
public class MySettingActivity_ViewBinding implements Unbinder {
    /**
     * Index i here pairs with clickViews[i]; adding an id requires the view to exist in the
     * layout, because findRequiredView fails otherwise.
     */
    private static final int[] CLICK_IDS = {R.id.img_back, R.id.tv_exit_login, R.id.tv_about_us,
            R.id.rl_version_info, R.id.rl_member_setting, R.id.li_practice_setting, R.id.li_sys_correct, R.id.li_notify_marketing,
            R.id.rl_font_tier, R.id.rl_eye_care, R.id.rl_pc_web, R.id.rl_theme, R.id.li_acc_sec,
            R.id.li_system_repair, R.id.rl_privacy_entry, R.id.rl_online_service, R.id.ll_priv_withdraw, R.id.li_appeal,
            R.id.li_wifi_only, R.id.rl_popup_manage, R.id.rl_help_center, R.id.rl_clear_cache};

    /**
     * Set while bound and nulled by unbind, which uses it to detect a second call.
     */
    private MySettingActivity target;
    private final View[] clickViews = new View[CLICK_IDS.length];

    @UiThread
    public MySettingActivity_ViewBinding(final MySettingActivity target, View source) {
        this.target = target;
        target.tvVersionInfo = Utils.findRequiredViewAsType(source, R.id.tv_version_info, "field 'tvVersionInfo'", TextView.class);
        target.tvExitLogin = Utils.findRequiredViewAsType(source, R.id.tv_exit_login, "field 'tvExitLogin'", TextView.class);
        target.tvCacheSize = Utils.findRequiredViewAsType(source, R.id.tv_cache_size, "field 'tvCacheSize'", TextView.class);
        for (int i = 0; i < CLICK_IDS.length; i++) {
            View view = Utils.findRequiredView(source, CLICK_IDS[i], "method 'onViewClicked'");
            clickViews[i] = view;
            // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double
            // tap reaches onViewClicked once.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onViewClicked(v);
                }
            });
        }
    }

    @Override
    @CallSuper
    public void unbind() {
        MySettingActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.tvVersionInfo = null;
        target.tvExitLogin = null;
        target.tvCacheSize = null;
        for (int i = 0; i < clickViews.length; i++) {
            // Dropping the listeners also drops the anonymous listeners' hold on target.
            clickViews[i].setOnClickListener(null);
            clickViews[i] = null;
        }
    }
}
