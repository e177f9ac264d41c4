/*
 * Maps layer keys, optionally with a '#' modifier, to a route kind (activity, container, dialog or
 * fragment) and a target name, held in a static table filled once when the class loads. findRoute
 * trims the key and returns the matching RouteInfo or null. getRedirect returns a fixed forwarding
 * key for two aliases. resolveTarget does not use the table: it walks the layer's exits from
 * LayerRegistry and returns the first foreground layer's name. RouteInfo then tells callers
 * whether an activity target is a class name that can be opened and whether it is restricted.
 */
package cn.pribetra.app.layer;

import java.util.LinkedHashMap;
import java.util.Map;

import app.layer.AxisSystem;
import app.layer.ExitKind;
import app.layer.ExitTarget;
import app.layer.LayerRegistry;

/**
 * 路由注册表
 * 
 * 提供精确路由映射，记录每个层键的目标名称和入口类型。
 * 采用 key:value 注册模式，每个路由包含目标名称和入口类型。
 */
public final class RouteRegistry {
    
    /**
     * Keyed by the exact registration string, including any '#' suffix. LinkedHashMap keeps
     * registration order, and a second put for the same key would replace the entry while keeping
     * its first position. Only the static initializer writes it, through the private register
     * helpers.
     */
    private static final Map<String, RouteInfo> routes = new LinkedHashMap<>();
    
