/*
 * Stores the app's appearance, which is day, night or eye care, in app preferences, and applies it
 * to a Configuration and to an Activity's window. A choice made through setTheme also raises a
 * user-set flag, after which applyRemoteTheme leaves the stored theme alone. Remote values can
 * only pick day or night; they are saved separately so that clearUserSet can restore them. applyTo
 * turns only night into the dark UI mode, and applyEyeCare adds or removes a tagged tint view, so
 * eye care appears as the day look under a tinted layer. Getters fall back to day when a read
 * fails.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import java.util.Locale;

/**
 * 全局外观（白天 / 黑夜 / 护眼）管理器。
 * <ul>
 *   <li>状态记忆：写入 SharedPreferences。</li>
 *   <li>远程配置：{@link #applyRemoteTheme} 据后端配置设值，仅在用户未主动设置时生效。</li>
 *   <li>用户随时可改：写入 SP 并标记 userSet=true；之后不再被远程配置覆盖。</li>
 *   <li>护眼实现：在 DecorView 顶层加一个使用 {@code color_eyecare_tint} 颜色资源的全屏覆盖层。</li>
 * </ul>
 */
public final class ThemeManager {
    /**
     * The only values setTheme ever stores; any other input is saved as DAY.
     */
    public static final String DAY = "day";
    public static final String NIGHT = "night";
    public static final String EYE = "eye";

    /**
     * Preference keys: the current theme, the flag for a user choice, and the last remote value
     * that was applied.
     */
    private static final String KEY = "ui_theme";
    private static final String SP_KEY_USER_SET = "ui_theme_user_set";
    private static final String SP_KEY_REMOTE_THEME = "ui_theme_remote_value";
    /**
     * The overlay is looked up by this tag later, so repeated applyEyeCare calls find the existing
     * view instead of stacking new ones.
     */
    private static final String EYE_TAG = "yhzj_eye_care_overlay";

    private ThemeManager() {}

