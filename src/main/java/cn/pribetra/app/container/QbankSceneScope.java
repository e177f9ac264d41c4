/*
 * Answers whether a remote per-category switch is on for the question bank scene grid. It reads
 * the raw render config and asks FeatureSwitch with page question_bank_home, zone scene_grid, the
 * category code and a device seed. A null context, an empty config or any thrown error all give
 * false.
 */
package cn.pribetra.app.container;

import android.content.Context;

import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.container.switches.FeatureSwitch;
import cn.pribetra.app.uilts.ErrorLogger;

/**
 * 题库大类的远程开关。
 * <p>
 * 配置经 {@code RenderConfigProvider} 取，按 page {@code question_bank_home}
 * → zone {@code scene_grid} → 类目编码判定；取不到配置时一律视为关闭。
 */
public final class QbankSceneScope {
    private QbankSceneScope() {
    }

    public static final String SWITCH = "qbank.scene_scope_paid";
    /** 命中大类后是否严格命中的开关。 */
    public static final String SWITCH_STRICT_HIT = "qbank.scene_strict_hit";

    public static final String SCOPE_PAID = "paid";

    /** 该类目的 {@value #SWITCH} 开关是否打开。 */
    public static boolean paidEnabled(Context context, String sceneCode) {
        return switchOn(context, SWITCH, sceneCode);
    }

    /** 该类目的 {@value #SWITCH_STRICT_HIT} 开关是否打开。 */
    public static boolean strictHit(Context context, String sceneCode) {
        return switchOn(context, SWITCH_STRICT_HIT, sceneCode);
    }

    /**
     * Shared by both public checks, which differ only in the switch id; errors are logged and
     * counted as off.
     */
    private static boolean switchOn(Context context, String switchId, String sceneCode) {
        if (context == null) return false;
        try {
            String cfg = RenderConfigProvider.rawConfigJson(context);
            if (cfg == null || cfg.isEmpty()) return false;
            return FeatureSwitch.isOn(cfg, switchId,
                    "question_bank_home", "scene_grid", sceneCode, null,
                    ScopeSources.deviceSeed(context), false);
        } catch (Throwable t) {
            ErrorLogger.logError(t);
            return false;
        }
    }
}
