package cn.pribetra.app.system.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ThemeManager;
import cn.pribetra.app.container.TierManager;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 自带 {@link ThemeApplier} 的原生 Activity 基类。
 *
 * <p>与 {@link ThemedAppCompatActivity} 同一套逻辑：{@code attachBaseContext} 设定 uiMode 夜间位与字号，
 * {@code getResources()} 经 {@link ThemeApplier} 包装。
 */
public class ThemedActivity extends Activity {

    /**
     * 在 Context 附着阶段设定 uiMode(night 位)与字号 scale。
     */
    @Override
    protected void attachBaseContext(Context base) {
        try {
            // Works on a copy, so the base context's configuration is never changed.
            Configuration cfg = new Configuration(base.getResources().getConfiguration());
            int desiredUiMode = ThemeManager.isNight(base)
                    ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
            // Night bits only, e.g. 0x11 becomes 0x21 in night mode.
            cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | desiredUiMode;
            cfg.fontScale = TierManager.getFontScale(base);
            // This must come before anything reads this context's resources. If it throws, the
            // Activity keeps the base configuration.
            applyOverrideConfiguration(cfg);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        super.attachBaseContext(base);
    }

    /**
     * 每次取 resources 都经 ThemeApplier 包装。
     */
    @Override
    public Resources getResources() {
        return ThemeApplier.wrapResources(super.getResources());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 离线 AI 自我关闭时拦截
        AiSurface.blockIfSelfOff(this, R.string.copy_entry_offline_ai);
    }
}
