/*
 * Collects the user's login state, VIP status, selected subjects and app version into a
 * ScopeContext and a tag list, and keeps ScopeTagSource's snapshot in step with them. Both
 * context() and install() call refreshTags. refreshTags rebuilds the tags through tagsOf only when
 * the tagKey string differs from the last one stored, then pushes them as an incomplete snapshot.
 * install also registers a FeatureSwitch.TagSource adapter over ScopeTagSource.has, and skips
 * registering while both its own flag and FeatureSwitch report a source present. Failed reads of
 * preferences, login or VIP fall back to null or false.
 */
package cn.pribetra.app.container.scope;

import android.content.Context;

import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.container.switches.FeatureSwitch;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.LoginState;
import cn.pribetra.app.uilts.UserAgreementManager;

/**
 * 范围数据源 + 范围上下文装配器。
 *
 * 把 app 内散落的"用户 / 订阅 / 版本"事实收口成一份 ScopeContext，并把标签快照装到
 * ScopeTagSource。
 *
 * 线程安全：ScopeTagSource 用 volatile 换快照。
 */
public final class ScopeSources {

    // 固定标签
    private static final String TAG_LOGIN = "login";
    private static final String TAG_ANON = "anon";
    private static final String TAG_VIP = "vip";

    // 「付费」标签；与 vip 同真。
    private static final String TAG_PAID = "paid";

    // 用户所选"备考大类"（学科 code）标签前缀。
    private static final String TAG_SUBJECT_PREFIX = "subject:";
    private static final String TAG_VERSION_PREFIX = "version:";

    /** 上一次同步标签的"键"（影响标签的那些东西的拼接）；登录/会员/备考大类一变键就变 */
    private static volatile String lastTagKey = null;
    /**
     * Set only after install registers the adapter; install checks it together with
     * FeatureSwitch.hasTagSource to decide whether to register again.
     */
    private static volatile boolean sourceInstalled = false;

    private ScopeSources() {
    }

    /**
     * Keeps any trimmed, non-blank value other than "0" and skips duplicates, so " 1203 " becomes
     * "1203" and a second "1203" is dropped; unlike addIfCode it keeps names too.
     */
    private static void addIfAny(java.util.List<String> out, String code) {
        if (code == null) {
            return;
        }
        String c = code.trim();
        if (c.isEmpty() || "0".equals(c) || out.contains(c)) {
            return;
        }
        out.add(c);
    }

    /**
     * Only 2 to 6 ASCII digits pass after trimming, so "1203" is kept while "7", "12a" and
     * "1234567" are dropped.
     */
    private static void addIfCode(java.util.List<String> out, String code) {
        if (code == null) {
            return;
        }
        String c = code.trim();
        if (c.isEmpty() || !c.matches("[0-9]{2,6}") || out.contains(c)) {
            return;
        }
        out.add(c);
    }

