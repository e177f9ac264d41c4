/*
 * AppCompat base that fixes the night bit of uiMode and the font scale when the context is
 * attached, then routes every getResources call through ThemeApplier. It uses the same logic as
 * ThemedActivity, but without the AiSurface check in onCreate.
 */
package cn.pribetra.app.system.activity.base;

import android.content.Context;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import cn.pribetra.app.container.ThemeManager;
import cn.pribetra.app.container.TierManager;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 自带 {@link ThemeApplier} 的 AppCompat 宿主基类。
 *
 * <p>{@code attachBaseContext} 设定 uiMode 夜间位与字号，{@code getResources()} 经 {@link ThemeApplier} 包装。
 */
public class ThemedAppCompatActivity extends AppCompatActivity {

    /** 在 Context 附着阶段设定 uiMode(night 位)与字号 scale。 */
    @Override
    protected void attachBaseContext(Context base) {
        try {
            // Works on a copy, so the base context's own Configuration is left unchanged; the
            // override is applied before super.attachBaseContext, while no resources have been
            // created yet.
            android.content.res.Configuration cfg = new android.content.res.Configuration(base.getResources().getConfiguration());
            int desiredUiMode = ThemeManager.isNight(base)
                    ? android.content.res.Configuration.UI_MODE_NIGHT_YES : android.content.res.Configuration.UI_MODE_NIGHT_NO;
            // Clears both night bits before setting the chosen one, so night and day values never
            // mix.
            cfg.uiMode = (cfg.uiMode & ~android.content.res.Configuration.UI_MODE_NIGHT_MASK) | desiredUiMode;
            cfg.fontScale = TierManager.getFontScale(base);
            applyOverrideConfiguration(cfg);
        } catch (Exception e) {
            // On failure the base configuration is used unchanged.
            LogUtils.logIgnored(e);
        }
        super.attachBaseContext(base);
    }

    /**
     * 每次取 resources 都经 ThemeApplier 包装。
     */
    @Override
    public Resources getResources() {
        // Wraps on every call without caching the result.
        return ThemeApplier.wrapResources(super.getResources());
    }
}
