package cn.pribetra.app.container;

import android.content.Context;

import org.json.JSONObject;

/**
 * RemotePackaging —— 把配置文档里的整包样式包（data.packaging 优先，否则根级 packaging）落到各管理器：
 * token / typography / 配文 / 字体交给 {@link RuntimePackaging}，theme 交给 {@link ThemeManager}，
 * tier 交给 {@link TierManager}，motion 交给 {@link MotionManager}。
 * 文档无 packaging 或不是合法 JSON 时不改动任何状态。
 */
final class RemotePackaging {

    private RemotePackaging() {}

    static void applyFrom(Context ctx, String configJson) {
        if (ctx == null || configJson == null || configJson.trim().isEmpty()) return;
        JSONObject pkg;
        try {
            pkg = PageRenderParser.packagingOf(new JSONObject(configJson));
        } catch (org.json.JSONException e) {
            return;
        }
        if (pkg == null) return;
        RuntimePackaging.applyFrom(ctx, pkg);
        String theme = pkg.optString("theme", "");
        if (!theme.isEmpty()) ThemeManager.applyRemoteTheme(ctx, theme);
        String tier = pkg.optString("tier", "");
        if (!tier.isEmpty()) TierManager.applyRemoteTier(ctx, tier);
        MotionManager.applyFrom(pkg.optJSONObject("motion"));
    }
}
