/*
 * Drives the final-seconds warning on a countdown label. Callers pass the remaining seconds to
 * update once per second. update maps them to a level and restyles the TextView only when the
 * level changes. It plays that level's sound on every call. The current level and any running
 * blink animator are held in fields, so reset must be called to cancel the animation and restore
 * normal colour and full opacity.
 */
package app.listen;

import android.animation.ObjectAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 倒计时末段提示：剩余 30 秒内文字闪烁，并按档位播提示音。
 */
public final class CountdownTicker {
    private final TextView textView;
    private final int normalColor;
    /**
     * Starts at 0, so updates with more than 30 seconds left never restyle the label.
     */
    private int lastLevel;
    private ObjectAnimator urgentBlink;

    public CountdownTicker(TextView textView, int normalColor) {
        this.textView = textView;
        this.normalColor = normalColor;
    }

    /** 每秒调用：切闪烁档位、播对应提示音。 */
    public int update(long remainingSeconds) {
        int level = levelForRemaining(remainingSeconds);
        if (level != lastLevel) {
            lastLevel = level;
            applyLevel(level);
        }
        // The sound follows the level on every call, not only on a change; e.g. 20 seconds left
        // gives level 1, so "sfx_urgent_tick" plays each second.
        String sfxName = sfxForLevel(level);
        if (!sfxName.isEmpty()) {
            playSfx(sfxName);
        }
        return level;
    }

    /** 停止闪烁并恢复常态 */
    public void reset() {
        stopBlink();
        lastLevel = 0;
        if (textView != null) {
            textView.setAlpha(1f);
            textView.setTextColor(normalColor);
        }
    }

    /** 按剩余秒数算档位：0 正常，1 紧迫，2 很急，3 超时 */
    public static int levelForRemaining(long remainingSeconds) {
        // Thresholds are inclusive and checked from the lowest up: 10 gives 2, 30 gives 1, 31
        // gives 0, and zero or negative gives 3.
        if (remainingSeconds <= 0) {
            return 3;
        }
        if (remainingSeconds <= 10) {
            return 2;
        }
        if (remainingSeconds <= 30) {
            return 1;
        }
        return 0;
    }

    private void applyLevel(int level) {
        if (textView == null) {
            return;
        }
        // Levels 0 and 3 both show a steady label in the normal colour; only levels 1 and 2 blink.
        if (level == 0 || level == 3) {
            stopBlink();
            textView.setAlpha(1f);
            textView.setTextColor(normalColor);
            return;
        }
        textView.setTextColor(getWarningColor());
        // The previous animator is cancelled first, so going from level 1 to 2 never leaves two
        // animators driving alpha.
        stopBlink();
        // Level 2 blinks faster, at 250 ms per fade against 400 ms; REVERSE with INFINITE repeats
        // fades alpha from 1 to 0.55 and back until the animator is cancelled.
        long period = level >= 2 ? 250L : 400L;
        urgentBlink = ObjectAnimator.ofFloat(textView, "alpha", 1f, 0.55f);
        urgentBlink.setDuration(period);
        urgentBlink.setRepeatMode(ObjectAnimator.REVERSE);
        urgentBlink.setRepeatCount(ObjectAnimator.INFINITE);
        urgentBlink.setInterpolator(new LinearInterpolator());
        urgentBlink.start();
    }

    private void stopBlink() {
        if (urgentBlink != null) {
            try {
                urgentBlink.cancel();
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            urgentBlink = null;
        }
    }

    private int getWarningColor() {
        try {
            return textView.getContext().getResources().getColor(R.color.color_danger);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            // If the colour lookup throws, the label keeps the normal colour but still blinks.
            return normalColor;
        }
    }

    private static String sfxForLevel(int level) {
        switch (level) {
            case 3:
                return "sfx_timeout";
            case 2:
                return "sfx_hurry";
            case 1:
                return "sfx_urgent_tick";
            default:
                return "";
        }
    }

    private void playSfx(String sfxName) {
        if (textView == null) {
            return;
        }
        try {
            SoundEffectPlayer.getInstance(textView.getContext()).play(sfxName);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }
}
