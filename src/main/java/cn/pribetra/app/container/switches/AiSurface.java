package cn.pribetra.app.container.switches;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.uilts.LogUtils;

/**
 * AI 能力层总开关，安卓侧。
 *
 * <p>约定：
 * - master key = "ai.surface"（本类常量 {@link #MASTER}）
 * - 各 AI 能力独立子开关（下方常量）
 * - 判定走 {@link FeatureSwitch#isOn}。
 *
 * <p>闭环（ai.surface 关 → 整层不可进）：
 * <ul>
 *   <li>按 key 的直进闸：{@link #allowKey}；
 *   <li>启动拦截：{@link #blockIfSelfOff} / {@link #blockIfOff}——按能力点查，
 *       {@link #decide} 里含 ai.surface 总闸（{@code on=master&&cap&&label}）。
 * </ul>
 * label 门：{@link #decide} 对生成类能力有 label gate——端拿不到
 * {@code ai_label/ai_generated_tag}（未设置）⇒ off、禁生成。
 */
public final class AiSurface {

    private AiSurface() {
    }

    // ===================== 总开关 =====================
    /** 总开关 key */
    public static final String MASTER = "ai.surface";

    // ===================== 各能力独立子开关 =====================
    public static final String CAP_CARDS = "ai.cards";
    public static final String CAP_DOC_ANALYZE = "ai.doc_analyze";
    public static final String CAP_DOC2EXAM = "ai.doc2exam";
    public static final String CAP_SEARCH_PHOTO = "ai.search_photo";
    public static final String CAP_ERASE_MARKS = "ai.erase_marks";
    public static final String CAP_RESTORE_PAPER = "ai.restore_paper";
    public static final String CAP_EXPLAIN = "ai.explain";
    public static final String CAP_SCENE3D = "ai.scene3d";
    public static final String CAP_TTS = "ai.tts";

    // ===================== label 门（ai_label / ai_generated_tag） =====================
    /** 文案 copy page。 */
    public static final String PAGE_AI_LABEL = "ai_label";
    /** label 门查的 string key：端拿不到此值 ⇒ label 未设置 ⇒ AI 生成被禁。 */
    public static final String SLOT_GENERATED_TAG = "ai_generated_tag";

    /** 生成类能力点集合——label 门对它们强制「未设置=关」（非生成类不受 label 闸管） */
    private static final String[] GENERATED = {
            CAP_DOC_ANALYZE, CAP_DOC2EXAM, CAP_CARDS,
            CAP_RESTORE_PAPER, CAP_TTS, CAP_SCENE3D
    };

    // ===================== 判定 =====================

    /**
     * 单独能力点是否放行。
     *
     * @param context Context；拿不到则判"否"
     * @param capability 能力点 key（{@code ai.cards} 等）
     * @return true=放行；false=该拦
     */
    public static boolean isOn(Context context, String capability) {
        // Fails closed: a null Context, a blank capability, missing config or any exception all
        // deny. blockIfOff and allowKey instead let blank input through.
        if (context == null || capability == null || capability.trim().isEmpty()) {
            return false;
        }
        try {
            String json = RenderConfigProvider.rawConfigJson(context);
            if (json == null || json.isEmpty()) {
                return false;
            }
            // Only config, capability, device seed and label state are supplied; actors, refs,
            // users and tags go as null. Config is read again on every call.
            return decide(json, capability, null, null, null, null,
                    ScopeSources.deviceSeed(context), labelReady(context)).on;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return false;
        }
    }

    /** 任一能力点放行即放行（如"我的数字资产"父入口用） */
    public static boolean isAnyOn(Context context, String... capabilities) {
        // A null or empty list denies. Each entry re-reads config through isOn.
        if (capabilities == null) return false;
        for (String c : capabilities) {
            if (isOn(context, c)) return true;
        }
        return false;
    }

    /** 单独能力点是否拦。 */
    public static boolean isOff(Context context, String capability) {
        return !isOn(context, capability);
    }

