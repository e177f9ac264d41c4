/*
 * Decides whether the "ui.structure" switch is on at the "main" position. isFiveTab gathers the
 * raw render config JSON and installs scope sources, then asks ScopeGuard for a decision and
 * treats a null context, a null decision or any thrown error as off. Each call overwrites three
 * volatile statics with its result, source and a detail string, and logs them. The lastOn,
 * lastDetail and lastSource accessors report only the most recent call. Before the first call they
 * read false, "unresolved" and "none".
 */
package cn.pribetra.app.container;

import android.content.Context;
import android.util.Log;

import cn.pribetra.app.container.scope.ScopeGuard;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.container.switches.FeatureSwitch;
import cn.pribetra.app.uilts.DeviceIds;

public final class UiStructure {

    public static final String POSITION_MAIN = "main";
    public static final String SWITCH_KEY = "ui.structure";

    /**
     * Volatile so the accessors see the latest values written by isFiveTab from any thread.
     */
    private static volatile String lastDetail = "unresolved";
    private static volatile boolean lastOn;
    private static volatile String lastSource = "none";

    private UiStructure() {}

    private static String deviceSeed(Context context) {
        return DeviceIds.deviceId(context);
    }

    /** Decides the "ui.structure" switch and records the outcome for diagnostics. */
    public static boolean isFiveTab(Context context) {
        boolean on = false;
        String source = "none";
        String detail;
        try {
            if (context == null) {
                detail = "null_context";
            } else {
                source = RenderConfigProvider.currentSource(context);
                String configJson = RenderConfigProvider.rawConfigJson(context);
                String seed = deviceSeed(context);
                ScopeSources.install(context);
                // The empty strings and false are fixed arguments, so every call asks for the same
                // switch and position.
                FeatureSwitch.Decision decision = ScopeGuard.forSwitch(context, configJson, SWITCH_KEY, POSITION_MAIN,
                        "", "", false);
                // A null decision is treated as off and recorded as "decide_null".
                boolean decided = decision != null && decision.on;
                String decisionDetail;
                if (decision == null) {
                    decisionDetail = "decide_null";
                } else {
                    decisionDetail = decision.detail;
                    if (decisionDetail == null) {
                        decisionDetail = "no_detail";
                    }
                }
                // The device id is only reported as present ("set") or absent ("-"), never written
                // out, and it is not passed into the decision. An example detail is "no_detail
                // seed=-".
                detail = decisionDetail + " seed=" + (seed != null && !seed.isEmpty() ? "set" : "-");
                on = decided;
            }
        } catch (Throwable e) {
            detail = "decide_failed:" + e.getClass().getSimpleName();
        }
        // The outcome is stored even on the null-context and failure paths, so the diagnostics
        // always describe the last call.
        lastOn = on;
        lastDetail = detail;
        lastSource = source;
        Log.i("UiStructure", "ui.structure on=" + on + " src=" + source + " detail=" + detail);
        return on;
    }

    public static String lastDetail() {
        return lastDetail;
    }

    public static boolean lastOn() {
        return lastOn;
    }

    public static String lastSource() {
        return lastSource;
    }

}
