/*
 * Lets the user adjust practice preferences and writes each value straight to AppPreferences the
 * moment a control changes, with no save step. The constructor inflates the layout and seeds each
 * control from the same static getters that other code can call without opening the dialog. Those
 * getters clamp or default stored values into the ranges the controls expect. Year and difficulty
 * are stored as label indexes that cycle on each tap. The wrong-first and undone-first switches
 * fall back to copy configuration until the user first toggles them, after which a touched flag
 * pins the stored choice. Clearing records is delegated to the caller's callback.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 练习设置弹窗：自动下一题、每组题量、排序/消题开关、年份/难度筛选与清除记录。
 */
public class PracticeSettingDialog extends Dialog {

    /**
     * Each array's length defines both the valid stored index range and the tap cycle length, so
     * adding a label widens both.
     */
    private static final int[] YEAR_LABELS = {
            R.string.copy_qb_year_0,
            R.string.copy_qb_year_1,
            R.string.copy_qb_year_2,
            R.string.copy_qb_year_3,
    };
    private static final int[] DIFFICULTY_LABELS = {
            R.string.copy_qb_diff_0,
            R.string.copy_qb_diff_1,
            R.string.copy_qb_diff_2,
            R.string.copy_qb_diff_3,
            R.string.copy_qb_diff_4,
            R.string.copy_qb_diff_5,
    };

