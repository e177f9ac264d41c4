/*
 * Routes a single click action to a page, link or client behavior. Callers supply an explicit
 * JumpType with payload strings, a JSON action whose type and payload are picked from alias keys,
 * a flow edge, or a document that ScopeDoc turns into an action. The JSON and document paths
 * funnel into the six-argument dispatch, which trims the payload and switches to one private
 * handler per type. Each handler returns whether the action was carried out, so callers can fall
 * back to their own navigation on false. The JSON path also records a one-line outcome in a shared
 * volatile field read through lastReport.
 */
package cn.pribetra.app.container.route;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.JumpType;
import cn.pribetra.app.container.LayerPageMap;
import cn.pribetra.app.container.VipTouch;
import cn.pribetra.app.container.scope.ScopeDoc;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.ActivityCenterActivity;
import cn.pribetra.app.system.activity.home.CourseDetailsActivity;
import cn.pribetra.app.system.activity.web.WebActivity;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.WebViewHelper;

import java.util.Locale;

import app.layer.LayerPageRegistry;
import app.layer.PageLabel;

import org.json.JSONObject;

/**
 * 通用动作总线。
 * <p>
 * 以 {@link JumpType} 穷举的方式，把「点一下该干什么」统一收口到这一处：
 * 拿到一条「动作」后，由本类按类型分发到对应的页面 / 外链 / 客户端动作。
 *
 * <p>两种使用方式：
 * <ul>
 *   <li><b>结构化</b>：{@link #dispatch(Context, JumpType, String, String)} 直接给类型 + 载荷；
 *       {@link #dispatch(Context, JSONObject)} 从一条动作 JSON 里自动识别类型与载荷。</li>
 *   <li><b>文档驱动</b>：从文档合成动作后分发（见 {@link ScopeDoc#actionOf}）。</li>
 * </ul>
 * 方法均为「尽力而为」：失败只 Log，不抛。
 */
public final class ActionRouter {
    /**
     * Catch blocks below log either the exception's simple class name or a fixed message, never
     * the exception text.
     */
    private static final String TAG = "ActionRouter";

    /** 动作 JSON 里声明「跳转类型」可能用的键，按优先级排。 */
    private static final String[] TYPE_KEYS = {"type", "jumpType", "jump_type", "actionType", "action_type", "action"};
    /** 动作 JSON 里携带「目标载荷」可能用的键，按优先级排。 */
    private static final String[] PAYLOAD_KEYS = {
            "payload", "url", "pageCode", "page_code", "targetCode", "target_code",
            "target", "value", "content", "text", "keyword", "id"
    };

    /** 搜索页完整类名。 */
    private static final String SEARCH_ACTIVITY = "cn.pribetra.app.system.activity.home.SearchExamActivity";

    /** 最近一次通过 {@link #dispatch(Context, JSONObject)} 分发的动作报告，见 {@link #lastReport()}。 */
    private static volatile String lastReport = "unresolved";

    /**
     * The private constructor keeps callers from creating instances; every member here is static.
     */
    private ActionRouter() {
    }

    /** 是 Activity 时转换，否则返回 null。 */
    private static Activity asActivity(Context context) {
        // Only openPage uses this, because its route call needs an Activity; an application or
        // service context yields null, and openPage then reports failure.
        return context instanceof Activity ? (Activity) context : null;
    }