    /** 取 Application 级稳定 Context；失败返回 null（调用方自带降级） */
    private static Context appContext() {
        // Any throwable, including a missing application instance, gives null so callers can skip
        // Context-dependent work.
        try {
            return HjApplication.getInstance().getApplicationContext();
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static String appVersion() {
        // A fixed literal, so the version part of tagKey and the version: tag stay the same for
        // the whole process.
        return "3.0.1";
    }

    /**
     * 装配范围上下文。
     *
     * 每次调用只读 AppPreferences 这类极轻的本地字段；调用前会同步底层标签快照。
     *
     * @param userId 透传给 ScopeContext 的可选 key
     */
    public static ScopeContext context(Context context, String userId) {
        // A null argument falls back to the application Context; the method returns null only when
        // both are unavailable.
        Context ctx = context != null ? context : appContext();
        if (ctx == null) {
            // 拿不到 Context：返回 null，由调用方兜底
            return null;
        }
        // 触发一次快照同步
        install(ctx);

        boolean login = isLogin();
        boolean vip = isVip(ctx);
        // Subjects come from the lenient subjectsOf rather than subjectCodes, so a stored course
        // value can appear here next to the code.
        java.util.List<String> stage = subjectsOf();

        // vip is passed twice, matching the rule that the paid tag is present exactly when vip is;
        // the timestamp is taken fresh on each call.
        return new ScopeContext(
                login,
                vip,
                vip,
                stage,
                appVersion(),
                System.currentTimeMillis(),
                deviceSeed(ctx),
                userId);
    }

    /** 人读的"上下文 + 缓存 + 学科目录"诊断 */
    public static String describe(Context context) {
        // Building the context runs install, so describe can refresh the tag snapshot, and through
        // it clear ScopeCache, when the tag factors have changed.
        ScopeContext c = context(context, "");
        if (c == null) {
            return "no_context";
        }
        return c.describe() + " scopeCache=[" + ScopeCache.stats() + "]"
                + " subjectCatalog=[" + ScopeSubjectCatalog.describe() + "]";
    }

    /** 终端稳定种子（灰度分流用）。 */
    public static String deviceSeed(Context context) {
        // AiSurface passes this value to FeatureSwitch as the device seed.
        return UserAgreementManager.getUserOrDeviceId(context);
    }

    /** 尚未装标签源时安装它；之后只换快照不卸源。 */
    public static void ensureInstalled() {
        try {
            // Installs only when FeatureSwitch reports no tag source; failures are logged and
            // swallowed, so callers never see an exception.
            if (FeatureSwitch.hasTagSource()) {
                return;
            }
            install(null);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 安装标签源并按当前 Context 同步标签快照。重复调用是安全的——已装过则只同步快照。
     */
    public static void install(Context context) {
        // Tags are refreshed before the early return, so repeated calls still resync the snapshot
        // after a login, VIP or subject change.
        Context ctx = context != null ? context : appContext();
        if (ctx != null) {
            refreshTags(ctx);
        }
        // Registration is skipped only while this class's flag and FeatureSwitch both show a
        // source; if FeatureSwitch has none, the adapter is registered again.
        if (sourceInstalled && FeatureSwitch.hasTagSource()) {
            return;
        }
        // 标签源包到 has(name) 的 {1,0,-1} 语义。
        FeatureSwitch.setTagSource(
                new FeatureSwitch.TagSource() {
                    @Override
                    public int has(String tag) {
                        // ScopeTagSource returns 1 for present, 0 for known absent and -1 for
                        // unknown; any other value is folded into -1.
                        int v = ScopeTagSource.has(tag);
                        if (v == 1) {
                            return 1;
                        }
                        if (v == 0) {
                            return 0;
                        }
                        return -1;
                    }
                });
        sourceInstalled = true;
    }

    /** 让范围缓存按指定原因整体失效。 */
    public static void invalidate(String reason) {
        ScopeCache.invalidateAll(reason);
    }

    private static boolean isLogin() {
        try {
            // A failure reading login state counts as anonymous.
            return LoginState.isLoggedIn();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isVip(Context ctx) {
        try {
            // A throwing VIP lookup counts as non-VIP, so the tags then omit vip and paid.
            return CoinManager.isVip(ctx);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 判断取到的值像不像课程名称：非空、短于 20、不等于 code、且不全是数字。 */
    private static boolean looksLikeSubjectName(String name, String code) {
        // Worked cases: " Math " with code "1203" passes; "1203" fails both as all digits and as
        // equal to the code; an empty value or one of 20+ characters fails. code must be non-null.
        if (name == null) {
            return false;
        }
        String n = name.trim();
        if (n.isEmpty() || n.length() >= 20) {
            return false;
        }
        if (!code.isEmpty() && n.equals(code)) {
            return false;
        }
        for (int i = 0; i < n.length(); i++) {
            if (!Character.isDigit(n.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把"用户 / 订阅 / 版本"事实拼成一组标签，灌进 ScopeTagSource。
     *
     * 标签约定：
     *   anon | login        登录态
     *   vip | paid          会员
     *   subject:<code>      用户所选"备考大类"
     *   version:<versionName> App 版本
     */
    private static void refreshTags(Context ctx) {
        // 标签因子未变就不重装快照
        String key = tagKey(ctx);
        // An unchanged key skips the rebuild, and with it the ScopeCache invalidation that
        // setSnapshot triggers.
        if (key.equals(lastTagKey)) {
            return;
        }
        lastTagKey = key;
        // The snapshot is marked incomplete, so a missing tag reads as absent only for the locally
        // known tags and as unknown for any other.
        ScopeTagSource.setSnapshot(tagsOf(ctx), /* complete */ false);
    }

    /** 用户所选的科目 code：优先课程 code，没有再看所选课程。 */
    public static java.util.List<String> subjectCodes() {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            AppPreferences prefs = AppPreferences.getInstance();
            // The code key is tried first; the course key is read only when the code is missing or
            // not a 2 to 6 digit number.
            addIfCode(out, prefs.getStringOrDefault("user_choose_course_code", ""));
            if (out.isEmpty()) {
                addIfCode(out, prefs.getStringOrDefault("user_choose_course", ""));
            }
        } catch (Throwable ignore) {
            // A preferences failure returns null, the same as having no valid code, so callers
            // must null-check.
            return null;
        }
        return out.isEmpty() ? null : out;
    }

    /** 展示用的科目名称；没有可靠名称时返回空串，不把 code 伪装成名称。 */
    public static String subjectDisplayName() {
        try {
            AppPreferences prefs = AppPreferences.getInstance();
            String code = prefs.getStringOrDefault("user_choose_course_code", "");
            String stableCode = code == null ? "" : code.trim();
            String choose = prefs.getStringOrDefault("user_choose_course", "");
            // The chosen course value is preferred as a name, with user_course as fallback; a
            // value is rejected if it equals the code or is all digits.
            if (looksLikeSubjectName(choose, stableCode)) {
                return choose.trim();
            }
            String user = prefs.getStringOrDefault("user_course", "");
            String stableUser = user == null ? "" : user.trim();
            if (looksLikeSubjectName(stableUser, stableCode)) {
                return stableUser;
            }
        } catch (Throwable ignore) {
            // 展示层取值失败不影响主链路
        }
        return "";
    }

    public static java.util.List<String> subjectsOf() {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            AppPreferences prefs = AppPreferences.getInstance();
            String u = prefs.getStringOrDefault("user_choose_course_code", "");
            String r = prefs.getStringOrDefault("user_choose_course", "");
            // Code then course value are added in that order with duplicates collapsed, e.g. code
            // "1203" and course "Math" give [1203, Math].
            addIfAny(out, u);
            addIfAny(out, r);
        } catch (Throwable ignore) {
            return null;
        }
        return out.isEmpty() ? null : out;
    }

    /** 标签键：上述因子任一变了就要重装快照。 */
    private static String tagKey(Context ctx) {
        StringBuilder sb = new StringBuilder();
        // Example: logged in, not VIP, subjects [1203] give "Ln|[1203]|3.0.1"; logging out turns
        // the first char into 'a' and forces a new snapshot.
        sb.append(isLogin() ? 'L' : 'a');
        sb.append(isVip(ctx) ? 'V' : 'n');
        java.util.List<String> all = subjectsOf();
        sb.append('|').append(all == null ? "<none>" : all.toString());
        sb.append('|').append(appVersion());
        return sb.toString();
    }

    // ============== 共用的标签快照装配 ==============

    /**
     * 从用户事实装出一份标签集合。各处按用户事实取标签都用它——别自己拼。
     *
     * refreshTags(ctx) 装快照用的也是这一份。
     */
    public static String[] tagsOf(Context ctx) {
        // If no Context can be found, VIP is treated as false, but the login and subject tags are
        // still produced.
        if (ctx == null) {
            ctx = appContext();
        }
        java.util.List<String> out = new java.util.ArrayList<>();
        out.add(isLogin() ? TAG_LOGIN : TAG_ANON);
        boolean vip = ctx != null && isVip(ctx);
        if (vip) {
            out.add(TAG_VIP);
            out.add(TAG_PAID);
        }
        // A null from subjectsOf yields no subject tags; each subject becomes "subject:" plus its
        // value.
        for (String code : java.util.Optional.ofNullable(subjectsOf()).orElse(java.util.Collections.emptyList())) {
            out.add(TAG_SUBJECT_PREFIX + code);
        }
        String v = appVersion();
        if (!v.isEmpty()) {
            out.add(TAG_VERSION_PREFIX + v);
        }
        // Example: a logged-in VIP with subject 1203 yields login, vip, paid, subject:1203,
        // version:3.0.1 in that order.
        return out.toArray(new String[0]);
    }
}