    /** 当前主题写入 SP；userSet=true 表示用户已主动改过。 */
    public static void setTheme(Context context, String theme) {
        try {
            // Null or unknown themes are saved as day. The user-set flag is raised even then, so
            // any call here blocks later remote overrides. The context is not used.
            String safe;
            if (NIGHT.equals(theme)) {
                safe = NIGHT;
            } else if (EYE.equals(theme)) {
                safe = EYE;
            } else {
                safe = DAY;
            }
            AppPreferences.getInstance().putString(KEY, safe);
            AppPreferences.getInstance().putBoolean(SP_KEY_USER_SET, true);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    public static String getTheme(Context context) {
        try {
            String v = AppPreferences.getInstance().getStringOrDefault(KEY, DAY);
            if (v == null || v.trim().isEmpty()) return DAY;
            // The stored text is trimmed but not validated; a value other than the three constants
            // makes both isNight and isEye false, which the apply methods treat as day.
            return v.trim();
        } catch (Exception e) {
            return DAY;
        }
    }

    public static boolean isNight(Context context) {
        return NIGHT.equals(getTheme(context));
    }

    public static boolean isEye(Context context) {
        return EYE.equals(getTheme(context));
    }

    /**
     * 远程应用：
     * 用户从未主动设过（userSet=false）才覆盖。
     * <p>规则：
     * <ul>
     *   <li>remoteValue = "night" → 切夜间；</li>
     *   <li>remoteValue = "day" → 切白天；</li>
     *   <li>其他 → 不改动。</li>
     * </ul>
     * @return true 表示本次应用了远端覆盖（调用方可决定是否触发 recreate）。
     */
    public static boolean applyRemoteTheme(Context context, String remoteTheme) {
        if (context == null || remoteTheme == null) return false;
        try {
            boolean userSet = AppPreferences.getInstance().getBoolean(SP_KEY_USER_SET, false);
            // Once the user has chosen a theme, remote values are never applied, even when they
            // differ from the stored one.
            if (userSet) return false;
            // Case and surrounding spaces are ignored, so " NIGHT " counts as night. A value of
            // "eye", or anything else, returns false and writes nothing.
            String normalized = remoteTheme.trim().toLowerCase(java.util.Locale.ROOT);
            String safe;
            if (NIGHT.equals(normalized)) {
                safe = NIGHT;
            } else if (DAY.equals(normalized)) {
                safe = DAY;
            } else {
                return false;
            }
            AppPreferences.getInstance().putString(KEY, safe);
            // The remote value is kept under its own key so that clearUserSet can bring it back
            // later.
            AppPreferences.getInstance().putString(SP_KEY_REMOTE_THEME, safe);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /** 是否已经被用户主动改过外观。 */
    public static boolean isUserSet() {
        try {
            return AppPreferences.getInstance().getBoolean(SP_KEY_USER_SET, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** 清空 userSet 标记，让远程配置可以重新覆盖；若有远程值则恢复为远程主题。 */
    public static void clearUserSet() {
        try {
            AppPreferences.getInstance().putBoolean(SP_KEY_USER_SET, false);
            // The null default marks that no remote value was ever applied; in that case the
            // current theme stays as it is, for example an eye-care choice made by the user.
            String remote = AppPreferences.getInstance().getStringOrDefault(SP_KEY_REMOTE_THEME, null);
            if (remote != null) {
                // Any stored remote value other than night is restored as day.
                AppPreferences.getInstance().putString(KEY, NIGHT.equals(remote) ? NIGHT : DAY);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * 把 ThemeManager 当前主题的 UI_MODE_NIGHT_MASK 写入到给定 Configuration。
     * 护眼当成白天处理（不切深色），叠覆盖层即可。
     */
    public static void applyTo(Configuration configuration, Context context) {
        if (configuration == null) return;
        // Only night counts as dark; eye care keeps UI_MODE_NIGHT_NO.
        int target = isNight(context)
                ? Configuration.UI_MODE_NIGHT_YES
                : Configuration.UI_MODE_NIGHT_NO;
        // Clears only the night bits before setting the target, so the other uiMode bits are kept;
        // a configuration holding the YES bit ends with the NO bit when the theme is day.
        configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | target;
    }

    /**
     * 在 DecorView 顶层加（或移除）护眼覆盖层。
     * - 护眼：addView 一个全屏覆盖层；不可点击、不可获取焦点。
     * - 非护眼：移除 Tag 是 {@link #EYE_TAG} 的覆盖层。
     */
    public static void applyEyeCare(Activity activity) {
        // Finishing activities are skipped, so no view is added to a window that is being torn
        // down.
        if (activity == null || activity.isFinishing()) return;
        try {
            Window window = activity.getWindow();
            if (window == null) return;
            View decor = window.getDecorView();
            if (!(decor instanceof ViewGroup)) return;
            ViewGroup decorGroup = (ViewGroup) decor;
            // The tag lookup makes repeat calls harmless: eye care with an overlay already
            // present, or any other theme with no overlay, changes nothing.
            View existing = decorGroup.findViewWithTag(EYE_TAG);
            boolean wantEye = isEye(activity);
            if (wantEye && existing == null) {
                View overlay = new View(activity);
                overlay.setTag(EYE_TAG);
                // Not clickable or focusable, so the overlay does not consume taps or focus meant
                // for the content under it.
                overlay.setClickable(false);
                overlay.setFocusable(false);
                overlay.setBackgroundColor(
                        activity.getResources().getColor(R.color.color_eyecare_tint));
                // Added as the last child of the decor view at full size, so it is drawn over all
                // the existing content.
                decorGroup.addView(overlay, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            } else if (!wantEye && existing != null) {
                decorGroup.removeView(existing);
            }
        } catch (Exception ignore) {
            // 覆盖层构造失败不要让主流程挂掉
            LogUtils.logIgnored(ignore);
        }
    }
}