    public PracticeSettingDialog(Context context, final OnClearCurrentRecord onClearCurrentRecord) {
        super(context, R.style.choose_dialog_style);
        // Content is set in the constructor, so the views exist as soon as the dialog object is
        // built.
        setContentView(R.layout.dialog_practice_setting);

        Switch swAutoNext = findViewById(R.id.sw_ps_auto_next);
        swAutoNext.setChecked(isAutoNext(context));
        swAutoNext.setOnCheckedChangeListener(PracticeSettingDialog::onAutoNextChanged);

        // 每组题量：输入即时生效，仅 5~200 写入
        EditText etGroup = findViewById(R.id.et_ps_group_size);
        etGroup.setText(String.valueOf(getGroupSize()));
        etGroup.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Runs on every edit, so intermediate values are filtered. Typing "150" passes
                // through 1 and 15, which are below 5 and skipped, and only 150 is stored.
                // Clearing the field parses to -1 and leaves the previous value saved.
                int v = parseGroupSize(s == null ? null : s.toString());
                if (v >= 5 && v <= 200) AppPreferences.getInstance().putInt("exam_group_size", v);
            }
        });

        findViewById(R.id.tv_ps_close).setOnClickListener(this::onCloseClicked);

        // 三个开关
        Switch swWrongFirst = findViewById(R.id.sw_ps_wrong_first);
        if (swWrongFirst != null) {
            swWrongFirst.setChecked(isWrongFirst(context));
            // Goes through setWrongFirst, which also records the touched flag, so one toggle stops
            // the config default from applying.
            swWrongFirst.setOnCheckedChangeListener((b, c) -> onWrongFirstChanged(context, b, c));
        }
        Switch swUndoneFirst = findViewById(R.id.sw_ps_undone_first);
        if (swUndoneFirst != null) {
            swUndoneFirst.setChecked(isUndoneFirst(context));
            swUndoneFirst.setOnCheckedChangeListener((b, c) -> onUndoneFirstChanged(context, b, c));
        }
        Switch swAutoRemove = findViewById(R.id.sw_ps_auto_remove);
        if (swAutoRemove != null) {
            swAutoRemove.setChecked(isAutoRemove());
            swAutoRemove.setOnCheckedChangeListener(PracticeSettingDialog::onAutoRemoveChanged);
        }
        try {
            // Label overrides are looked up through RenderConfigProvider under the dialog's name.
            // Any failure is logged, and the dialog still shows its layout text.
            cn.pribetra.app.container.RenderConfigProvider.bindCopyIfSet(
                    (android.widget.TextView) findViewById(R.id.tv_ps_wrong_first),
                    context, "PracticeSettingDialog", "wrong_first_label");
            cn.pribetra.app.container.RenderConfigProvider.bindCopyIfSet(
                    (android.widget.TextView) findViewById(R.id.tv_ps_undone_first),
                    context, "PracticeSettingDialog", "undone_first_label");
            cn.pribetra.app.container.RenderConfigProvider.bindCopyIfSet(
                    (android.widget.TextView) findViewById(R.id.tv_ps_auto_remove),
                    context, "PracticeSettingDialog", "auto_remove_label");
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }

        TextView yearChoose = findViewById(R.id.tv_ps_year_value);
        TextView difficultyChoose = findViewById(R.id.tv_ps_difficulty_value);
        try {
            // Unlike the switch labels, these pass a string resource as the default text.
            cn.pribetra.app.container.RenderConfigProvider.bindCopy(
                    (android.widget.TextView) findViewById(R.id.copy_ps_year),
                    context, "PracticeSettingDialog", "year_label",
                    context.getString(R.string.copy_qb_year));
            cn.pribetra.app.container.RenderConfigProvider.bindCopy(
                    (android.widget.TextView) findViewById(R.id.copy_ps_difficulty),
                    context, "PracticeSettingDialog", "difficulty_label",
                    context.getString(R.string.copy_qb_difficulty));
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }

        if (yearChoose != null) {
            refreshYear(yearChoose);
            yearChoose.setOnClickListener(v -> {
                // Example: stored index 3 with four year labels gives (3 + 1) % 4 = 0, which wraps
                // to the first label. Difficulty wraps from 5 to 0 the same way.
                int next = (getYearRange() + 1) % YEAR_LABELS.length;
                setYearRange(next);
                refreshYear(yearChoose);
            });
        }
        if (difficultyChoose != null) {
            refreshDifficulty(difficultyChoose);
            difficultyChoose.setOnClickListener(v -> {
                int next = (getDifficultyRange() + 1) % DIFFICULTY_LABELS.length;
                setDifficultyRange(next);
                refreshDifficulty(difficultyChoose);
            });
        }

        TextView clearCurrentRecord = findViewById(R.id.tv_ps_clear_record);
        clearCurrentRecord.setOnClickListener(v -> {
            // A null callback counts as nothing cleared, so the toast then shows the none message.
            boolean cleared = onClearCurrentRecord != null && onClearCurrentRecord.onClear();
            Toast.makeText(getContext(), getContext().getString(cleared ? R.string.copy_ps_cleared : R.string.copy_ps_none), Toast.LENGTH_SHORT).show();
        });
    }

    private void refreshDifficulty(TextView difficultyChoose) {
        // Indexing stays in bounds because getDifficultyRange clamps the stored value to the array
        // size.
        difficultyChoose.setText(getContext().getString(DIFFICULTY_LABELS[getDifficultyRange()]));
    }

    private void refreshYear(TextView yearChoose) {
        yearChoose.setText(getContext().getString(YEAR_LABELS[getYearRange()]));
    }

    /** 清除当前记录的回调。 */
    public interface OnClearCurrentRecord {
        /** @return 是否有记录被清除 */
        boolean onClear();
    }

    /** 自动消题开关 */
    public static void setAutoRemove(boolean v) {
        AppPreferences.getInstance().putBoolean("auto_remove_enabled", v);
    }

    /** 难度偏好，0-5（越界记为 0） */
    public static void setDifficultyRange(int value) {
        AppPreferences.getInstance().putInt("qb_diff_range", clampIndex(value, DIFFICULTY_LABELS.length));
    }

    /** 未完成优先，并记下用户已手动设置过 */
    public static void setUndoneFirst(Context context, boolean v) {
        AppPreferences.getInstance().putBoolean("practice_undone_first", v);
        // The touched flag is set even when v is false, so after any explicit choice isUndoneFirst
        // reads the stored value instead of the config default.
        AppPreferences.getInstance().putBoolean("practice_undone_first_touched", Boolean.TRUE);
    }

    /** 错题优先，并记下用户已手动设置过 */
    public static void setWrongFirst(Context context, boolean v) {
        AppPreferences.getInstance().putBoolean("practice_wrong_first", v);
        // Same touched-flag rule as setUndoneFirst, applied to the wrong-first preference.
        AppPreferences.getInstance().putBoolean("practice_wrong_first_touched", Boolean.TRUE);
    }

    /** 年份范围，0-3（越界记为 0） */
    public static void setYearRange(int value) {
        AppPreferences.getInstance().putInt("qb_year_range", clampIndex(value, YEAR_LABELS.length));
    }

    /** 年份范围，0-3 */
    public static int getYearRange() {
        int saved = AppPreferences.getInstance().getIntOrDefault("qb_year_range", 0);
        return clampIndex(saved, YEAR_LABELS.length);
    }

    /** 读 PracticeSettingDialog.<key> = 1/on/true/yes */
    private static boolean readBoolConfig(Context ctx, String key, boolean def) {
        try {
            String v = cn.pribetra.app.container.RenderConfigProvider
                    .copyOverride(ctx, "PracticeSettingDialog", key);
            if (v == null || v.trim().isEmpty()) return def;
            // Matching is trimmed and case-insensitive: " Yes " is true, while "0", "off" or any
            // other text is false rather than def. def is used only for a missing or blank value,
            // or when an exception is thrown.
            String t = v.trim().toLowerCase(java.util.Locale.ROOT);
            return "1".equals(t) || "on".equals(t) || "true".equals(t) || "yes".equals(t);
        } catch (Throwable ignored) { return def; }
    }

    /**
     * Out-of-range values fall back to 0 rather than to the nearest bound. With four labels, -1
     * and 4 both give 0, while 3 stays 3.
     */
    private static int clampIndex(int value, int labelSize) {
        return value < 0 || value >= labelSize ? 0 : value;
    }

    /** 难度偏好，0-5 */
    public static int getDifficultyRange() {
        int saved = AppPreferences.getInstance().getIntOrDefault("qb_diff_range", 0);
        return clampIndex(saved, DIFFICULTY_LABELS.length);
    }

    /** 每组题量（默认 100；小于 5 回默认，大于 200 取 200） */
    public static int getGroupSize() {
        int v = AppPreferences.getInstance().getIntOrDefault("exam_group_size", 100);
        // Example: a stored 3 returns the default 100 rather than 5, while a stored 250 returns
        // 200.
        if (v < 5) return 100;
        if (v > 200) return 200;
        return v;
    }

    /** 自动下一题开关（默认开） */
    public static boolean isAutoNext(Context context) {
        return AppPreferences.getInstance().getBoolean("exam_auto_next", true);
    }

    /** 自动消题开关（默认关） */
    public static boolean isAutoRemove() {
        return AppPreferences.getInstance().getBoolean("auto_remove_enabled", false);
    }

    /**
     * 未完成优先开关：用户设置过则用设置值，否则读配置默认（默认关）。
     */
    public static boolean isUndoneFirst(Context context) {
        if (AppPreferences.getInstance().getBoolean("practice_undone_first_touched", false)) {
            return AppPreferences.getInstance().getBoolean("practice_undone_first", false);
        }
        return readBoolConfig(context, "undone_first_default", false);
    }

    /**
     * 错题优先开关：用户设置过则用设置值，否则读配置默认（默认关）。
     */
    public static boolean isWrongFirst(Context context) {
        if (AppPreferences.getInstance().getBoolean("practice_wrong_first_touched", false)) {
            return AppPreferences.getInstance().getBoolean("practice_wrong_first", false);
        }
        return readBoolConfig(context, "wrong_first_default", false);
    }

    /**
     * Switch handlers persist each change immediately, so nothing is written when the dialog
     * closes.
     */
    private static void onAutoNextChanged(CompoundButton b, boolean checked) {
        AppPreferences.getInstance().putBoolean("exam_auto_next", checked);
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private static void onWrongFirstChanged(Context context, CompoundButton b, boolean c) {
        setWrongFirst(context, c);
    }

    private static void onUndoneFirstChanged(Context context, CompoundButton b, boolean c) {
        setUndoneFirst(context, c);
    }

    private static void onAutoRemoveChanged(CompoundButton b, boolean c) {
        PracticeSettingDialog.setAutoRemove(c);
    }

    /** 解析每组题量输入：非法返回 -1（不写入） */
    private static int parseGroupSize(String s) {
        if (s == null) return -1;
        // " 20 " parses to 20. Empty text, "abc", or a number beyond int range throws and yields
        // -1.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; }
    }
}
