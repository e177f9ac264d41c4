/*
 * Builds and shows a membership expiry dialog as a fixed-width card whose wording depends on a
 * kind code. showExpireDialog creates the window and card and wraps both callbacks so each button
 * first closes the dialog. It then adds a title, body, notes and a two-button row for the chosen
 * kind before showing it. The end date is shortened by formatShortDate and bolded inside the body
 * by highlightKeyword, and when no date is usable a no-date wording is used instead. Nothing is
 * shared between calls: every invocation builds a new dialog.
 */
package app.membership;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;

/**
 * 会员到期提示弹窗。
 * <p>
 * 固定 300dp 宽卡片，按 kind 展示不同文案，底部为「稍后 / 续费会员」双按钮；
 * 点击按钮先关闭弹窗，再执行对应回调。
 */
public final class MemberExpireDialog {

    /** {@code kind}：0 = 要点列表版，1 = 即将到期版，其他值 = 到期后版。 */
    public static void showExpireDialog(Activity activity,
                                        int kind,
                                        String endDate,
                                        Runnable onRenew,
                                        Runnable onLater) {
        // Nothing is built or shown for a null or finishing activity.
        if (activity == null || activity.isFinishing()) return;

        Dialog dialog = createDialog(activity);
        LinearLayout root = createCardLayout(activity, dialog);

        // Both wrappers are made once and reused by whichever layout branch runs.
        final Runnable dismissThenRenew = dismissThen(dialog, onRenew);
        final Runnable dismissThenLater = dismissThen(dialog, onLater);

        final String ticketName = activity.getString(R.string.member_expire_dlg_ticket);
        // A null or blank endDate gives an empty string here, which selects the no-date wordings
        // below.
        final String safeDate = formatShortDate(endDate);

        // Java matches case labels by value, not by position, so case 0 is still reached even
        // though it follows default. Default covers every kind other than 0 and 1, including
        // negatives.
        switch (kind) {
            case 1:
                // 即将到期：标题 + 到期日正文 + 提示 + 「稍后 / 续费会员」
                root.addView(buildTitleText(activity,
                        activity.getString(R.string.member_expire_dlg_1_title)));
                // The formatted text is searched for safeDate, and only that part is bolded; if
                // the resource does not contain the date verbatim, the text stays plain.
                CharSequence body1 = safeDate.isEmpty()
                        ? activity.getString(R.string.member_expire_dlg_1_body_nodate_fmt, ticketName)
                        : highlightKeyword(
                                activity.getString(R.string.member_expire_dlg_1_body_fmt,
                                        ticketName, safeDate),
                                safeDate);
                root.addView(buildBodyText(activity, body1));
                root.addView(buildNoteText(activity,
                        activity.getString(R.string.member_expire_dlg_1_lock_note)));
                root.addView(buildActionRow(activity,
                        activity.getString(R.string.member_expire_dlg_later_soon),
                        dismissThenLater,
                        activity.getString(R.string.member_expire_dlg_renew),
                        dismissThenRenew));
                break;
            default:
                // 到期后：标题 + 到期日正文 + 续费提示 + 按钮 + 脚注
                root.addView(buildTitleText(activity,
                        activity.getString(R.string.member_expire_dlg_7_title)));
                CharSequence body7 = safeDate.isEmpty()
                        ? activity.getString(R.string.member_expire_dlg_7_body_nodate_fmt, ticketName)
                        : highlightKeyword(
                                activity.getString(R.string.member_expire_dlg_7_body_fmt,
                                        ticketName, safeDate),
                                safeDate);
                root.addView(buildBodyText(activity, body7));
                root.addView(buildNoteText(activity,
                        activity.getString(R.string.member_expire_dlg_7_renew_note)));
                root.addView(buildActionRow(activity,
                        activity.getString(R.string.member_expire_dlg_later_know),
                        dismissThenLater,
                        activity.getString(R.string.member_expire_dlg_renew),
                        dismissThenRenew));
                // Only the after-expiry layout adds a footnote below the buttons.
                root.addView(buildFootnote(activity,
                        activity.getString(R.string.member_expire_dlg_7_foot)));
                break;
            // This layout shows no date, even when one is passed in.
            case 0:
                // 要点列表：标题 + 三条要点 + 按钮
                root.addView(buildTitleText(activity,
                        activity.getString(R.string.member_expire_dlg_grace_title)));
                root.addView(buildBulletText(activity,
                        activity.getString(R.string.member_expire_dlg_grace_b1)));
                root.addView(buildBulletText(activity,
                        activity.getString(R.string.member_expire_dlg_grace_b2)));
                root.addView(buildBulletText(activity,
                        activity.getString(R.string.member_expire_dlg_grace_b3)));
                root.addView(buildActionRow(activity,
                        activity.getString(R.string.member_expire_dlg_later_learn),
                        dismissThenLater,
                        activity.getString(R.string.member_expire_dlg_renew),
                        dismissThenRenew));
                break;
        }

        dialog.show();
        // Logs the raw endDate, not the shortened form.
        Log.e("AppLog", "MEMBER_EXPIRE_DLG show kind=" + kind + " end=" + endDate);
    }