    /** 复制载荷到剪贴板。 */
    private static boolean copy(Context context, String value) {
        // An empty payload returns false without touching the clipboard, so dispatch reports COPY
        // as not handled.
        if (value.isEmpty()) {
            return false;
        }
        try {
            // getSystemService may return null or an object of another type, and the instanceof
            // check below covers both before the cast.
            Object manager = context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (!(manager instanceof ClipboardManager)) {
                return false;
            }
            ((ClipboardManager) manager).setPrimaryClip(ClipData.newPlainText("yhzj", value));
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "copy failed: " + throwable.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * 把这条动作的类型与载荷压成一行（{@code type=… rawType=… payload=…}），便于查看动作配得对不对。
     */
    public static String describe(JSONObject action) {
        if (action == null) {
            return "<没配动作>";
        }
        String typeRaw = str(action, TYPE_KEYS);
        // describe only inspects and never dispatches; unlike dispatch(Context, JSONObject), it
        // maps a missing or unknown code to NONE instead of null, so the line still prints.
        JumpType type = JumpType.fromCode(typeRaw, JumpType.NONE);
        String payload = str(action, PAYLOAD_KEYS);
        // Example: {"action":"copy","text":"abc"} gives rawType=copy and payload=abc, since
        // "action" and "text" are the first matching alias keys.
        return "type=" + type + " rawType=" + typeRaw + " payload=" + payload;
    }

    /**
     * 以 {@code tel:} 载荷打开拨号盘；用 {@code DIAL}（不直接打出，交给用户确认）。
     */
    private static boolean dial(Context context, String phone) {
        // dispatch has already trimmed the number, so an empty one returns false and PHONE is
        // reported as unhandled.
        if (phone.isEmpty()) {
            return false;
        }
        try {
            // ACTION_DIAL only fills the dialer, so no call permission is involved.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            // A device with no dialer fails at startActivity with ActivityNotFoundException, which
            // lands here and becomes false.
            Log.w(TAG, "dial failed: " + t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * 分发一条动作（无来源标识）。{@code fallbackPayload} 在 H5 载荷为空时兜底使用。
     */
    public static boolean dispatch(Context context, JumpType type, String payload, String fallbackPayload) {
        // With no source tag, VIP uses its default touch value and document tracking for H5 or WEB
        // sends an empty src.
        return dispatch(context, type, payload, fallbackPayload, null, null);
    }

    /** 分发一条动作（带来源标识 {@code sourceTag}）。 */
    public static boolean dispatch(Context context, JumpType type, String payload, String fallbackPayload, String sourceTag) {
        // ext is null here, and only TRACK would have used it.
        return dispatch(context, type, payload, fallbackPayload, sourceTag, null);
    }

    /**
     * 分发一条动作（扩展键 {@code ext}：仅 <b>TRACK</b> 事件会透传）。
     *
     * @param context         任意 Context；关闭页面与页面路由需要它本身是 Activity
     * @param type            跳转类型
     * @param payload         类型对应的目标载荷（URL / pageCode / targetCode / goodsId 等）
     * @param fallbackPayload H5 载荷为空时的兜底
     * @param sourceTag       载荷的业务来源
     * @param ext             扩展业务 JSON（可空；除 TRACK 外不使用）
     * @return 是否该动作「已被成功执行」（未知或未实现的类型返回 false，由调用方决定是否走默认链）
     */
    public static boolean dispatch(Context context, JumpType type, String payload, String fallbackPayload,
                                   String sourceTag, String ext) {
        // This is the only early return before the switch; a null payload is allowed and becomes
        // an empty string.
        if (context == null || type == null) {
            return false;
        }
        // Every handler receives this trimmed, non-null target, so none of them needs a null
        // check. For example, " 1001 " arrives as "1001".
        String target = payload == null ? "" : payload.trim();
        switch (type) {
            case NONE:
                // 纯展示：成功返回，调用方可不再往下走导航。
                return true;
            case PAGE:
            case NATIVE:
                // 两者走同一套页面编码路由（{@link PageRouteDispatch}）。
                return openPage(context, target);
            case LAYER:
                // 先走层级导航，失败再按页面键打开。
                return openLayer(context, target);
            case H5:
                // 内置 WebView 打开：载荷为空时回落 fallbackPayload；顺带对文档类链接打点。
                trackDocDownloadIfDoc(target.isEmpty() ? fallbackPayload : target, sourceTag);
                // Tracking runs first and whether or not openH5 succeeds, so a document event can
                // be sent for a link that then fails to open.
                return openH5(context, target, fallbackPayload);
            case WEB:
                // 交给外部浏览器 / 第三方 app 打开；同样对文档类链接打点。
                trackDocDownloadIfDoc(target, sourceTag);
                // The order matches H5: the document event fires even when no app can view the
                // URL.
                return openWeb(context, target);
            case GOODS:
                // An empty goodsId shows a toast and returns false inside openGoods.
                return openGoods(context, target);
            case ACTIVITY:
                return openActivity(context, target);
            case VIP:
                // 跳会员中心：sourceTag 作触点透传，空则用默认触点值。
                VipTouch.goVipCenter(context,
                        sourceTag == null || sourceTag.isEmpty() ? "action_bus" : sourceTag);
                // VIP is reported as handled unconditionally, because goVipCenter returns nothing
                // that is checked here.
                return true;
            case SEARCH:
                // 搜索页：有关键词带过去。
                return openSearch(context, target);
            case COPY:
                // 复制载荷到系统剪贴板。
                return copy(context, target);
            case TRACK:
                // 纯打点，不跳页面。
                return track(context, target, sourceTag, ext);
            case CLOSE:
                // 关闭当前页面（仅当 context 本身是 Activity）。
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                    return true;
                }
                // A non-Activity context cannot be closed, so CLOSE returns false and the caller
                // may fall back.
                return false;
            case PHONE:
                // 载荷为电话号码，走系统拨号盘。
                return dial(context, target);
            case SHARE:
                // 载荷为要分享的文本 / 链接。
                return share(context, target);
            // Any JumpType value without a case above ends here, so a new constant stays unhandled
            // until a case is added.
            default:
                return false;
        }
    }

    /**
     * 从一条<b>动作 JSON</b> 自动识别类型与载荷并分发，结果记入 {@link #lastReport()}。
     *
     * @return 是否已被成功执行；无法识别返回 false
     */
    public static boolean dispatch(Context context, JSONObject action) {
        // An empty object {} is rejected here and, unlike an unknown type, leaves lastReport
        // unchanged.
        if (context == null || action == null || action.length() == 0) {
            return false;
        }
        // The type is taken from the first non-empty alias in TYPE_KEYS order. For example,
        // {"type":"","jumpType":"h5"} skips the empty "type" and reads "h5".
        String typeCode = str(action, TYPE_KEYS);
        // A null default is what the check below treats as an unknown code.
        JumpType type = JumpType.fromCode(typeCode, null);
        if (type == null) {
            // Every call that passes the first check overwrites this shared field, so it reflects
            // only the latest JSON dispatch from any thread.
            lastReport = "type=UNKNOWN raw=" + typeCode + " handled=false（回落调用方链路）";
            Log.w(TAG, lastReport);
            return false;
        }
        // The payload follows PAYLOAD_KEYS order, so "payload" beats "url", which beats "id". A
        // numeric id such as 42 becomes "42" through String.valueOf.
        String payload = str(action, PAYLOAD_KEYS);
        // fallbackPayload is null here, so an H5 action with no payload key shows a toast and
        // fails. A nested ext object is passed on as its JSON text.
        boolean ok = dispatch(context, type, payload, null,
                str(action, new String[]{"source", "from"}),
                str(action, new String[]{"ext", "extras", "extra"}));
        lastReport = "type=" + type + " raw=" + typeCode + " payload=" + payload + " handled=" + ok;
        Log.i(TAG, lastReport);
        return ok;
    }

    /**
     * 消费编排边带出的出口：边的 {@code toLayer} 是层级编码，{@code kind} 只认 drill / cross。
     * <ul>
     *   <li>优先走 {@link #dispatch} 的 LAYER；</li>
     *   <li>未能打开 → 先查 {@link LayerPageMap}，再查注册表，命中则打开 {@link LayerPageActivity}；</li>
     *   <li>编码缺失 / kind 不认识 / 都未命中 → false。</li>
     * </ul>
     *
     * @return 是否已被消费
     */
    public static boolean dispatchEdge(Context context, JSONObject edge) {
        if (context == null || edge == null) {
            return false;
        }
        // Both fields default to "", so a missing key behaves like an empty value.
        String kind = edge.optString("kind", "");
        String toLayer = edge.optString("toLayer", "");
        if (toLayer.isEmpty()) {
            return false;
        }
        // kind is checked after toLayer, so an edge without toLayer returns false silently, while
        // an edge with an unknown kind also logs.
        if (!"drill".equals(kind) && !"cross".equals(kind)) {
            Log.w(TAG, "不认识的编排边出口类型：" + kind);
            return false;
        }
        // The LAYER path tries LayerNavigator and then openPage with the same code. If AiSurface
        // blocks the key, openPage returns true, which also ends here. If both fail, openPage has
        // already shown its failure toast before the fallback below runs.
        if (dispatch(context, JumpType.LAYER, toLayer, null, "axis_edge")) {
            return true;
        }
        // 回落承载页：先查 LayerPageMap，再查注册表编码；仍未命中则交回调用方。
        String pageKey = LayerPageMap.pageForLayer(toLayer);
        // A null or empty map entry falls through to a registry lookup by the same code.
        if (pageKey == null || pageKey.isEmpty()) {
            PageLabel label = LayerPageRegistry.findByCode(toLayer);
            // A missing label becomes ""; the key is still checked for null below because getKey's
            // result is not controlled here.
            pageKey = label == null ? "" : label.getKey();
        }
        if (pageKey != null && !pageKey.isEmpty()) {
            LayerPageActivity.start(context, pageKey);
            return true;
        }
        // false hands the edge back to the caller.
        return false;
    }

    /**
     * 便捷入口：用 {@link ScopeDoc#actionOf} 从文档合成动作，有则交给 {@link #dispatch(Context, JSONObject)}。
     *
     * @return 是否已有动作被成功执行；false 表示文档未合成出动作或分发失败，交由调用方走默认导航
     */
    public static boolean fromDoc(Context context, String key, String data, String title, String tracksDps) {
        // A null result means the document produced no action. Any other object, even an empty
        // one, goes to dispatch, which returns false for {}.
        JSONObject action = ScopeDoc.actionOf(key, data, title, tracksDps);
        if (action == null) {
            return false;
        }
        return dispatch(context, action);
    }

    /** 最近动作执行报告。 */
    public static String lastReport() {
        // The value stays "unresolved" until the first JSON dispatch with a non-empty action.
        return lastReport;
    }

    /** 课程详情：goodsId 直接开课程详情页。 */
    private static boolean openGoods(Context context, String goodsId) {
        // An empty id shows the same toast resource as openActivity; any non-empty id is passed
        // through as given and counts as handled.
        if (goodsId.isEmpty()) {
            toast(context, R.string.copy_java_banner_jump_dispatcher_005);
            return false;
        }
        CourseDetailsActivity.start(context, goodsId);
        return true;
    }

    /** 活动中心入口：按 activityCode 打开 ActivityCenterActivity。 */
    private static boolean openActivity(Context context, String activityCode) {
        if (activityCode.isEmpty()) {
            toast(context, R.string.copy_java_banner_jump_dispatcher_005);
            return false;
        }
        ActivityCenterActivity.start(context, activityCode, null);
        return true;
    }

    /** 内置 WebView 打开链接。 */
    private static boolean openH5(Context context, String payload, String fallbackPayload) {
        // A non-empty payload wins. Only otherwise is fallbackPayload trimmed and used, so payload
        // "" with fallback " abc " gives "abc".
        String url = payload.isEmpty() ? (fallbackPayload == null ? "" : fallbackPayload.trim()) : payload;
        if (url.isEmpty()) {
            toast(context, R.string.copy_java_banner_jump_dispatcher_001);
            return false;
        }
        // 链接拼上用户信息后交给 WebActivity。
        String finalUrl = WebViewHelper.appendUserInfo(url);
        try {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("share_url", finalUrl);
            // NEW_TASK allows starting WebActivity from an Application or Service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "openH5 failed: " + t.getClass().getSimpleName());
            return false;
        }
    }

    /** 按层级编码导航。 */
    private static boolean openLayer(Context context, String targetCode) {
        // An empty code returns false without a toast, unlike openPage.
        if (targetCode.isEmpty()) {
            return false;
        }
        // LayerNavigator accepts any Context; only the openPage fallback needs an Activity.
        if (LayerNavigator.navigate(context, targetCode)) {
            return true;
        }
        // 兜底：把层级编码也当页面键直接交 PageRouteDispatch 解析一次。
        return openPage(context, targetCode);
    }

    /** 按页面编码打开页面（{@link PageRouteDispatch}）。 */
    private static boolean openPage(Context context, String key) {
        if (key.isEmpty()) {
            toast(context, R.string.copy_java_banner_jump_dispatcher_002);
            return false;
        }
        // 该页被 AI 开关关闭时不执行：返回 true = 已被消费，调用方不再走兜底导航，只给一句提示。
        if (!AiSurface.allowKey(context, key)) {
            toast(context, R.string.copy_entry_offline_ai);
            return true;
        }
        // PageRouteDispatch 需要 Activity context。
        Activity activity = asActivity(context);
        // With a non-Activity context, openKey is never called and control drops to the failure
        // toast.
        if (activity != null && PageRouteDispatch.openKey(activity, key)) {
            return true;
        }
        Log.w(TAG, "openPage failed: " + key);
        // The toast wraps the key between a prefix and a suffix resource, for example prefix +
        // "home" + suffix.
        toast(context, R.string.copy_java_banner_jump_dispatcher_003, key, R.string.copy_java_banner_jump_dispatcher_004);
        return false;
    }

    // =======================================================================
    // 各 JumpType 落地（尽力而为：失败只 Log + 可选轻提示，不抛）
    // =======================================================================

    /** 分享：载荷为文本（标题 / 链接）。 */
    private static boolean share(Context context, String text) {
        // 有 Activity 时走 ShareCenter；无 Activity 或其失败时降级到系统分享面板 {@code ACTION_SEND}。
        if (context instanceof Activity) {
            // No result from ShareCenter is checked; only a thrown exception sends control to the
            // ACTION_SEND fallback.
            try {
                String content = text == null ? "" : text;
                ShareCenter.shareWithDefaults(
                        (Activity) context, content, null, "", "container", "container_share", "");
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "share via ShareCenter failed, fallback to intent");
            }
        }
        // This is reached when context is not an Activity or when ShareCenter threw.
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser has a null title, and NEW_TASK is set on the chooser because that is the
            // intent actually started.
            Intent chooser = Intent.createChooser(intent, null);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "share failed: " + t.getClass().getSimpleName());
            return false;
        }
    }

    /** 搜索页：按完整类名启动，有关键词时带 keyword 预填。 */
    private static boolean openSearch(Context context, String keyword) {
        // An empty keyword is not rejected; the search page opens blank and the method still
        // returns true.
        try {
            Intent intent = new Intent();
            // The class is named by a string, so a renamed or missing search page shows up only as
            // the exception caught below.
            intent.setClassName(context, SEARCH_ACTIVITY);
            if (!keyword.isEmpty()) {
                intent.putExtra("keyword", keyword);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "openSearch failed: " + t.getClass().getSimpleName());
            return false;
        }
    }

    /** 跳到应用外网页：交系统 {@code VIEW}；打不开则只 Log。 */
    private static boolean openWeb(Context context, String url) {
        if (url.isEmpty()) {
            toast(context, R.string.copy_java_banner_jump_dispatcher_001);
            return false;
        }
        try {
            // Uri.parse accepts any string; a URL that no app can handle fails at startActivity
            // and is caught.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "openWeb failed: " + t.getClass().getSimpleName());
            return false;
        }
    }

    /** 按键依次取值：trim 后取首个非空且不为 "null" 的字符串（非字符串亦 valueOf）。 */
    private static String str(JSONObject action, String[] keys) {
        // Keys are tried in array order and the first usable value wins, so the constant arrays
        // fix the priority.
        for (String key : keys) {
            if (action.has(key)) {
                Object value = action.opt(key);
                // opt returns JSONObject.NULL for an explicit JSON null; both that sentinel and a
                // real null are skipped.
                if (value == null || JSONObject.NULL.equals(value)) {
                    continue;
                }
                String text = String.valueOf(value).trim();
                // Blank values and the literal "null" in any case are skipped too. For example,
                // {"type":"NULL","jumpType":"page"} yields "page".
                if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) {
                    return text;
                }
            }
        }
        // When no key is usable the result is "", which every handler treats as an empty payload.
        return "";
    }

