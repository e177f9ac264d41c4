/*
 * Adds touch feedback to views from spec extras. applyPressFeedback installs a touch listener
 * that, on a press, dims the view or animates its scale and can fire haptics, then restores the
 * view on release or cancel. A PressState kept under the R.id.skin_tag_press tag records the
 * applied settings, so re-applying the same values is a no-op and changed values replace the
 * listener. applyRippleFeedback is independent: when the press extra is "ripple" it puts a
 * translucent brand-colored RippleDrawable on the view's foreground.
 */
package cn.pribetra.app.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.container.layout.LayoutSpec;
import cn.pribetra.app.uilts.ErrorLogger;

public final class PressFeedback {

    // Stored as a view tag to detect unchanged settings and keep the original listener.
    private static final class PressState {
        /**
         * Passed to every replacement PressListener, so replacing settings re-wraps this listener
         * rather than stacking wrappers.
         */
        final View.OnTouchListener delegate;
        final String pressEffect;
        final float pressScale;
        final String hapticType;

        PressState(View.OnTouchListener delegate, String pressEffect, float pressScale, String hapticType) {
            this.delegate = delegate;
            this.pressEffect = pressEffect;
            this.pressScale = pressScale;
            this.hapticType = hapticType;
        }
    }

    private static boolean equalsNullable(String x, String y) {
        return x == null ? y == null : x.equals(y);
    }

    private static final class PressListener implements View.OnTouchListener {
        private final View.OnTouchListener delegate;
        private final String pressEffect;
        private final float pressScale;
        private final String hapticType;

        PressListener(View.OnTouchListener delegate, String pressEffect, float pressScale, String hapticType) {
            this.delegate = delegate;
            this.pressEffect = pressEffect;
            this.pressScale = pressScale;
            this.hapticType = hapticType;
        }

        /**
         * Duration comes from the motion_duration_fast resource, and each animation starts from
         * the view's current scale, so press and release can interrupt each other smoothly.
         */
        private static void animateScale(View v, float scale) {
            int dur = v.getResources().getInteger(R.integer.motion_duration_fast);
            v.animate().scaleX(scale).scaleY(scale).setDuration(dur).start();
        }

        /**
         * Alpha is set at once to 0.72, while scale is animated; haptic "light" maps to
         * VIRTUAL_KEY and "medium" to LONG_PRESS, other values give none, and haptics fire on
         * press only.
         */
        private void onPress(View v) {
            if ("alpha".equals(pressEffect)) {
                v.setAlpha(0.72f);
            } else if ("scale".equals(pressEffect)) {
                animateScale(v, pressScale);
            }
            if ("light".equals(hapticType)) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            } else if ("medium".equals(hapticType)) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }

        private void onRelease(View v) {
            if ("alpha".equals(pressEffect)) {
                v.setAlpha(1f);
            } else if ("scale".equals(pressEffect)) {
                animateScale(v, 1f);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The delegate runs first and its return value is passed through, so the feedback
            // itself never consumes events; a throwing delegate is logged and treated as not
            // consuming.
            boolean consumed = false;
            if (delegate != null) {
                try {
                    consumed = delegate.onTouch(v, event);
                } catch (Throwable e) {
                    ErrorLogger.logIgnored(e);
                }
            }
            try {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    onPress(v);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    onRelease(v);
                }
            } catch (Throwable e) {
                ErrorLogger.logIgnored(e);
            }
            return consumed;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public static boolean applyPressFeedback(View v, LayoutSpec spec) {
        if (v == null || spec == null) {
            return false;
        }
        String pressEffect = spec.extraStr("feedback.press");
        String hapticType = spec.extraStr("feedback.haptic");
        // Nothing to install when neither press nor haptic settings exist.
        if (pressEffect == null && hapticType == null) {
            return false;
        }
        if (!v.isClickable() && !v.isLongClickable()) {
            return false;
        }
        double rawScale = spec.extraNum("feedback.press_scale");
        // A NaN from extraNum falls back to 0.96, a 4% shrink; other values are used unchecked, so
        // 1.1 would enlarge the view.
        float pressScale = Double.isNaN(rawScale)
                ? 0.96f
                : (float) rawScale;

        View.OnTouchListener existing = null;
        Object cur = v.getTag(R.id.skin_tag_press);
        PressState prev = (cur instanceof PressState) ? (PressState) cur : null;
        if (prev != null) {
            // Exact float comparison is enough because both sides come from the same cast of the
            // spec value.
            if (prev.pressScale == pressScale
                    && equalsNullable(prev.pressEffect, pressEffect)
                    && equalsNullable(prev.hapticType, hapticType)) {
                return false;
            }
            // Keeps the earlier delegate instead of the earlier PressListener, so wrappers never
            // nest.
            existing = prev.delegate;
        }
        try {
            PressListener next = new PressListener(existing, pressEffect, pressScale, hapticType);
            v.setOnTouchListener(next);
            v.setTag(R.id.skin_tag_press, new PressState(existing, pressEffect, pressScale, hapticType));
            return true;
        } catch (Throwable e) {
            ErrorLogger.logIgnored(e);
            return false;
        }
    }

    /**
     * Falls back to a fixed gray when there is no application instance or the lookup throws.
     */
    private static int getBrandColor() {
        try {
            Context ctx = HjApplication.getInstance();
            if (ctx != null) {
                return ctx.getResources().getColor(R.color.color_brand);
            }
        } catch (Throwable e) {
            ErrorLogger.logIgnored(e);
        }
        return 0xFF888888;
    }

    @SuppressLint("NewApi")
    public static boolean applyRippleFeedback(View v, LayoutSpec spec) {
        if (v == null || spec == null) {
            return false;
        }
        String pressEffect = spec.extraStr("feedback.press");
        if (!"ripple".equals(pressEffect)) {
            return false;
        }
        try {
            // Skips views that already carry a ripple foreground, so repeated calls don't replace
            // it.
            if (v.getForeground() instanceof RippleDrawable) {
                return false;
            }
            int brand = getBrandColor();
            // Alpha 51 of 255 gives the brand color about 20% opacity.
            int rippleColor = Color.argb(51, Color.red(brand), Color.green(brand), Color.blue(brand));
            ColorStateList rippleColors = ColorStateList.valueOf(rippleColor);
            // The transparent content layer adds no visible fill under the ripple.
            RippleDrawable ripple = new RippleDrawable(rippleColors, new ColorDrawable(Color.TRANSPARENT), null);
            v.setForeground(ripple);
            return true;
        } catch (Throwable e) {
            ErrorLogger.logIgnored(e);
            return false;
        }
    }
}
