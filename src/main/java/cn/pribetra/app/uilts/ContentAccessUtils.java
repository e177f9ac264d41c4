/*
 * Decides whether a piece of content may be opened. A server-sent access level is kept in a
 * private preferences file. setSiteAccess writes it, and the product helpers feed it from a
 * CoinProductBean, with updateVipState also passing the VIP end to CoinManager. resolveAccessState
 * combines that stored level, the gate string, the membership stored by CoinManager and the login
 * state into one AccessState. The purchase variant adds a ticket lookup on top. A level must be
 * stored before any check can treat content as FREE.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.content.SharedPreferences;

import cn.pribetra.app.entity.learn.CoinProductBean;

/**
 * 内容访问判定。内容访问等级（服务端下发：商品接口的 contentAccess、站点配置的 access.level）存本地；
 * 等级为 FREE 时全部内容放行，否则按门禁 gate 与用户真实的会员状态判定。
 * gate：空 / none = 不设门禁；login = 需登录；vip = 会员内容（非会员显示会员角标）；其余 = 锁定。
 */
public final class ContentAccessUtils {

    public enum AccessState {
        /** 可直接访问 */
        UNLOCKED,
        /** 会员内容，当前用户不是会员 */
        VIP_BADGE,
        /** 不可访问 */
        LOCKED
    }

    private static final String PREF_NAME = "content_access";
    private static final String KEY_LEVEL = "level";
    /**
     * Compared ignoring case, so a stored "free" matches as well.
     */
    private static final String FREE = "FREE";

    private ContentAccessUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** 当前内容访问等级；未下发时为空串 */
    public static String getContentAccess(Context context) {
        if (context == null) return "";
        return prefs(context).getString(KEY_LEVEL, "");
    }

    /** 站点配置下发的访问等级；空值不写 */
    public static void setSiteAccess(Context context, String level) {
        // Null or blank levels are dropped, so they never overwrite a level stored earlier, and
        // the stored value is trimmed first.
        if (context == null || level == null || level.trim().isEmpty()) return;
        prefs(context).edit().putString(KEY_LEVEL, level.trim()).apply();
    }

    /** 用商品接口的 contentAccess 更新访问等级 */
    public static void applyProductAccess(Context context, CoinProductBean bean) {
        if (bean == null) return;
        setSiteAccess(context, bean.getContentAccess());
    }

    /** 用商品接口刷新会员状态：访问等级 + 会员有效期（vipEnd 为空即非会员，清掉本地有效期） */
    public static void updateVipState(Context context, CoinProductBean bean) {
        if (context == null || bean == null) return;
        applyProductAccess(context, bean);
        CoinManager.syncVipExpiry(context, bean.getVipEnd());
    }

    /** 访问等级为 FREE：所有内容免费开放 */
    public static boolean isAccessLocked(Context context) {
        // True only when the stored level equals FREE ignoring case; a missing level or a null
        // context reads as the empty string and gives false.
        return FREE.equalsIgnoreCase(getContentAccess(context));
    }

    /** 会员或内容免费开放 */
    public static boolean hasFullAccess(Context context) {
        // A null context gives false before CoinManager is consulted.
        return context != null && (CoinManager.isVip(context) || isAccessLocked(context));
    }

    /** 既非会员、内容也不免费 */
    public static boolean isNotAuthorized(Context context) {
        return !hasFullAccess(context);
    }

    public static AccessState getAccessState(Context context, String gate, boolean isVip) {
        // Passes null as member, so only the stored membership counts, and always uses the view
        // action.
        return resolveAccessState(context, null, gate, isVip, "view");
    }

    /**
     * @param member 调用方已知的会员状态（null = 未知）；只能收紧
     * @param isVip  调用方算出的会员状态；判定以本地真实会员有效期为准
     * @param action view / download / export（各动作同一判定）
     */
    public static AccessState resolveAccessState(Context context, Boolean member, String gate, boolean isVip,
                                                 String action) {
        // Normalises the gate so names match whatever their case or surrounding spaces: null
        // becomes empty, and " VIP " becomes "vip".
        String g = gate == null ? "" : gate.trim().toLowerCase(java.util.Locale.ROOT);
        // Only the user's real membership unlocks: the stored expiry (CoinManager), never a flag the
        // caller passes; a caller's member flag can only narrow it.
        boolean vip = context != null && CoinManager.isVip(context) && (member == null || member);
        if (g.isEmpty() || "none".equals(g)) return AccessState.UNLOCKED;
        if (isAccessLocked(context)) return AccessState.UNLOCKED;
        // The checks run in a fixed order: an open gate wins, then a FREE level, then the login
        // gate. Because membership is checked only afterwards, a member who is logged out and
        // meets a login gate is still LOCKED.
        if ("login".equals(g)) return LoginState.isLoggedIn() ? AccessState.UNLOCKED : AccessState.LOCKED;
        if (vip) return AccessState.UNLOCKED;
        // Reached only by non-members on a non-FREE level: the gate vip gives VIP_BADGE, and any
        // other value, such as "paid", gives LOCKED.
        return "vip".equals(g) ? AccessState.VIP_BADGE : AccessState.LOCKED;
    }

    /** 同 resolveAccessState，但已买过该科目/格子的票据时放行 */
    public static AccessState resolveAccessStateWithPurchase(Context context, Boolean member, String gate,
                                                             boolean isVip, String action, String subjectCode,
                                                             String gridCode) {
        AccessState state = resolveAccessState(context, member, gate, isVip, action);
        // An already unlocked result skips the ticket lookup.
        if (state == AccessState.UNLOCKED) return state;
        try {
            if (TicketCache.hasTicket(subjectCode, gridCode)) return AccessState.UNLOCKED;
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
        return state;
    }
}
