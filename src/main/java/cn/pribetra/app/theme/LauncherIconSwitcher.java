/*
 * Turns the layout spec's "asset.logo_pack" extra into one of five launcher activity classes and
 * makes it the launcher through PackageManager component states. apply is the entry point: it
 * reads the spec, maps the key with toLauncherClass, and calls activateLauncher only when the
 * class or the RuntimePackaging generation differs from the last successful switch.
 * activateLauncher enables the target, reads its state back, and only then disables the other
 * launcher activities that exist. Any throwable inside apply sets a flag that turns all later
 * calls into no-ops.
 */
package cn.pribetra.app.theme;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.pribetra.app.container.RuntimePackaging;
import cn.pribetra.app.container.layout.LayoutSpec;
import cn.pribetra.app.container.layout.LayoutStore;
import cn.pribetra.app.uilts.ErrorLogger;

public final class LauncherIconSwitcher {

    /**
     * Keys follow the same order as getLauncherClassNames, and each one is a case label in
     * toLauncherClass.
     */
    public static final String[] launcherKeys = {
            "launcher_default",
            "launcher_line",
            "launcher_solid",
            "launcher_gradient",
            "launcher_badge"
    };

    /**
     * Last class that activateLauncher switched to successfully; with appliedGeneration it lets
     * apply skip repeat work.
     */
    private static String activeLauncher;
    private static int appliedGeneration = -1;
    /**
     * Set once any throwable escapes apply's body; nothing here clears it again.
     */
    private static boolean initFailed;

    /**
     * MATCH_DISABLED_COMPONENTS makes a disabled activity still count as present, and any
     * throwable from the lookup counts as absent.
     */
    private static boolean isActivityPresent(PackageManager pm, String pkg, String className) {
        try {
            pm.getActivityInfo(new ComponentName(pkg, className),
                    PackageManager.MATCH_DISABLED_COMPONENTS);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static String[] getLauncherClassNames() {
        return new String[]{
                "cn.pribetra.app.LauncherDefault",
                "cn.pribetra.app.LauncherLine",
                "cn.pribetra.app.LauncherSolid",
                "cn.pribetra.app.LauncherGradient",
                "cn.pribetra.app.LauncherBadge"
        };
    }

    /**
     * For example "launcher_line" gives "cn.pribetra.app.LauncherLine"; a null or unknown key
     * gives null, which apply treats as nothing to do.
     */
    public static String toLauncherClass(String logoPack) {
        if (logoPack == null) {
            return null;
        }
        switch (logoPack) {
            case "launcher_default":
                return "cn.pribetra.app.LauncherDefault";
            case "launcher_line":
                return "cn.pribetra.app.LauncherLine";
            case "launcher_solid":
                return "cn.pribetra.app.LauncherSolid";
            case "launcher_gradient":
                return "cn.pribetra.app.LauncherGradient";
            case "launcher_badge":
                return "cn.pribetra.app.LauncherBadge";
            default:
                return null;
        }
    }

    public static void apply(Context ctx) {
        if (ctx == null || initFailed) {
            return;
        }
        try {
            LayoutSpec spec = LayoutStore.global();
            if (spec == null) {
                return;
            }
            String logoPack = spec.extraStr("asset.logo_pack");
            if (logoPack == null) {
                return;
            }
            String targetClass = toLauncherClass(logoPack);
            if (targetClass == null) {
                return;
            }
            int currentGen = RuntimePackaging.generation();
            // Both must match to skip, so a new packaging generation re-applies even an unchanged
            // launcher.
            if (targetClass.equals(activeLauncher) && currentGen == appliedGeneration) {
                return;
            }
            // The cached state is updated only on success, so a failed switch is retried on the
            // next call.
            if (activateLauncher(ctx.getApplicationContext(), targetClass)) {
                activeLauncher = targetClass;
                appliedGeneration = currentGen;
            }
        } catch (Throwable e) {
            initFailed = true;
            ErrorLogger.logIgnored(e);
        }
    }

    /**
     * Only an explicit ENABLED setting counts; a component still at its manifest default reads as
     * not enabled here.
     */
    private static boolean isComponentEnabled(PackageManager pm, ComponentName cn) {
        int state = pm.getComponentEnabledSetting(cn);
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Classes whose activity isn't present are skipped, so absent launchers never block the
     * result.
     */
    private static boolean isOnlyEnabledLauncher(PackageManager pm, String pkg, String targetClass) {
        for (String cls : getLauncherClassNames()) {
            if (cls.equals(targetClass)) {
                continue;
            }
            if (!isActivityPresent(pm, pkg, cls)) {
                continue;
            }
            if (isComponentEnabled(pm, new ComponentName(pkg, cls))) {
                return false;
            }
        }
        return true;
    }

    private static boolean setComponentEnabled(PackageManager pm, ComponentName cn, boolean enabled) {
        int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            // DONT_KILL_APP keeps the running process alive while its components change state.
            pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
            return true;
        } catch (Throwable e) {
            ErrorLogger.logIgnored(e);
            return false;
        }
    }

    static boolean activateLauncher(Context ctx, String targetClassName) {
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();
        ComponentName target = new ComponentName(pkg, targetClassName);

        if (!isActivityPresent(pm, pkg, targetClassName)) {
            return false;
        }

        // Fast path: no writes when the target is already the sole explicitly enabled launcher.
        if (isComponentEnabled(pm, target) && isOnlyEnabledLauncher(pm, pkg, targetClassName)) {
            return true;
        }

        // The target is enabled and its state re-read before anything else is disabled, so a
        // failed enable leaves the other launchers untouched.
        if (!setComponentEnabled(pm, target, true)) {
            return false;
        }
        if (!isComponentEnabled(pm, target)) {
            return false;
        }

        for (String cls : getLauncherClassNames()) {
            if (cls.equals(targetClassName)) {
                continue;
            }
            if (!isActivityPresent(pm, pkg, cls)) {
                continue;
            }
            // Failures here are logged inside setComponentEnabled and ignored; the switch still
            // reports success.
            setComponentEnabled(pm, new ComponentName(pkg, cls), false);
        }
        return true;
    }
}
