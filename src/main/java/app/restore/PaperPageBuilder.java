/*
 * Builds the screens of a paper-restore flow inside a RestorePaperActivity, with one static
 * builder per page and showPage choosing among them by a page id string. Each page builder sets
 * the title and action through the activity and calls createScrollContent. It fills the returned
 * container with rows and cards made by RestoreKit helpers. It wires taps to activity.goToStep
 * with a step id, to openCamera, or to a bottom sheet. Some pages also add buttons to
 * activity.bottomPanel. Live values come from activity.paperState and from RestorePaperStore at
 * build time, and the class keeps no state of its own.
 */
package app.restore;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.RestorePaperActivity;
import cn.pribetra.app.system.activity.learn.restore.RestoreKit;
import cn.pribetra.app.system.activity.learn.restore.RestorePaperState;
import cn.pribetra.app.system.activity.learn.restore.RestorePaperStore;

/**
 * Holds only static methods and no fields, and showPage is its one public entry point.
 */
public final class PaperPageBuilder {

    /**
     * Upload page: two option cards side by side with no click listener, a highlighted card that
     * leads to step A2, and a second row whose history card leads to F1. The title action "上传" is
     * passed a null listener.
     */
    private static void buildUploadPage(RestorePaperActivity activity) {
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_010), "上传", null);
        ViewGroup root = activity.createScrollContent();
        root.addView(RestoreKit.setTopMargin(RestoreKit.createSubText(activity, activity.getString(R.string.copy_java_restore_paper_activity_011)), activity, 8));
        LinearLayout actions = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(actions, activity, 10);
        LinearLayout photo = RestoreKit.createOptionCard(activity, R.drawable.ic_camera_v2, activity.getString(R.string.copy_java_restore_paper_activity_012), activity.getString(R.string.copy_java_restore_paper_activity_013), false, null);
        LinearLayout album = RestoreKit.createOptionCard(activity, R.drawable.rs_ic_list, activity.getString(R.string.copy_java_restore_paper_activity_014), activity.getString(R.string.copy_java_restore_paper_activity_015), false, null);
        // Width 0 with weight 1 on both cards splits the row width equally between them. The 12dp
        // left margin on the second card is the gap.
        actions.addView(photo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams albumParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        albumParams.leftMargin = RestoreKit.dpToPx(activity, 12);
        actions.addView(album, albumParams);
        root.addView(actions);

        LinearLayout magic = RestoreKit.createHorizontalLayout(activity);
        magic.setPadding(RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 14));
        // Rounded background built from radius 20, two resolved brand colours and a final width
        // argument of 1. The 1dp elevation on the next line lifts this card above the plain option
        // cards.
        magic.setBackground(RestoreKit.createRoundedBackground(activity, 20, RestoreKit.resolveColor(activity, R.color.rs_brand_soft), RestoreKit.resolveColor(activity, R.color.rs_brand_line), 1));
        magic.setElevation(RestoreKit.dpToPx(activity, 1));
        RestoreKit.setTopMargin(magic, activity, 12);
        magic.addView(RestoreKit.createIconTile(activity, R.drawable.rs_ic_wand, R.color.color_brand, R.color.rs_white, 52));
        LinearLayout magicText = RestoreKit.createVerticalLayout(activity);
        // These weighted params are replaced at the later addView call, which passes its own
        // magicTextParams carrying the 12dp left margin.
        magicText.setLayoutParams(RestoreKit.createWeightedParams(1));
        LinearLayout title = RestoreKit.createHorizontalLayout(activity);
        title.addView(RestoreKit.createTitleText(activity, activity.getString(R.string.copy_java_restore_paper_activity_016)));
        // The last argument is 0 here, while buildResultCard passes a drawable resource in the
        // same position.
        LinearLayout beta = RestoreKit.createBadge(activity, activity.getString(R.string.copy_java_restore_paper_activity_017), R.color.color_brand, R.color.rs_white, 0);
        LinearLayout.LayoutParams betaParams = RestoreKit.createWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT);
        betaParams.leftMargin = RestoreKit.dpToPx(activity, 6);
        title.addView(beta, betaParams);
        magicText.addView(title);
        TextView magicDesc = RestoreKit.createSubText(activity, activity.getString(R.string.copy_java_restore_paper_activity_018));
        RestoreKit.setTopMargin(magicDesc, activity, 3);
        magicText.addView(magicDesc);
        LinearLayout.LayoutParams magicTextParams = RestoreKit.createWeightedParams(1);
        magicTextParams.leftMargin = RestoreKit.dpToPx(activity, 12);
        magic.addView(magicText, magicTextParams);
        magic.addView(RestoreKit.createIcon(activity, R.drawable.rs_ic_chev, 20, R.color.rs_ink3));
        // Press feedback is added before the click listener, and the tap goes to step A2.
        RestoreKit.addPressFeedback(magic);
        magic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.goToStep("A2");
            }
        });
        root.addView(magic);

        LinearLayout secondary = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(secondary, activity, 12);
        LinearLayout file = RestoreKit.createOptionCard(activity, R.drawable.ic_doc_v2, activity.getString(R.string.copy_java_restore_paper_activity_019), activity.getString(R.string.copy_java_restore_paper_activity_020), false, null);
        // The history subtitle formats RestorePaperStore.loadHistory(activity).size() into a
        // string resource. The count is read once when the page is built, so it changes only when
        // the page is built again.
        LinearLayout history = RestoreKit.createOptionCard(activity, R.drawable.rs_ic_clock, activity.getString(R.string.copy_java_restore_paper_activity_021), String.format(activity.getString(R.string.copy_java_restore_paper_activity_022), RestorePaperStore.loadHistory(activity).size()), false, new View.OnClickListener() {
            public void onClick(View v) {
                activity.goToStep("F1");
            }
        });
        secondary.addView(file, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        historyParams.leftMargin = RestoreKit.dpToPx(activity, 12);
        secondary.addView(history, historyParams);
        root.addView(secondary);
    }

    /**
     * Record page, which showPage also uses for any page id it does not match. It has an
     * empty-state block, a row leading to A3, a quota row, a list item leading to H2, and two
     * bottom buttons.
     */
    private static void buildRecordPage(RestorePaperActivity activity) {
        // Unlike the upload page, the title action here has a listener, and it opens step F1.
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_001), "记录", new View.OnClickListener() {
            public void onClick(View v) {
                activity.goToStep("F1");
            }
        });
        ViewGroup root = activity.createScrollContent();
        // The empty state gets three strings in an array, and the match/wrap params make it span
        // the content width.
        root.addView(RestoreKit.createEmptyState(
                activity,
                R.drawable.ic_doc_v2,
                activity.getString(R.string.copy_java_restore_paper_activity_002),
                activity.getString(R.string.copy_java_restore_paper_activity_003),
                new String[]{activity.getString(R.string.copy_java_restore_paper_activity_004), activity.getString(R.string.copy_java_restore_paper_activity_005), activity.getString(R.string.copy_java_restore_paper_activity_006)}
        ), RestoreKit.createMatchWrapParams());

        // The generate row leads to step A3, which showPage maps to the quality page.
        View generate = RestoreKit.createIconRow(activity, R.drawable.ic_ai_spark_v2, activity.getString(R.string.copy_java_restore_paper_activity_007), R.color.rs_scan, R.color.rs_scan_soft, R.color.rs_scan_line);
        root.addView(RestoreKit.setTopMargin(generate, activity, 14));
        RestoreKit.addPressFeedback(generate);
        generate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.goToStep("A3");
            }
        });

        LinearLayout quota = RestoreKit.createHorizontalLayout(activity);
        quota.setPadding(RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 12), RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 12));
        quota.setBackground(RestoreKit.createRoundedBackground(activity, 14, RestoreKit.resolveColor(activity, R.color.rs_paper), RestoreKit.resolveColor(activity, R.color.color_hairline), 1));
        RestoreKit.setTopMargin(quota, activity, 12);
        quota.addView(RestoreKit.createIcon(activity, R.drawable.rs_ic_clock, 18, R.color.color_text_sub));
        // The remaining quota shown is quotaLimit minus quotaUsed. For example, a limit of 5 with
        // 2 used shows 3. Nothing here clamps the value, so used above the limit formats as a
        // negative number.
        RestorePaperState state = activity.paperState;
        TextView quotaText = RestoreKit.createSubText(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_008), state.quotaLimit - state.quotaUsed));
        LinearLayout.LayoutParams quotaTextParams = RestoreKit.createWeightedParams(1);
        quotaTextParams.leftMargin = RestoreKit.dpToPx(activity, 8);
        quota.addView(quotaText, quotaTextParams);
        quota.addView(RestoreKit.createIcon(activity, R.drawable.rs_ic_chev, 16, R.color.rs_ink3));
        RestoreKit.addPressFeedback(quota);
        // Tapping the quota row leads to step F4.
        quota.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.goToStep("F4");
            }
        });
        root.addView(quota);

        root.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_009), activity.getString(R.string.copy_java_restore_paper_activity_710), true, 0, new View.OnClickListener() {
            public void onClick(View v) {
                activity.goToStep("H2");
            }
        }));

        // The primary button in the bottom panel leads to B1 and the secondary one leads to B2.
        // Both go into bottomPanel, outside the scroll content.
        activity.bottomPanel.addView(activity.createPrimaryButton(activity.getString(R.string.copy_java_restore_paper_activity_030), R.drawable.ic_camera_v2, new View.OnClickListener() {
            public void onClick(View v) {
                activity.goToStep("B1");
            }
        }));
        TextView gallery = activity.createSecondaryButton(activity.getString(R.string.copy_java_restore_paper_activity_031), R.drawable.ic_image_v2, new View.OnClickListener() {
            public void onClick(View v) {
                activity.goToStep("B2");
            }
        });
        LinearLayout.LayoutParams galleryParams = RestoreKit.createMatchWrapParams();
        // A 10dp top margin separates the gallery button from the primary button above it.
        galleryParams.topMargin = RestoreKit.dpToPx(activity, 10);
        activity.bottomPanel.addView(gallery, galleryParams);
    }

    /**
     * Quality page: a caption, a card of three feature rows split by hairlines, a good and a bad
     * sample shown side by side, and a primary button. That button calls openCamera directly
     * instead of going through goToStep.
     */
    private static void buildQualityPage(RestorePaperActivity activity) {
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_040), null, null);
        ViewGroup root = activity.createScrollContent();
        root.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(activity, activity.getString(R.string.copy_java_restore_paper_activity_041)), activity, 10));
        ViewGroup checks = RestoreKit.createCardLayout(activity);
        RestoreKit.setTopMargin(checks, activity, 14);
        checks.addView(buildFeatureRow(activity, R.drawable.rs_ic_crop, R.color.rs_scan, R.color.rs_scan_soft, activity.getString(R.string.copy_java_restore_paper_activity_042), activity.getString(R.string.copy_java_restore_paper_activity_043)));
        // Hairlines go only between rows, so three rows get two dividers.
        checks.addView(RestoreKit.setTopMargin(RestoreKit.createHairline(activity), activity, 12));
        checks.addView(buildFeatureRow(activity, R.drawable.ic_ai_spark_v2, R.color.rs_warn, R.color.rs_warn_soft, activity.getString(R.string.copy_java_restore_paper_activity_044), activity.getString(R.string.copy_java_restore_paper_activity_045)));
        checks.addView(RestoreKit.setTopMargin(RestoreKit.createHairline(activity), activity, 12));
        checks.addView(buildFeatureRow(activity, R.drawable.rs_ic_rotate, R.color.rs_ok, R.color.rs_ok_soft, activity.getString(R.string.copy_java_restore_paper_activity_046), activity.getString(R.string.copy_java_restore_paper_activity_047)));
        root.addView(checks);

        LinearLayout examples = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(examples, activity, 16);
        // The first sample is built with good=true and the second with good=false. Each has weight
        // 1 and width 0, so they take equal halves of the row.
        examples.addView(buildResultCard(activity, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams badParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        badParams.leftMargin = RestoreKit.dpToPx(activity, 12);
        examples.addView(buildResultCard(activity, false), badParams);
        root.addView(examples);

        // The icon argument is 0 here, where the record page passes a camera drawable.
        activity.bottomPanel.addView(activity.createPrimaryButton(activity.getString(R.string.copy_java_restore_paper_activity_048), 0, new View.OnClickListener() {
            public void onClick(View v) {
                activity.openCamera();
            }
        }));
    }

    /**
     * Options page: one list card holding five labelled items, each opening a detail bottom sheet,
     * plus a row of two option cards leading to G4 and G3.
     */
    private static void buildOptionsPage(RestorePaperActivity activity) {
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_060), null, null);
        ViewGroup root = activity.createScrollContent();
        // Each of the five labels becomes one list item.
        final String[] items = new String[]{activity.getString(R.string.copy_java_restore_paper_activity_061), activity.getString(R.string.copy_java_restore_paper_activity_062), activity.getString(R.string.copy_java_restore_paper_activity_063), activity.getString(R.string.copy_java_restore_paper_activity_064), activity.getString(R.string.copy_java_restore_paper_activity_065)};
        ViewGroup photos = RestoreKit.createListCardLayout(activity, 0);
        RestoreKit.setTopMargin(photos, activity, 10);
        for (int i = 0; i < items.length; i++) {
            // A divider is added before every item except the first, so five items give four
            // dividers.
            if (i > 0) photos.addView(RestoreKit.createIndentedDivider(activity));
            // Copying the label into a final local gives each listener its own value, because the
            // loop counter i changes and cannot be captured by the anonymous class.
            final String label = items[i];
            photos.addView(RestoreKit.createListItem(activity, label, null, true, 0, new View.OnClickListener() {
                public void onClick(View v) {
                    buildItemDetail(activity, label);
                }
            }));
        }
        root.addView(photos);

        LinearLayout actions = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(actions, activity, 16);
        // Both cards use the inline listener form: edit goes to G4 and privacy goes to G3.
        LinearLayout edit = RestoreKit.createOptionCard(activity, R.drawable.rs_ic_edit, activity.getString(R.string.copy_java_restore_paper_activity_066), activity.getString(R.string.copy_java_restore_paper_activity_067), false, new View.OnClickListener() { public void onClick(View v) { activity.goToStep("G4"); } });
        LinearLayout privacy = RestoreKit.createOptionCard(activity, R.drawable.rs_ic_lock, activity.getString(R.string.copy_java_restore_paper_activity_068), activity.getString(R.string.copy_java_restore_paper_activity_069), false, new View.OnClickListener() { public void onClick(View v) { activity.goToStep("G3"); } });
        actions.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Same equal-split pattern as the other two-card rows: width 0, weight 1, and a 12dp left
        // margin on the right card.
        LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        privacyParams.leftMargin = RestoreKit.dpToPx(activity, 12);
        actions.addView(privacy, privacyParams);
        root.addView(actions);
    }

    // Unknown page ids fall back to the record page.
    public static void showPage(RestorePaperActivity activity, String pageId) {
        // String literals are compared with equals on the literal, so a null pageId does not throw
        // and falls through to the record page. Only A1, A3 and A4 get their own pages, so an id
        // such as A2 or F1 also ends on the record page.
        if ("A1".equals(pageId)) {
            buildUploadPage(activity);
        } else if ("A3".equals(pageId)) {
            buildQualityPage(activity);
        } else if ("A4".equals(pageId)) {
            buildOptionsPage(activity);
        } else {
            buildRecordPage(activity);
        }
    }

    /**
     * Builds a fresh vertical layout on every tap: the label as a headline, a caption, and a
     * button leading to G4. The whole layout is handed to RestoreKit.showBottomSheet. The button's
     * listener only calls goToStep and does nothing else with the sheet.
     */
    private static void buildItemDetail(RestorePaperActivity activity, String label) {
        LinearLayout root = RestoreKit.createVerticalLayout(activity);
        root.addView(RestoreKit.createHeadline(activity, label));
        TextView aiTip = RestoreKit.createCaption(activity, activity.getString(R.string.copy_java_restore_paper_activity_070));
        RestoreKit.setTopMargin(aiTip, activity, 10);
        root.addView(aiTip);
        // The 0 and true arguments are passed straight to RestoreKit.createButton.
        View fix = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_071), 0, true);
        RestoreKit.setTopMargin(fix, activity, 16);
        fix.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.goToStep("G4");
            }
        });
        root.addView(fix);
        RestoreKit.showBottomSheet(activity, root);
    }

    private static void fillPreviewBars(RestorePaperActivity activity, LinearLayout card, boolean good) {
        card.setPadding(RestoreKit.dpToPx(activity, 12), RestoreKit.dpToPx(activity, 12), RestoreKit.dpToPx(activity, 12), RestoreKit.dpToPx(activity, 12));
        // Each number is the bar's share of the row width in percent.
        int[] lines = new int[]{60, 78, 60, 78, 45};
        for (int i = 0; i < lines.length; i++) {
            View line = new View(activity);
            line.setBackground(RestoreKit.createRoundedBackground(activity, 5, RestoreKit.resolveColor(activity, R.color.rs_preview_line), 0, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 9));
            // The bar has width 0 and weight lines[i]/100, and its row has weightSum 1. So a value
            // of 78 gives weight 0.78, the bar fills 78% of the row and the remaining 22% stays
            // empty. Without the weightSum, the lone bar would take the whole row.
            params.weight = lines[i] / 100f;
            LinearLayout row = RestoreKit.createHorizontalLayout(activity);
            row.setWeightSum(1f);
            row.addView(line, params);
            card.addView(row);
            // The first bar gets no top margin and each later bar gets 10dp, giving even spacing
            // under the card padding.
            RestoreKit.setTopMargin(row, activity, i == 0 ? 0 : 10);
        }
        if (!good) {
            TextView tag = RestoreKit.createTextView(activity, "斜拍 · 缺角", 11, R.color.rs_danger, true);
            tag.setGravity(Gravity.CENTER);
            RestoreKit.setTopMargin(tag, activity, 10);
            card.addView(tag);
        }
    }

    /**
     * Returns a vertical box holding the sample card and a centred note below it. The good flag
     * picks every colour, string and icon, and sets the border width argument to 1 for good or 2
     * for bad.
     */
    private static View buildResultCard(RestorePaperActivity activity, boolean good) {
        LinearLayout box = RestoreKit.createVerticalLayout(activity);
        LinearLayout card = RestoreKit.createVerticalLayout(activity);
        // A 130dp minimum height keeps both samples at least that tall.
        card.setMinimumHeight(RestoreKit.dpToPx(activity, 130));
        card.setBackground(RestoreKit.createRoundedBackground(activity, 14, RestoreKit.resolveColor(activity, R.color.rs_white), RestoreKit.resolveColor(activity, good ? R.color.rs_ok : R.color.rs_danger), good ? 1 : 2));
        // Only the bad sample is tilted, 3 degrees counter-clockwise.
        if (!good) card.setRotation(-3f);
        fillPreviewBars(activity, card, good);
        LinearLayout badge = RestoreKit.createHorizontalLayout(activity);
        badge.setGravity(Gravity.CENTER);
        // The badge is added after fillPreviewBars, so it sits below the bars and, for a bad
        // sample, below the tag.
        badge.addView(RestoreKit.createBadge(activity, activity.getString(good ? R.string.copy_java_restore_paper_activity_049 : R.string.copy_java_restore_paper_activity_050), good ? R.color.rs_ok : R.color.rs_danger, good ? R.color.rs_ok_soft : R.color.rs_danger_soft, good ? R.drawable.ic_sem_check_v2 : R.drawable.rs_ic_alert));
        card.addView(badge);
        box.addView(card);
        TextView note = RestoreKit.createSubText(activity, activity.getString(good ? R.string.copy_java_restore_paper_activity_051 : R.string.copy_java_restore_paper_activity_052));
        note.setGravity(Gravity.CENTER);
        RestoreKit.setTopMargin(note, activity, 6);
        box.addView(note);
        return box;
    }

    /**
     * Lays out one feature row: an icon tile of size 40 on the left and a title with a description
     * to its right.
     */
    private static View buildFeatureRow(RestorePaperActivity activity, int iconRes, int iconColor, int iconBack, String title, String desc) {
        LinearLayout row = RestoreKit.createHorizontalLayout(activity);
        // Gravity.TOP keeps the icon tile aligned with the title when the description wraps onto
        // several lines.
        row.setGravity(Gravity.TOP);
        // The icon colours are passed to createIconTile as iconBack, then iconColor, which is the
        // reverse of the order this method receives them in.
        row.addView(RestoreKit.createIconTile(activity, iconRes, iconBack, iconColor, 40));
        LinearLayout textBox = RestoreKit.createVerticalLayout(activity);
        LinearLayout.LayoutParams textParams = RestoreKit.createWeightedParams(1);
        textParams.leftMargin = RestoreKit.dpToPx(activity, 12);
        // These params are set on textBox itself. row.addView(textBox) without explicit params
        // keeps them, so textBox takes the remaining width and has a 12dp gap from the tile.
        textBox.setLayoutParams(textParams);
        textBox.addView(RestoreKit.createTitleText(activity, title));
        TextView description = RestoreKit.createSubText(activity, desc);
        RestoreKit.setTopMargin(description, activity, 3);
        textBox.addView(description);
        row.addView(textBox);
        return row;
    }
}