    static {
        // ==================== 题库层 ====================
        registerActivity("content.L5", "cn.pribetra.app.system.activity.learn.QuestionBankDetailActivity");
        // Container targets are short kind labels such as "list", "tree" or "relate", not class
        // names, so isNavigableActivity is false for every container entry.
        registerContainer("content.L6", "list");
        // Keys with a '#' suffix are separate entries: "content.L3#video" resolves to the video
        // activity, while plain "content.L3" below resolves to a fragment, and findRoute never
        // strips the suffix.
        registerActivity("content.L3#video", "cn.pribetra.app.system.activity.home.VideoPageActivity");
        registerContainer("content.L4#video", "list");
        registerContainer("content.L5#video", "tree");
        registerContainer("content.L6#video", "list");
        registerContainer("content.L3#audio", "list");
        registerContainer("content.L4#audio", "list");
        registerContainer("content.L3#audioSolve", "list");
        registerContainer("content.L4#solve", "list");
        // Restricted activities keep isNavigableActivity true but make isOpenable false, so
        // content.L8 and content.L9 are reported as not openable.
        registerRestrictedActivity("content.L8", "cn.pribetra.app.system.activity.learn.PracticeActivity");
        registerRestrictedActivity("content.L9", "cn.pribetra.app.system.activity.learn.PracticeResultActivity");
        registerContainer("content.L10", "relate");
        registerContainer("content.L11", "relate");
        registerContainer("content.L12", "relate");
        
        // ==================== 学习中心层 ====================
        registerActivity("user.U6", "cn.pribetra.app.system.activity.learn.LearnReportActivity");
        
        // ==================== 会员中心层 ====================
        registerActivity("user.U8", "cn.pribetra.app.system.activity.min.InviteActivity");
        registerActivity("user.U9", "cn.pribetra.app.system.activity.info.VipCenterActivity");
        
        // ==================== 套餐商品层 ====================
        registerRestrictedActivity("product.P1", "cn.pribetra.app.system.activity.home.AllCourseActivity");
        registerRestrictedActivity("product.P2", "cn.pribetra.app.system.activity.home.CourseDetailsActivity");
        registerActivity("product.P5", "cn.pribetra.app.system.activity.home.MyPackageActivity");
        registerActivity("product.P8", "cn.pribetra.app.system.activity.min.MyOrderActivity");
        
        // ==================== 金币交易层 ====================
        registerRestrictedActivity("coin.C4", "cn.pribetra.app.system.activity.learn.CoinRechargeActivity");
        
        // ==================== 任务成就层 ====================
        registerActivity("task.T3", "cn.pribetra.app.system.activity.learn.StreakSigninActivity");
        registerActivity("task.T6", "cn.pribetra.app.system.activity.base.ActivityCenterActivity");
        registerActivity("task.T8", "cn.pribetra.app.system.activity.learn.TeamActivity");
        
        // ==================== VIP会员层 ====================
        registerActivity("vip.V1", "cn.pribetra.app.system.activity.info.VipCenterActivity");
        
        // ==================== 运营消息层 ====================
        registerActivity("ops.O3", "cn.pribetra.app.system.activity.base.ActivityCenterActivity");
        registerActivity("ops.O4", "cn.pribetra.app.system.activity.min.MessageCenterActivity");
        registerActivity("ops.O6", "cn.pribetra.app.system.activity.base.FeedbackActivity");
        
        // ==================== 学习报告层 ====================
        registerActivity("data.D5", "cn.pribetra.app.system.activity.learn.LearnReportActivity");
        
        // ==================== 教育服务层 ====================
        registerActivity("edu.J3", "cn.pribetra.app.system.activity.info.StudyPlanActivity");
        registerActivity("edu.J5", "cn.pribetra.app.system.activity.learn.GuardianDailyReportActivity");
        
        // ==================== AI 学习引擎层 ====================
        registerRestrictedActivity("ai.A2", "cn.pribetra.app.system.activity.learn.SrsReviewActivity");
        // Dialog and fragment targets are simple names without a package; their type alone keeps
        // them out of isNavigableActivity.
        registerDialog("ai.A3", "ExplainDialog");

        // ==================== 对话框类型 ====================
        registerDialog("product.P7", "VipLockDialog");
        registerDialog("ops.O7", "UpdateVersionDialog");

        // ==================== Fragment 入口类型 ====================
        // L1/L2 目标为科目选择 Activity
        registerActivity("content.L1", "cn.pribetra.app.system.activity.login.ChooseSubjectActivity");
        registerActivity("content.L2", "cn.pribetra.app.system.activity.login.ChooseSubjectActivity");
        registerFragment("content.L3", "QuestionBankFragment");
        registerFragment("content.L4", "QuestionBankFragment");
        registerContainer("content.L7", "list");
        registerFragment("user.U3", "MinFragment");
        registerFragment("user.U4", "MinFragment");
        registerFragment("user.U5", "MinFragment");
        registerFragment("user.U7", "MinFragment");

        // ==================== 容器类型 ====================
        registerContainer("product.P3", "biz");
        registerContainer("product.P4", "biz");
        registerContainer("product.P9", "order");
        registerContainer("coin.C2", "coin");
        registerContainer("coin.C3", "coin");
        registerContainer("coin.C5", "coin");
        registerRestrictedActivity("coin.C6", "cn.pribetra.app.system.activity.learn.CoinRechargeActivity");
        registerContainer("coin.C8", "coin");
        registerContainer("sale.S3", "profile");
        registerContainer("sale.S4", "data");
        registerContainer("sale.S5", "msg");
        registerContainer("task.T1", "task");
        registerContainer("task.T2", "task");
        registerContainer("task.T4", "task");
        registerContainer("task.T5", "data");
        registerContainer("task.T7", "achievement");
        registerContainer("task.T9", "task");
        registerContainer("vip.V2", "member");
        registerContainer("vip.V3", "member");
        registerContainer("vip.V4", "member");
        registerContainer("vip.V5", "member");
        registerContainer("vip.V6", "member");
        registerContainer("vip.V7", "member");
        registerContainer("vip.V8", "member");
        registerContainer("ops.O1", "banner");
        registerContainer("ops.O2", "list");
        registerContainer("ops.O5", "msg");
        registerContainer("ops.O8", "banner");
        registerContainer("data.D4", "data");
        registerContainer("data.D6", "data");
        registerContainer("data.D7", "data");
        registerContainer("data.D8", "data");
        registerContainer("edu.J2", "course");
        registerFragment("edu.J4", "LearnFragment");
        registerContainer("edu.J6", "course");
        registerContainer("edu.J7", "course");
        registerContainer("edu.J8", "course");
        registerContainer("edu.J9", "msg");
        registerContainer("edu.J10", "invite");
        registerContainer("ai.A4", "report");
    }
    
    /**
     * Each helper also stores the key inside RouteInfo so toString can print it; only
     * registerRestrictedActivity sets restricted to true.
     */
    private static void registerActivity(String key, String target) {
        routes.put(key, new RouteInfo(key, "activity", target, false));
    }

    private static void registerRestrictedActivity(String key, String target) {
        routes.put(key, new RouteInfo(key, "activity", target, true));
    }
    
    private static void registerContainer(String key, String target) {
        routes.put(key, new RouteInfo(key, "container", target, false));
    }
    
    private static void registerDialog(String key, String target) {
        routes.put(key, new RouteInfo(key, "dialog", target, false));
    }
    
