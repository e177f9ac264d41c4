/*
 * Plays an entrance animation on a dialog's content view, choosing scale, fade or slide-up from
 * MotionManager's style and using its duration. Before animating, it clears the window's own
 * animations. A null style uses the legacy scale-and-fade path, "none" only clears window
 * animations, and a non-positive duration returns early.
 */
package cn.pribetra.app.container;

import android.app.Dialog;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;

import cn.pribetra.app.R;

public final class DialogMotion {

    private DialogMotion() {}

    /**
     * Starting scale for the scale-in effect; the view grows from 92% to full size while fading
     * in.
     */
    private static final float FROM_SCALE = 0.92f;

    /**
     * Used only when MotionManager.style() is null. It always scales and fades, and returns
     * without changing window animations when the duration is zero or negative.
     */
    private static void legacyPopIn(Dialog dialog) {
        int duration = MotionManager.durationMs();
        if (dialog == null || dialog.getWindow() == null || duration <= 0) return;

        View root = dialog.getWindow()
                .getDecorView()
                .findViewById(android.R.id.content);
        if (root == null) return;

        // Window animations are cleared so the dialog's default transition does not run alongside
        // the view animation.
        dialog.getWindow().setWindowAnimations(0);

        root.setScaleX(FROM_SCALE);
        root.setScaleY(FROM_SCALE);
        root.setAlpha(0f);

        root.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(duration)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    public static void popIn(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;

        String style = MotionManager.style();
        if (style == null) {
            legacyPopIn(dialog);
            return;
        }
        if ("none".equals(style)) {
            dialog.getWindow().setWindowAnimations(0);
            return;
        }
        int duration = MotionManager.durationMs();
        // Returning here, before window animations are cleared, leaves the dialog's default window
        // transition in place.
        if (duration <= 0) return;

        View root = dialog.getWindow()
                .getDecorView()
                .findViewById(android.R.id.content);
        if (root == null) return;

        dialog.getWindow().setWindowAnimations(0);

        ViewPropertyAnimator anim;
        if ("fade".equals(style)) {
            root.setAlpha(0f);
            anim = root.animate();
        } else if ("slide_up".equals(style)) {
            float dist = root.getResources().getDimension(R.dimen.motion_translate_md);
            root.setAlpha(0f);
            root.setTranslationY(dist);
            anim = root.animate().translationY(0f);
        } else {
            root.setScaleX(FROM_SCALE);
            root.setScaleY(FROM_SCALE);
            root.setAlpha(0f);
            anim = root.animate().scaleX(1f).scaleY(1f);
        }

        // Every branch starts at alpha 0, so all three effects share this fade to full opacity.
        anim.alpha(1f)
            .setDuration(duration)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }
}
