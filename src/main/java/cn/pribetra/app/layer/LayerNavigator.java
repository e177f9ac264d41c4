/*
 * Resolves a layer code to a route and starts it. routeOf tries RouteRegistry, then the code's
 * redirect, then the row screens registered here; open then starts an activity route by class name
 * or hands a container to LayerPageActivity. The public methods wrap open with a scope extra, a
 * fallback activity or a registered scene key, and all report whether something started.
 */
package cn.pribetra.app.layer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.layer.PageContentResolver;

/**
 * Opens a layer by its code through RouteRegistry: an openable activity route starts that
 * activity, a container route opens its layer page when that page renders (a chain it draws or a
 * configured page); other routes (fragments, dialogs, restricted activities, containers with
 * nothing to render) are left to the caller, which then gets false.
 */
public final class LayerNavigator {

    private static final String TAG = "LayerNavigator";
    /**
     * Added both to route targets and to fallback activities, and only when the scope is non-null.
     */
    public static final String EXTRA_SCOPE = "scope";

    private LayerNavigator() { }

    /**
     * Screens that the rows of the task and coin layers' configured pages lead to and that
     * RouteRegistry has no route for: the task centre (task.T1) and the coin wallet (coin.C3).
     */
    private static final Map<String, RouteRegistry.RouteInfo> ROW_SCREENS = new HashMap<>();

    static {
        rowScreen("task.T1#center", "cn.pribetra.app.system.activity.perm.TaskCenterActivity");
        rowScreen("coin.C3#wallet", "cn.pribetra.app.system.activity.perm.CoinWalletActivity");
    }

    /**
     * Keys are stored exactly as given but looked up trimmed, so they must carry no surrounding
     * spaces.
     */
    private static void rowScreen(String code, String target) {
        ROW_SCREENS.put(code, new RouteRegistry.RouteInfo(code, "activity", target, false));
    }

    /**
     * Order: the direct route, then the redirect's route (an empty redirect means none), then
     * ROW_SCREENS; a null or blank code gives null. For example, "coin.C3#wallet" with neither a
     * route nor a redirect in RouteRegistry resolves to the wallet entry above.
     */
    private static RouteRegistry.RouteInfo routeOf(String code) {
        if (code == null || code.trim().isEmpty()) return null;
        RouteRegistry.RouteInfo route = RouteRegistry.findRoute(code);
        if (route == null) {
            String redirect = RouteRegistry.getRedirect(code);
            if (!redirect.isEmpty()) route = RouteRegistry.findRoute(redirect);
        }
        return route != null ? route : ROW_SCREENS.get(code.trim());
    }

    private static boolean startActivity(Context ctx, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
        // context; the caller's intent is changed in place.
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Throwable t) {
            // Failures such as ActivityNotFoundException are logged and return false, so callers
            // can try a fallback instead.
            Log.w(TAG, "start failed: " + intent + " " + t);
            return false;
        }
    }

    private static boolean open(Context ctx, String code, String scope) {
        if (ctx == null) return false;
        RouteRegistry.RouteInfo route = routeOf(code);
        if (route == null) return false;
        if (route.isOpenable()) {
            Intent intent = new Intent();
            // setClassName with a Context resolves the class within the caller's package, so
            // target must be a fully qualified activity class name.
            intent.setClassName(ctx, route.target);
            if (scope != null) intent.putExtra(EXTRA_SCOPE, scope);
            return startActivity(ctx, intent);
        }
        // A container's page opens only when it shows something; else the caller's own screen opens.
        if ("container".equals(route.type) && LayerPageActivity.rendersAlone(ctx, route.key)) {
            // Uses route.key, not the requested code, so a redirected code opens the page of the
            // route it redirects to.
            LayerPageActivity.start(ctx, LayerPageActivity.KEY_PREFIX + route.key);
            return true;
        }
        return false;
    }

    public static boolean navigate(Context ctx, String code) {
        return open(ctx, code, null);
    }

    public static boolean open(Context ctx, String key) {
        return open(ctx, key, null);
    }

    /** Where a layer leads: the name of its first foreground target (RouteRegistry.resolveTarget), else "". */
    public static String resolveNavCode(Context ctx, String code) {
        // A null code gives "" without consulting RouteRegistry; any other code is trimmed first.
        return code == null ? "" : RouteRegistry.resolveTarget(code.trim());
    }

    /** Opens the layer's route, or else the given activity; false when neither opens. */
    public static boolean launchActivity(Context ctx, String code, Class<? extends Activity> fallback) {
        return launchActivityWithScope(ctx, code, fallback, null);
    }

    public static boolean launchActivityWithScope(Context ctx, String code, Class<? extends Activity> fallback,
                                                  String scope) {
        // The fallback runs only when the route fails, for example for a fragment route or a
        // container with nothing to render, and it receives the same scope.
        if (open(ctx, code, scope)) return true;
        if (ctx == null || fallback == null) return false;
        Intent intent = new Intent(ctx, fallback);
        if (scope != null) intent.putExtra(EXTRA_SCOPE, scope);
        return startActivity(ctx, intent);
    }

    /** Opens the scene of a layer when that scene has its own registered route. */
    public static boolean openRegistered(Context ctx, String layerCode, String sceneCode) {
        // The check uses the exact key without redirects or ROW_SCREENS, so a scene reachable only
        // through a redirect returns false here. An empty key from sceneKey also returns false.
        String key = PageContentResolver.sceneKey(layerCode, sceneCode);
        if (key.isEmpty() || RouteRegistry.findRoute(key) == null) return false;
        return open(ctx, key, null);
    }

    public static boolean goSceneSimple(Context ctx, String layerCode, String sceneCode) {
        return openRegistered(ctx, layerCode, sceneCode);
    }

    /** As goSceneSimple; a false result lets the caller tell the user. */
    public static boolean goSceneWithFeedback(Activity act, String layerCode, String sceneCode,
                                              String courseTypeId, String categoryId, String title) {
        boolean ok = openRegistered(act, layerCode, sceneCode);
        if (!ok) Log.i(TAG, "no route for scene " + sceneCode + " @ " + layerCode);
        return ok;
    }

    /** Opens the scene's content from a page (from/source are logged), when it is registered. */
    public static boolean openContent(Context ctx, String layerCode, String sceneCode, String fromPage,
                                      String entryCode, String title, String source) {
        boolean ok = openRegistered(ctx, layerCode, sceneCode);
        Log.i(TAG, "openContent " + layerCode + "/" + sceneCode + " from " + fromPage + "(" + source + ") "
                + title + " -> " + ok);
        return ok;
    }
}