    private static void registerFragment(String key, String target) {
        routes.put(key, new RouteInfo(key, "fragment", target, false));
    }
    
    /**
     * 查找路由信息
     * 
     * @param key 层键 + 可选路由修饰符（如 "content.L6" 或 "content.L3#video"）
     * @return 路由信息，未注册返回 null
     */
    public static RouteInfo findRoute(String key) {
        // Null gives null rather than throwing; other keys are trimmed but otherwise matched
        // exactly and case-sensitively, so " content.L6 " finds the list container and
        // "content.l6" finds nothing.
        if (key == null) return null;
        return routes.get(key.trim());
    }

    /**
     * 获取路由别名转发目标。
     *
     * @param key 坐标层编码
     * @return 转发后的目标编码，无需转发返回空字符串
     */
    public static String getRedirect(String key) {
        // Returns the empty string, never null, so callers can test isEmpty(); only the two alias
        // keys below forward, e.g. " product.P2 " trims to product.P2 and yields product.P1.
        if (key == null) return "";
        String normalized = key.trim();
        // 刷题别名转发：content.L8 → content.L6
        if ("content.L8".equals(normalized)) {
            return "content.L6";
        }
        // 套餐详情别名转发：product.P2 → product.P1
        if ("product.P2".equals(normalized)) {
            return "product.P1";
        }
        return "";
    }

    /**
     * 沿该层的有效出口（跳过 UP/LOOP/PARALLEL）查找第一个前台目标层，返回其名称；找不到返回空字符串。
     */
    public static String resolveTarget(String key) {
        // Unlike findRoute, the key reaches LayerRegistry untrimmed.
        AxisSystem source = LayerRegistry.findLayer(key);
        if (source == LayerRegistry.unknownLayer) {
            return "";
        }
        // Exits are examined in the order getExits returns them and the first qualifying
        // foreground layer wins; invalid exits and UP, LOOP or PARALLEL kinds are skipped before
        // any lookup.
        for (ExitTarget exit : source.getExits()) {
            if (!exit.isValid()
                    || exit.getKind() == ExitKind.UP
                    || exit.getKind() == ExitKind.LOOP
                    || exit.getKind() == ExitKind.PARALLEL) {
                continue;
            }
            // The '#' modifier is removed so the exit matches a layer key; an exit from content.L3
            // to "content.L3#video" strips to content.L3, equals the source and is skipped as a
            // self-reference.
            String targetKey = stripRouteSuffix(exit.getTarget());
            if (targetKey.equals(key)) {
                continue;
            }
            AxisSystem target = LayerRegistry.findLayer(targetKey);
            // An unknown or background target does not end the search; the loop moves on, and the
            // empty string is returned if no exit qualifies.
            if (target != LayerRegistry.unknownLayer && target.isForeground()) {
                return target.getName();
            }
        }
        return "";
    }

    private static String stripRouteSuffix(String key) {
        // Cuts at the first '#': "content.L4#solve" gives "content.L4", a key without '#' comes
        // back unchanged, and "#x" gives the empty string.
        int index = key.indexOf('#');
        if (index < 0) {
            return key;
        }
        return key.substring(0, index);
    }
    
    /**
     * 路由信息
     */
    public static final class RouteInfo {
        /**
         * All fields are public final and set only by the package-private constructor, so entries
         * can be built only inside this package.
         */
        public final String key;
        public final String type;
        public final String target;
        public final boolean restricted;
        
        RouteInfo(String key, String type, String target, boolean restricted) {
            this.key = key;
            this.type = type;
            this.target = target;
            this.restricted = restricted;
        }

        /**
         * A target counts as a class name only if it contains a dot; content.L5 passes, while
         * containers like "list" and the dialog "VipLockDialog" fail on type.
         */
        public boolean isNavigableActivity() {
            return "activity".equals(type)
                    && target != null
                    && target.contains(".");
        }

        /**
         * Example: content.L5 is openable; content.L8 is navigable but restricted, so it is not
         * openable; ai.A3 fails both checks as a dialog.
         */
        public boolean isOpenable() {
            return isNavigableActivity() && !restricted;
        }
        
        @Override
        public String toString() {
            return key + " → " + type + ":" + target;
        }
    }

    private static final String[] tabNames = {
            "HomeFragment", "VIPFragment", "TrackSDK", "SmallTaxonomyView", "VideoPageFragment"
    };
}
