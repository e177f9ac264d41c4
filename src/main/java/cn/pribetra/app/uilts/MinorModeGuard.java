/*
 * Enforces the minor-mode usage quota per activity. checkLock starts a usage timer and shows a
 * non-cancelable lock dialog if the daily minute limit is reached or night mode applies.
 * recordScreenTime closes the timer and adds the elapsed time to MinorModeManager's daily count,
 * so it needs a preceding checkLock to have anything to record. State is static and shared across
 * all activities: the timer start, a night unlock flag and the one dialog currently shown.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.pribetra.app.R;

/**
 * 本地青少年保护拦截。
 * <p>
 * 青少年开关开启后，{@link #checkLock} 判断时长/夜间配额，到达即弹锁屏阻止继续使用。
 * 白名单中的页面不拦截。
 */
public final class MinorModeGuard {

    /**
     * 免拦截白名单（按 Activity 简单类名匹配）。
     */
    private static final String[] minorModeActivities = {
            "MinorModeActivity",
            "GuidePageActivity",
            "FlashScreenActivity",
    };

    /** 计时起点（ms），用来算累计使用时长。0 = 未在计时。 */
    private static long screenStartTime = 0L;
    /** 夜间模式是否已输口令解锁。 */
    private static boolean nightUnlocked = false;
    /**
     * The single lock dialog in use; showLockDialog keeps it while its owner activity is alive,
     * and the button handlers null it.
     */
    private static AlertDialog currentDialog;

    /** 当前是否该拦截，返回拦截原因 "time"/"night"；null=不拦。 */
    private static String getBlockReason(Context context) {
        // The time limit is checked first, so when both apply the reason is "time" and no passcode
        // is offered.
        if (MinorModeManager.getUsedMinutes(context) >= MinorModeManager.getLimitMinutes(context)) {
            return "time";
        }
        if (MinorModeManager.isNightModeOn(context)
                && MinorModeManager.isNightTime()
                && !nightUnlocked) {
            return "night";
        }
        return null;
    }

    /** 类名在白名单里 → 放行。 */
    private static boolean isExemptActivity(Activity activity) {
        // Matching uses simple names only, so any class with one of these names in any package is
        // exempt.
        String name = activity.getClass().getSimpleName();
        for (String s : minorModeActivities) {
            if (s.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** 累计使用时长：从计时起点算到现在，累加写入配额。仅青少年模式开着才累加。 */
    public static void recordScreenTime(Context context) {
        try {
            // Without a preceding checkLock there is no start time and nothing is recorded.
            // Zeroing the start right after reading it means a second call adds nothing.
            if (screenStartTime <= 0) {
                return;
            }
            long duration = System.currentTimeMillis() - screenStartTime;
            screenStartTime = 0;
            // The elapsed time is discarded if minor mode was turned off meanwhile; addUsedTime
            // also drops anything under a minute.
            if (context != null && MinorModeManager.isMinorModeOn(context)) {
                MinorModeManager.addUsedTime(context, duration);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 开启青少年模式且不在白名单才拦截。 */
    public static void checkLock(Activity activity) {
        try {
            if (activity == null) {
                return;
            }
            if (!MinorModeManager.isMinorModeOn(activity)) {
                return;
            }
            if (isExemptActivity(activity)) {
                return;
            }
            // The timer starts only for non-exempt activities under minor mode, and each call
            // restarts it, overwriting any start not yet recorded.
            screenStartTime = System.currentTimeMillis();
            String reason = getBlockReason(activity);
            if (reason == null) {
                return;
            }
            View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
            if (decor != null) {
                // Posting to the decor view defers the dialog to the view's message queue. The
                // isFinishing check skips activities closed in between.
                decor.post(() -> {
                    if (!activity.isFinishing()) {
                        showLockDialog(activity, reason);
                    }
                });
            } else {
                showLockDialog(activity, reason);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    private static void showLockDialog(Activity activity, String reason) {
        // A dialog already showing for a live owner blocks a second one. If its owner is finishing
        // or destroyed, the reference is dropped and a new dialog is built for this activity.
        if (currentDialog != null && currentDialog.isShowing()) {
            Activity owner = currentDialog.getOwnerActivity();
            if (owner != null && !owner.isFinishing() && !owner.isDestroyed()) {
                return;
            }
            currentDialog = null;
        }
        if ("time".equals(reason)) {
            // Time-limit lock: the message shows used and limit minutes, and the only button
            // finishes the activity.
            currentDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.copy_minor_block_title)
                    .setMessage(activity.getString(R.string.copy_minor_block_msg,
                            MinorModeManager.getUsedMinutes(activity),
                            MinorModeManager.getLimitMinutes(activity)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.copy_minor_block_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentDialog = null;
                            try {
                                activity.finish();
                            } catch (Exception e) {
                                LogUtils.logIgnored(e);
                            }
                        }
                    })
                    .show();
            currentDialog.setOwnerActivity(activity);
        } else {
            // 夜间：已设口令时可输口令解锁；未设口令只能退出。
            final EditText passcodeInput = new EditText(activity);
            passcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            passcodeInput.setHint(R.string.copy_minor_pass_hint);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Converts 16dp of padding to pixels; at a density of 2 that gives 32 px on the sides
            // and 16 px on top.
            int pad = (int) (activity.getResources().getDisplayMetrics().density * 16);
            layout.setPadding(pad, pad / 2, pad, 0);
            layout.addView(passcodeInput);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.copy_minor_night_title)
                    .setMessage(R.string.copy_minor_night_msg)
                    .setView(layout)
                    .setCancelable(false)
                    .setNegativeButton(R.string.copy_minor_block_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentDialog = null;
                            try {
                                activity.finish();
                            } catch (Exception e) {
                                LogUtils.logIgnored(e);
                            }
                        }
                    });
            // The unlock button appears only when a 4-digit passcode is set; otherwise the user
            // can only leave.
            if (MinorModeManager.hasPasscode(activity)) {
                builder.setPositiveButton(R.string.copy_minor_pass_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = passcodeInput.getText() == null ? "" : passcodeInput.getText().toString().trim();
                        currentDialog = null;
                        // A match sets the static flag, so later night checks in this process
                        // pass. A mismatch shows a toast and finishes the activity.
                        if (input.equals(MinorModeManager.getPasscode(activity))) {
                            nightUnlocked = true;
                        } else {
                            Toast.makeText(activity, R.string.copy_minor_pass_wrong, Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                    }
                });
            }
            currentDialog = builder.show();
            currentDialog.setOwnerActivity(activity);
        }
    }
}
