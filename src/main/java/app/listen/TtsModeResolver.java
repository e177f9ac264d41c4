/*
 * Decides whether speech should use the local TTS engine or the system one. A user mode stored in
 * AppPreferences wins when it is system or local. In auto mode the answer comes from the remote
 * switch listen.tts.local, evaluated through RenderConfigProvider and ScopeGuard. resolveUseLocal
 * records each decision in a volatile string for diagnostics, and getReasonText turns failure
 * codes into user-facing text.
 */
package app.listen;

import android.content.Context;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.scope.ScopeGuard;
import cn.pribetra.app.container.switches.FeatureSwitch;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 听题 TTS 模式解析：决定走"系统 TTS"还是"本地 TTS"。
 *
 * <p>决策顺序：</p>
 * <ol>
 *   <li>用户选项（auto/system/local）——最高优先级；auto 下由下面决定</li>
 *   <li>后台远程开关 listen.tts.local（经 ScopeGuard 解析）</li>
 * </ol>
 *
 * <p>{@link #resolveUseLocal} 返回 true 代表应走 local。</p>
 */
public final class TtsModeResolver {

    private static volatile String sLastReason = "unresolved";

    /** 读取用户偏好的 TTS 引擎模式（auto 默认）。*/
    public static String getMode(Context ctx) {
        try {
            String v = AppPreferences.getInstance().getStringOrDefault(
                    "listen_tts_mode", "auto");
            // Anything other than the two explicit modes, including a missing or corrupt value,
            // reads as auto.
            if ("system".equals(v)
                    || "local".equals(v)) {
                return v;
            }
            return "auto";
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return "auto";
        }
    }

    /** 写入用户偏好的 TTS 引擎模式（非法值回落 auto）。*/
    public static void setMode(Context ctx, String mode) {
        String v = mode;
        // Null and unknown strings become auto before storing, which matches what getMode would
        // read back.
        if (!"system".equals(v)
                && !"local".equals(v)) {
            v = "auto";
        }
        try {
            AppPreferences.getInstance().putString("listen_tts_mode", v);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 后台远程开关 listen.tts.local 是否在当前上下文命中（默认 false）。
     */
    public static boolean isLocalSwitchOn(Context ctx) {
        if (ctx == null) return false;
        try {
            String rawJson = RenderConfigProvider.rawConfigJson(ctx);
            FeatureSwitch.Decision d = ScopeGuard.forSwitch(ctx, rawJson,
                    "listen.tts.local", "listen", "", "", false);
            // A null decision, a failing config read or a null context all count as off, so auto
            // mode then resolves to the system engine.
            return d != null && d.on;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return false;
        }
    }

    /**
     * 解析"当前朗读是否应走 local TTS"。
     *
     * <p>auto：交后台开关决策；system：无条件走系统；local：无条件走本地。
     * 决策结果记录到 {@link #getLastReason()}。</p>
     */
    public static boolean resolveUseLocal(Context ctx) {
        String mode = getMode(ctx);
        boolean use;
        if ("local".equals(mode)) {
            use = true;
        } else if ("system".equals(mode)) {
            use = false;
        } else {
            use = isLocalSwitchOn(ctx);
        }
        // Overwritten on every call, so it describes only the most recent resolution; before the
        // first call it reads unresolved.
        sLastReason = "mode=" + mode + " switch=" + use + " useLocal=" + use;
        return use;
    }

    public static String getLastReason() {
        return sLastReason;
    }

    /** 把 reason 码转换为说明文案。*/
    public static String getReasonText(Context ctx, String reason) {
        if (ctx == null) return "";
        int resId;
        // Unrecognised codes, null included, fall through to the no-engine text.
        if ("no_chinese".equals(reason)) resId = R.string.listen_sys_reason_no_chinese;
        else if ("init_failed".equals(reason)) resId = R.string.listen_sys_reason_init_failed;
        else if ("synth_failed".equals(reason)) resId = R.string.listen_sys_reason_synth_failed;
        else if ("play_failed".equals(reason)) resId = R.string.listen_sys_reason_play_failed;
        else resId = R.string.listen_sys_reason_no_engine;
        return ctx.getString(resId);
    }
}
