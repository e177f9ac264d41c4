/*
 * Builds the member-page pop-up dialogs in code: a guide, a touch-failure notice, an upgrade, an
 * unlock and a renewal reminder. Each show method follows the same order: createDialog makes a
 * borderless 300 dp window, createCardLayout makes the vertical card and installs it as the
 * dialog's content, views are then appended top to bottom, and dialog.show runs last. Every action
 * button goes through createActionButton, and its runnable dismisses the dialog before calling the
 * caller's optional callback. All sizes go through dpToPx, and every text view is styled through
 * createTextView.
 */
package cn.pribetra.app.system.activity.info;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;

import java.util.List;

final class MemberDialogs {

    /**
     * The chip row is built only when recommendedGrid is non-empty, so a chapter name on its own
     * is never shown. The three numbered step rows always appear, and the single button leads to
     * feedback.
     */
    static void showGuideDialog(Activity activity,
                                String recommendedGrid,
                                String chapterName,
                                Runnable onGoFeedback) {
        Dialog dialog = createDialog(activity);
        LinearLayout card = createCardLayout(activity, dialog);
        if (recommendedGrid != null && !recommendedGrid.isEmpty()) {
            LinearLayout chipRow = new LinearLayout(activity);
            chipRow.setOrientation(LinearLayout.HORIZONTAL);
            chipRow.addView(createPill(activity, recommendedGrid, true));
            if (chapterName != null && !chapterName.isEmpty()) {
                chipRow.addView(createPill(activity, chapterName, false));
            }
            card.addView(chipRow);
        }
        card.addView(createTitleText(activity, activity.getString(R.string.member_guide_title)));
        card.addView(createStepRow(activity, "①", activity.getString(R.string.member_guide_k1), activity.getString(R.string.member_guide_v1)));
        card.addView(createStepRow(activity, "②", activity.getString(R.string.member_guide_k2), activity.getString(R.string.member_guide_v2)));
        card.addView(createStepRow(activity, "③", activity.getString(R.string.member_guide_k3), activity.getString(R.string.member_guide_v3)));
        card.addView(createActionButton(activity, activity.getString(R.string.member_guide_cta),
                new Runnable() {
                    @Override
                    public void run() {
                        // Dismissing before the callback means the callback can open another
                        // dialog or screen without this one staying on top. A null callback just
                        // closes the dialog.
                        dialog.dismiss();
                        if (onGoFeedback != null) {
                            onGoFeedback.run();
                        }
                    }
                }));
        dialog.show();
    }