    /** 轻提示：吞掉一切异常。 */
    private static void toast(Context context, int resId) {
        try {
            // makeText or getString may throw, for example on a thread without a Looper; the catch
            // keeps a failed toast from changing the result.
            Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
        } catch (Throwable ignore) {
            // 提示失败不影响主链路
        }
    }

    /** 轻提示变体：前缀资源 + 中间文本 + 后缀资源拼接。 */
    private static void toast(Context context, int prefixResId, String mid, int suffixResId) {
        try {
            Toast.makeText(context, context.getString(prefixResId) + mid + context.getString(suffixResId),
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable ignore) {
            // 提示失败不影响主链路
        }
    }

    /**
     * 纯打点 {@link JumpType#TRACK}：不跳页面，以 {@code type=action} 上报一条事件。
     *
     * @param payload   业务事件名（空则返回 false）
     * @param sourceTag 来源标识（可空）
     * @param ext       业务扩展 JSON 串（可空）
     */
    private static boolean track(Context context, String payload, String sourceTag, String ext) {
        // An empty event name means there is nothing to report, so TRACK counts as not handled.
        if (payload.isEmpty()) {
            return false;
        }
        String source = sourceTag == null ? "" : sourceTag;
        try {
            // The first argument "action" is the event type; a null source or ext is sent as an
            // empty string.
            EventTracker.trackEvent(
                    "action", payload, source, "", "", ext == null ? "" : ext);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "track failed: " + t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * 旁路打点：按路径后缀（.pdf / .doc / .docx / .xls / .xlsx / .ppt / .pptx / .txt）识别文档类链接，
     * 命中则发一次 {@code business doc_download} 事件。
     * <ul>
     * <li>{@code src} 取动作来源，name 取文件主名。</li>
     * <li>失败只 Log；判型只在内存中进行。</li>
     * </ul>
     */
    private static void trackDocDownloadIfDoc(String url, String sourceTag) {
        try {
            // The URL is lower-cased before matching, so ".PDF" counts, and this lower-cased form
            // is also what gets reported as url.
            String u = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
            if (u.isEmpty()) {
                return;
            }
            // 去 query/fragment 再判后缀，避免带参数的直链误判。
            int q = u.indexOf('?');
            if (q >= 0) {
                u = u.substring(0, q);
            }
            // The query is cut before the fragment. For example, "/files/Report.PDF?v=2#p3"
            // becomes "/files/report.pdf".
            int h = u.indexOf('#');
            if (h >= 0) {
                u = u.substring(0, h);
            }
            // Only the end of the remaining path is checked; a URL without one of these extensions
            // returns without any event.
            boolean isDoc = u.endsWith(".pdf") || u.endsWith(".doc") || u.endsWith(".docx")
                    || u.endsWith(".xls") || u.endsWith(".xlsx")
                    || u.endsWith(".ppt") || u.endsWith(".pptx") || u.endsWith(".txt");
            if (!isDoc) {
                return;
            }
            // 文件主名作 name（最后一段、去扩展名）。
            int slash = u.lastIndexOf('/');
            // In the example, name becomes "report". A path ending in "/.pdf" keeps ".pdf",
            // because the extension is stripped only when dot > 0.
            String name = slash >= 0 ? u.substring(slash + 1) : u;
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
            // The ext argument carries src and the cleaned url as a small JSON object string.
            EventTracker.trackEvent(
                    "business", "doc_download", "doc_open", name, "download",
                    "{\"src\":\"" + (sourceTag == null ? "" : sourceTag) + "\",\"url\":\"" + u + "\"}");
        } catch (Throwable t) {
            // Any failure here, including one inside EventTracker, is logged and swallowed, so
            // dispatch still goes on to open the link.
            Log.w(TAG, "trackDocDownload failed: " + t.getClass().getSimpleName());
        }
    }
}