    /** 关闭弹窗后执行 onAction（可为 null）。 */
    private static Runnable dismissThen(final Dialog dialog,
                                        final Runnable onAction) {
        return new Runnable() {
            @Override public void run() {
                // Dismiss runs before the callback, so a callback that opens another screen or
                // dialog does not leave this one on top; a null callback just closes.
                dialog.dismiss();
                if (onAction != null) onAction.run();
            }
        };
    }

    // ===================== 视觉容器 =====================

    /** 固定 300dp 宽 + gap_card_in 水平内边距 + {@code bg_vip_card_gold_a6} 背景。 */
    private static LinearLayout createCardLayout(Activity activity, Dialog dialog) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.bg_vip_card_gold_a6);
        int padding = (int) activity.getResources().getDimension(R.dimen.gap_card_in);
        // Unlike the campaign card, the root sets no gravity. Each text view fills the width
        // through LinearLayout's default child params and centres its own text.
        root.setPadding(padding, dp(activity, 20), padding, dp(activity, 20));
        dialog.setContentView(root, new ViewGroup.LayoutParams(
                dp(activity, 300),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private static Dialog createDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        // No title bar and a transparent window, so the card drawable forms the visible shape; the
        // window width matches the 300dp card and the button split.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = dp(activity, 300);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        return dialog;
    }

    // ===================== 文本构建件 =====================

    private static TextView buildTitleText(Activity activity, String text) {
        return createTextView(activity, text,
                R.color.color_text_main, R.dimen.ts_screen, true,
                Gravity.CENTER, 0);
    }

    private static TextView buildBodyText(Activity activity, CharSequence text) {
        TextView view = createTextView(activity, text,
                R.color.color_text_aux, R.dimen.ts_body_s, false,
                Gravity.CENTER, 8);
        // Adds 6dp between lines on top of normal spacing for multi-line bodies.
        view.setLineSpacing(dp(activity, 6), 1f);
        return view;
    }

    private static TextView buildNoteText(Activity activity, String text) {
        TextView view = createTextView(activity, text,
                R.color.color_text_aux, R.dimen.ts_aux, false,
                Gravity.CENTER, 6);
        view.setLineSpacing(dp(activity, 6), 1f);
        return view;
    }

    private static TextView buildFootnote(Activity activity, String text) {
        return createTextView(activity, text,
                R.color.color_text_aux, R.dimen.ts_label, false,
                Gravity.CENTER, 10);
    }

    /**
     * Bullets align to the start rather than the centre, the only text in this dialog that does.
     */
    private static TextView buildBulletText(Activity activity, String text) {
        TextView view = createTextView(activity, text,
                R.color.color_text_sub, R.dimen.ts_body_s, false,
                Gravity.START, 8);
        view.setLineSpacing(dp(activity, 6), 1f);
        return view;
    }

    /** 将 keyword 在 full 中首次出现的位置加粗；找不到时原样返回。 */
    private static CharSequence highlightKeyword(String full, String keyword) {
        if (full == null || keyword == null || keyword.isEmpty()) return full;
        int start = full.indexOf(keyword);
        // For example, with the keyword found at index 14 and a length of 5, characters 14 through
        // 18 become bold. The exclusive flags keep text inserted at either edge unbolded.
        if (start < 0) return full;
        SpannableString span = new SpannableString(full);
        span.setSpan(new StyleSpan(Typeface.BOLD),
                start, start + keyword.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    private static TextView createTextView(Activity activity,
                                           CharSequence text,
                                           int textColorRes,
                                           int textSizeRes,
                                           boolean bold,
                                           int gravity,
                                           int topDp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(activity.getResources().getColor(textColorRes));
        // Dimension resources are already in pixels, hence COMPLEX_UNIT_PX.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(textSizeRes));
        view.setGravity(gravity);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        // topDp is the only spacing between stacked views: 0 for the title and 6 to 10 for the
        // rest.
        view.setPadding(0, dp(activity, topDp), 0, 0);
        return view;
    }

    // ===================== 按钮 =====================

    /** 双列按钮：左稍后（{@code bg_member_pill_rose}）/ 右续费（{@code bg_member_btn_rose}）。 */
    private static LinearLayout buildActionRow(Activity activity,
                                               String laterText,
                                               Runnable onLater,
                                               String renewText,
                                               Runnable onRenew) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int gap = (int) activity.getResources().getDimension(R.dimen.gap_card_in);
        int dlgWidth = dp(activity, 300);
        int gapPx = dp(activity, 10);
        // The two buttons and the 10dp gap fill the card's inner width. For example, at density 3
        // with a 48px gap_card_in, (900 - 96 - 30) / 2 = 387px each.
        int btnWidth = (dlgWidth - gap * 2 - gapPx) / 2;

        TextView later = buildPillButton(activity, laterText,
                R.drawable.bg_member_pill_rose, R.color.color_brand_deep, onLater);
        TextView renew = buildPillButton(activity, renewText,
                R.drawable.bg_member_btn_rose, R.color.color_bg, onRenew);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                btnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the left button carries the gap, as its right margin.
        lp1.rightMargin = gapPx;
        row.addView(later, lp1);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                btnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        row.addView(renew, lp2);

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(activity, 16);
        row.setLayoutParams(rowLp);
        return row;
    }

    private static TextView buildPillButton(Activity activity,
                                            String text,
                                            int bgRes,
                                            int textColorRes,
                                            final Runnable onClick) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(activity.getResources().getColor(textColorRes));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ts_module));
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundResource(bgRes);
        // The minimum height keeps a 42dp touch target even for short labels.
        view.setMinHeight(dp(activity, 42));
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onClick.run(); }
        });
        return view;
    }

    private static int dp(Activity activity, int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds half up: for example, 3dp at density 1.5 gives 5px.
        return (int) (value * density + 0.5f);
    }

    /** "yyyy-MM-dd" → "MM-dd"；其他格式去首尾空白后原样返回，null 返回空串。 */
    private static String formatShortDate(String iso) {
        if (iso == null) return "";
        String trimmed = iso.trim();
        // The length check runs first, so the charAt calls cannot go out of range. Any longer
        // value with dashes at index 4 and 7, such as one with a time appended, is also cut to
        // characters 5 to 9.
        if (trimmed.length() >= "yyyy-MM-dd".length()
                && trimmed.charAt(4) == '-' && trimmed.charAt(7) == '-') {
            return trimmed.substring(5, 10);
        }
        return trimmed;
    }

}