    /**
     * The two buttons sit side by side in add order: the feedback button, wired to onGuide, comes
     * first, then retry. The first pill reuses the touch title string.
     */
    static void showTouchFailDialog(Activity activity, Runnable onRetry, Runnable onGuide) {
        Dialog dialog = createDialog(activity);
        LinearLayout card = createCardLayout(activity, dialog);
        card.addView(createPill(activity, activity.getString(R.string.member_touch_title), false));
        card.addView(createTitleText(activity, activity.getString(R.string.member_touch_fail_title)));
        card.addView(createHintText(activity, activity.getString(R.string.member_touch_fail_sub)));
        card.addView(createHintText(activity, activity.getString(R.string.member_touch_fail_impact)));
        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER);
        actionRow.addView(createActionButton(activity, activity.getString(R.string.member_feedback_title),
                new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (onGuide != null) {
                            onGuide.run();
                        }
                    }
                }));
        actionRow.addView(createActionButton(activity, activity.getString(R.string.member_fail_retry),
                new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (onRetry != null) {
                            onRetry.run();
                        }
                    }
                }));
        card.addView(actionRow);
        dialog.show();
    }

    /**
     * The title and the lemon pill both use gridLabel; for level 3 the pill reads "L3 · " followed
     * by the label. Feature bullets come before the confirm button and the next-step hint comes
     * after it.
     */
    static void showUpgradeDialog(Activity activity,
                                  int level,
                                  String gridLabel,
                                  List<String> unlockFeatures,
                                  Runnable onConfirm) {
        Dialog dialog = createDialog(activity);
        LinearLayout card = createCardLayout(activity, dialog);
        card.addView(createPill(activity, activity.getString(R.string.member_upgrade_chip), true));
        card.addView(createTitleText(activity, activity.getString(R.string.member_upgrade_title_fmt, gridLabel)));
        addLemonPill("L" + level + " · " + gridLabel, card, activity);
        card.addView(createHintText(activity, activity.getString(R.string.member_upgrade_unlocked)));
        // Null entries and empty entries are skipped. If the list is null, empty or holds only
        // empty strings, no bullets appear and nothing else is shown in their place.
        if (unlockFeatures != null) {
            for (String feature : unlockFeatures) {
                if (feature != null && !feature.isEmpty()) {
                    card.addView(createBulletText(activity, feature));
                }
            }
        }
        card.addView(createActionButton(activity, activity.getString(R.string.member_upgrade_cta),
                new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                }));
        card.addView(createHintText(activity, activity.getString(R.string.member_upgrade_next_hint)));
        dialog.show();
    }

    /**
     * Unlike showUpgradeDialog, a null or empty list produces a "none unlocked" hint. A list
     * holding only empty strings produces neither bullets nor the hint.
     */
    static void showUnlockDialog(Activity activity,
                                 int levelNumber,
                                 String stageName,
                                 List<String> unlockFeatures,
                                 Runnable onConfirm) {
        Dialog dialog = createDialog(activity);
        LinearLayout card = createCardLayout(activity, dialog);
        card.addView(createPill(activity, activity.getString(R.string.member_touch_title), true));
        card.addView(createTitleText(activity, activity.getString(R.string.member_unlock_title_fmt, levelNumber, stageName)));
        if (unlockFeatures == null || unlockFeatures.isEmpty()) {
            card.addView(createHintText(activity, activity.getString(R.string.member_unlock_none)));
        } else {
            for (String feature : unlockFeatures) {
                if (feature != null && !feature.isEmpty()) {
                    card.addView(createBulletText(activity, feature));
                }
            }
        }
        card.addView(createActionButton(activity, activity.getString(R.string.member_unlock_go),
                new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                }));
        dialog.show();
    }

    /**
     * All five strings are shown exactly as passed, so the caller must format them beforehand. The
     * "later" button is added before the renew button, so it appears on the left.
     */
    static void showRecallDialog(Activity activity,
                                 String daysBadge,
                                 String expiresLabel,
                                 String daysLeftLead,
                                 String daysLeftHint,
                                 String tip,
                                 Runnable onRenew,
                                 Runnable onLater) {
        Dialog dialog = createDialog(activity);
        LinearLayout card = createCardLayout(activity, dialog);
        LinearLayout chipRow = new LinearLayout(activity);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        chipRow.addView(createPill(activity, daysBadge, true));
        chipRow.addView(createPill(activity, expiresLabel, false));
        card.addView(chipRow);
        card.addView(createTitleText(activity, daysLeftLead));
        card.addView(createHintText(activity, daysLeftHint));
        card.addView(createHintText(activity, tip));
        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER);
        actionRow.addView(createActionButton(activity, activity.getString(R.string.member_recall_later),
                new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (onLater != null) {
                            onLater.run();
                        }
                    }
                }));
        actionRow.addView(createActionButton(activity, activity.getString(R.string.member_recall_go),
                new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (onRenew != null) {
                            onRenew.run();
                        }
                    }
                }));
        card.addView(actionRow);
        dialog.show();
    }

    /**
     * Always uses the lemon style, so the level pill matches the highlighted chip at the top of
     * the upgrade dialog.
     */
    private static void addLemonPill(String text, LinearLayout card, Activity activity) {
        card.addView(createPill(activity, text, true));
    }

    /**
     * The title feature is requested before setContentView in createCardLayout, because Android
     * refuses feature requests once content has been set.
     */
    private static Dialog createDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the card's own drawable set the visible shape
            // instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = dpToPx(activity, 300);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
        return dialog;
    }

    /**
     * The card becomes the dialog's content here, so every later addView call by the show methods
     * renders inside the dialog. The 300 dp width matches the window width set in createDialog.
     */
    private static LinearLayout createCardLayout(Activity activity, Dialog dialog) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_vip_card_gold_a6);
        // Horizontal padding comes from a shared dimension resource, while the top and bottom
        // padding is a fixed 20 dp.
        int pad = (int) activity.getResources().getDimension(R.dimen.gap_card_in);
        card.setPadding(pad, dpToPx(activity, 20), pad, dpToPx(activity, 20));
        dialog.setContentView(card, new ViewGroup.LayoutParams(
                dpToPx(activity, 300),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    private static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 7 dp at density 1.5 gives 10.5
        // + 0.5 = 11 px rather than 10.
        return (int) (dp * density + 0.5f);
    }

    /**
     * action must be non-null because it is run without a check. Each show method meets this by
     * passing its own wrapper runnable, and that wrapper handles a null caller callback.
     */
    private static TextView createActionButton(Activity activity, String text, final Runnable action) {
        TextView button = createTextView(activity, text, R.color.color_bg, R.dimen.ts_module, true);
        button.setBackgroundResource(R.drawable.bg_member_btn_rose);
        button.setPadding(dpToPx(activity, 24), dpToPx(activity, 10),
                dpToPx(activity, 24), dpToPx(activity, 10));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 16 dp top margin separates the button from the content above it. Inside a horizontal
        // action row it aligns the buttons with one another.
        lp.topMargin = dpToPx(activity, 16);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(lp);
        return button;
    }

    private static TextView createTextView(Activity activity, String text, int colorRes,
                                           int textSizeRes, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(activity.getResources().getColor(colorRes));
        // getDimension already returns pixels for the current density, so the size is set in PX
        // units to avoid scaling it a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(textSizeRes));
        // Centered gravity is the default for every text built here. createStartAlignedText is the
        // only helper that overrides it.
        tv.setGravity(Gravity.CENTER);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }

    private static TextView createStartAlignedText(Activity activity, String text, int colorRes,
                                                   int textSizeRes, boolean bold) {
        TextView tv = createTextView(activity, text, colorRes, textSizeRes, bold);
        tv.setGravity(Gravity.START);
        return tv;
    }

    /**
     * lemon picks the highlighted style (brand color on the rose pill background); otherwise the
     * pill uses the auxiliary color on the note-card background. The 8 dp right margin spaces
     * pills that share a chip row.
     */
    private static TextView createPill(Activity activity, String text, boolean lemon) {
        TextView pill = createTextView(activity, text,
                lemon ? R.color.color_brand_deep : R.color.color_text_aux,
                R.dimen.ts_label, true);
        pill.setBackgroundResource(lemon ? R.drawable.bg_member_pill_rose : R.drawable.bg_member_note_card);
        pill.setPadding(dpToPx(activity, 12), dpToPx(activity, 4),
                dpToPx(activity, 12), dpToPx(activity, 4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dpToPx(activity, 8);
        pill.setLayoutParams(lp);
        return pill;
    }

    private static TextView createBulletText(Activity activity, String text) {
        // The bullet is prefixed to the text rather than drawn, and the line keeps the centered
        // gravity from createTextView.
        TextView line = createTextView(activity, "· " + text,
                R.color.color_text_sub, R.dimen.ts_body, false);
        line.setPadding(dpToPx(activity, 8), dpToPx(activity, 8), 0, 0);
        return line;
    }

    private static TextView createTitleText(Activity activity, String text) {
        TextView title = createTextView(activity, text, R.color.color_text_main, R.dimen.ts_module_m, true);
        title.setPadding(0, dpToPx(activity, 12), 0, 0);
        return title;
    }

    private static TextView createHintText(Activity activity, String text) {
        TextView hint = createTextView(activity, text, R.color.color_text_aux, R.dimen.ts_aux, false);
        hint.setPadding(0, dpToPx(activity, 6), 0, 0);
        return hint;
    }

    /**
     * The index column has a fixed 24 dp width, so the key and value text of all three step rows
     * starts at the same x position. Key and value are stacked vertically and start-aligned beside
     * it.
     */
    private static View createStepRow(Activity activity, String index, String key, String value) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dpToPx(activity, 10), 0, 0);
        TextView indexView = createTextView(activity, index, R.color.color_brand_deep,
                R.dimen.ts_body, true);
        row.addView(indexView, new LinearLayout.LayoutParams(dpToPx(activity, 24),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(createStartAlignedText(activity, key, R.color.color_text_main,
                R.dimen.ts_body, true));
        col.addView(createStartAlignedText(activity, value, R.color.color_text_aux,
                R.dimen.ts_label, false));
        row.addView(col);
        return row;
    }
}
