/*
 * Sets the window animation style of the Activity that hosts a view, based on the global layout
 * spec's transition type and duration. applyTransition walks the view's context chain to find that
 * Activity, reads the two keys, and sorts the duration into a fast, base or slow bucket. It then
 * maps the type and bucket to a style resource. The style applied to each Activity is kept in a
 * weak map, so a repeat call with the same style does nothing. Any failure while setting the style
 * is logged and swallowed.
 */
package cn.pribetra.app.theme;

import cn.pribetra.app.R;

/**
 * 皮肤驱动的窗口过渡动画。
 * <p>
 * 按皮肤 key {@code transition.type} 与 {@code transition.duration} 为 Activity 窗口设置一套过渡动画样式。
 */
public final class WindowTransitions {

    // 每个 Activity 已应用的过渡 style;用于在样式未变化时跳过重复设置。
    // WeakHashMap 不阻止 Activity 被回收。
    private static final java.util.WeakHashMap<android.app.Activity, Integer> appliedStyles = new java.util.WeakHashMap<>();

    /**
     * 从给定 view 的 context 向上找到宿主 Activity(View 不一定直接持有 Activity Context)。
     */
    private static android.app.Activity findActivity(android.content.Context context) {
        android.content.Context current = context;
        // Unwraps ContextWrapper layers one at a time; a context that is not a wrapper ends the
        // loop without a result.
        while (current instanceof android.content.ContextWrapper) {
            if (current instanceof android.app.Activity) return (android.app.Activity) current;
            android.content.Context next = ((android.content.ContextWrapper) current).getBaseContext();
            // Stops if a wrapper returns itself as its base context, which would otherwise loop
            // forever.
            if (next == current) break;
            current = next;
        }
        // Reached for a chain with no Activity, such as an application context; applyTransition
        // then leaves the window untouched.
        return null;
    }

    /**
     * 把当前皮肤的过渡方案应用到 view 所在 Activity 的窗口动画上
     * （{@link android.app.Activity#getWindow()} 的 setWindowAnimations）。
     */
    public static void applyTransition(android.view.View view) {
        if (view == null) return;
        android.app.Activity activity = findActivity(view.getContext());
        if (activity == null) return;
        cn.pribetra.app.container.layout.LayoutSpec spec = cn.pribetra.app.container.layout.LayoutStore.global();
        // Without a spec, or (next check) without a transition type, the window keeps whatever
        // animations it already has.
        if (spec == null) return;
        String type = spec.extraStr("transition.type");
        if (type == null) return;
        int dur = spec.extraInt("transition.duration");
        // The bucket comes from the duration, so two durations in the same bucket give the same
        // style and the second call is skipped.
        int style = resolveStyle(type, dur);
        try {
            Integer prev = appliedStyles.get(activity);
            // prev is unboxed here, so this is a numeric comparison of the style ids.
            if (prev != null && prev == style) return; // 样式未变，跳过重复设置
            activity.getWindow().setWindowAnimations(style);
            // The style is recorded only after setWindowAnimations returns, so a failed attempt is
            // retried on the next call.
            appliedStyles.put(activity, style);
        } catch (Throwable ignored) {
            cn.pribetra.app.uilts.LogUtils.logIgnored(ignored);
        }
    }

    /** 时长(毫秒)映射到档位；-1 视为未设置，按 base 处理。 */
    private static String durationBucket(int ms) {
        // Worked cases: 150 and 170 give fast, 171 and 280 give base, 300 gives slow; 0 and
        // negatives other than -1 also fall in fast.
        if (ms == -1) return "base";
        if (ms <= 170) return "fast";
        if (ms <= 280) return "base";
        return "slow";
    }

    private static int pickByBucket(int fast, int base, int slow, String bucket) {
        if ("fast".equals(bucket)) return fast;
        if ("slow".equals(bucket)) return slow;
        // Any bucket other than fast or slow, including an unexpected string, selects the base
        // variant.
        return base;
    }

    /** 把皮肤的 {@code transition.type} + 时长档位解析到一个 WindowAnimations 样式；未知类型用 Fade_Base。 */
    private static int resolveStyle(String type, int dur) {
        String b = durationBucket(dur);
        // type is non-null here because applyTransition returns first on null; a switch on a null
        // String would throw.
        switch (type) {
            case "slide_left": return pickByBucket(R.style.SkinTrans_Slide_left_Fast, R.style.SkinTrans_Slide_left_Base, R.style.SkinTrans_Slide_left_Slow, b);
            case "slide_up": return pickByBucket(R.style.SkinTrans_Slide_up_Fast, R.style.SkinTrans_Slide_up_Base, R.style.SkinTrans_Slide_up_Slow, b);
            case "scale": return pickByBucket(R.style.SkinTrans_Scale_Fast, R.style.SkinTrans_Scale_Base, R.style.SkinTrans_Scale_Slow, b);
            // none has a single style and ignores the duration bucket.
            case "none": return R.style.SkinTrans_None;
            case "fade": return pickByBucket(R.style.SkinTrans_Fade_Fast, R.style.SkinTrans_Fade_Base, R.style.SkinTrans_Fade_Slow, b);
            // An unrecognised type such as slide_right gets fade at base speed, whatever the
            // duration.
            default: return R.style.SkinTrans_Fade_Base;
        }
    }
}