    /**
     * 查给定能力点开关；关则 Toast + finish。
     *
     * <p>能力点为空直接放行。
     *
     * @return true=已拦（调用方应 {@code return}）；false=放行（继续原逻辑）
     */
    public static boolean blockIfOff(Activity activity, String capability, int reasonRes) {
        // A null activity or blank capability is let through, unlike isOn, which denies them.
        if (activity == null || capability == null || capability.trim().isEmpty()) return false;
        if (isOn(activity, capability)) return false;
        // 关了：Toast + 关页
        if (reasonRes != 0) {
            try {
                Toast.makeText(activity, reasonRes, Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
        }
        // The activity is finished before returning true. The caller must return at once, so the
        // rest of its startup does not run on a finishing page.
        activity.finish();
        return true;
    }

    /**
     * <b>自检式</b>启动拦截——按 Activity 类名自己找自己的能力点并拦。
     *
     * <ol>
     *   <li>取类名简单名（如 {@code CardsActivity}）；
     *   <li>走容器映射（{@link AiRoute#capabilitiesOfContainer}）得能力点（可多点，任一开就放行）；
     *   <li>不是容器 → 回退到自身映射的能力点；
     *   <li>都映射不到 → 非 AI 类，放行。
     * </ol>
     *
     * @return true=已拦（调用方应 return）；false=放行
     */
    public static boolean blockIfSelfOff(Activity activity, int reasonRes) {
        if (activity == null) return false;
        if (isSelfAllowed(activity)) return false;
        if (reasonRes != 0) {
            try {
                Toast.makeText(activity, reasonRes, Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
        }
        activity.finish();
        return true;
    }

    /**
     * 此 activity 是否放行：容器映射任一能力开，或自身能力点开，或不归 AI 管。
     */
    public static boolean isSelfAllowed(Activity activity) {
        if (activity == null) return true;
        // Inner and anonymous classes reduce to the outer simple name and share its capability.
        String name = AiRoute.simpleName(activity.getClass().getName());
        // 1) 自身即 AI 容器 → "任一能力开即放行"
        String[] caps = AiRoute.capabilitiesOfContainer(name);
        // The container mapping is checked first, so a name registered both as a container and in
        // TABLE is judged as a container.
        if (caps != null) return isAnyOn(activity, caps);
        // 2) 非容器 → 走能力点；无记录（不归 AI 管）放行
        String cap = AiRoute.capabilityOf(name);
        return cap == null || isOn(activity, cap);
    }

    // ===================== 按 key 的直进闸 =====================

    /**
     * 容器 key 是否放行——供"按 key 直接跳"的闸用。
     *
     * <p>与 {@link #isSelfAllowed}（按 Activity 类名取能力点）互补：
     * <ol>
     *   <li>容器映射（{@link AiRoute#capabilitiesOfContainer}）→ "任一能力开即放行"（{@code isAnyOn}）；</li>
     *   <li>否则能力点映射 → {@code isOn(能力)}（label 门在 {@link #isOn} 内）</li>
     * </ol>
     *
     * <p>fail-open：都映射不到 = 非 AI 类 → 放行。
     *
     * @param containerKey 跳转用的 key（如 {@code "cards"} / {@code "my_assets"}）
     * @return true=放行；false=拦
     */
    public static boolean allowKey(Context context, String containerKey) {
        // Fail-open, unlike isOn, which denies a blank capability.
        if (containerKey == null || containerKey.trim().isEmpty()) return true; // 无 key 不拦（fail-open）
        String[] caps = AiRoute.capabilitiesOfContainer(containerKey);
        if (caps != null) {
            return isAnyOn(context, caps); // 容器：任一能力开即放行
        }
        String cap = AiRoute.capabilityOf(containerKey);
        if (cap != null) {
            return isOn(context, cap); // 能力点：isOn 内置总开+子开+label 全闸
        }
        return true; // 非 AI key 放行
    }

    // ===================== label 门 =====================

    /** 端是否拿得到 ai_label 的 ai_generated_tag（未设置=关）。 */
    public static boolean labelReady(Context context) {
        if (context == null) return false;
        try {
            String v = RenderConfigProvider.copyOverride(context, PAGE_AI_LABEL, SLOT_GENERATED_TAG);
            // A whitespace-only value counts as unset and denies generated capabilities.
            return v != null && !v.trim().isEmpty();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return false;
        }
    }

    // ===================== 纯函数判定（可测；供 isOn 调） =====================

    /**
     * 纯函数判定——给定 rawConfigJson + 能力 key，判是否放行。
     *
     * <p>闸序：
     * <ol>
     *   <li>总：{@code ai.surface} —— 关了一律 deny</li>
     *   <li>子：capability 独立子开关</li>
     *   <li>label 门：生成类能力 + !labelReady → deny</li>
     * </ol>
     *
     * @param configJson rawConfigJson
     * @param capability 能力点 key；null/空 → "not_ai"
     * @param tags 标签列表
     * @param deviceSeed 终端稳定种子
     * @param labelReady label generated 标识是否就绪
     */
    public static Verdict decide(
            String configJson, String capability, String actorsJson,
            String refs, String users, String[] tags, String deviceSeed, boolean labelReady) {
        // A blank capability yields on=false here, even though allowKey lets non-AI keys through.
        if (capability == null || capability.trim().isEmpty()) {
            return new Verdict(false, false, false, labelReady, false, "not_ai");
        }
        capability = capability.trim();
        // The capability is evaluated even when master is off, so the verdict reports every gate.
        boolean master = FeatureSwitch.isOn(configJson, MASTER, actorsJson, refs, users, tags, deviceSeed, false);
        boolean sub = FeatureSwitch.isOn(configJson, capability, actorsJson, refs, users, tags, deviceSeed, false);
        boolean generated = isGeneratedCapability(capability);
        // Capabilities outside GENERATED pass the label gate whatever labelReady is.
        boolean labelOk = !generated || labelReady;

        boolean on = master && sub && labelOk;
        // reason names the first failing gate in the order master, cap, label. Example: master and
        // cap on, a generated capability and no label give "label_absent".
        String reason = !master ? "master_off"
                : !sub ? "cap_off"
                : !labelOk ? "label_absent"
                : "on";
        return new Verdict(on, master, sub, labelReady, generated, reason);
    }

    /**
     * Exact, case-sensitive match after trim. CAP_SEARCH_PHOTO, CAP_ERASE_MARKS and CAP_EXPLAIN
     * are not listed, so the label gate never blocks them.
     */
    public static boolean isGeneratedCapability(String capability) {
        if (capability == null) return false;
        String v = capability.trim();
        for (String g : GENERATED) {
            if (g.equals(v)) return true;
        }
        return false;
    }

    /** decide 的结构化结果（含拒绝原因，供诊断） */
    public static final class Verdict {
        public final boolean on;
        public final boolean masterOn;
        public final boolean capOn;
        public final boolean labelReady;
        public final boolean generated;
        public final String reason;

        Verdict(boolean on, boolean masterOn, boolean capOn,
                boolean labelReady, boolean generated, String reason) {
            this.on = on;
            this.masterOn = masterOn;
            this.capOn = capOn;
            this.labelReady = labelReady;
            this.generated = generated;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "Verdict{on=" + on + ", master=" + masterOn + ", cap=" + capOn
                    + ", label=" + labelReady + ", generated=" + generated + ", reason=" + reason + "}";
        }
    }
}
