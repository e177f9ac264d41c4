/*
 * Builds the restore flow's failure, network, privacy and options pages inside a
 * RestorePaperActivity, chosen by step ID. showStep maps "G2", "G3" and "G4" to their builders and
 * sends any other ID, null included, to the generic failure page. Each builder sets the title
 * through the host, fills the page returned by createScrollContent, and adds its buttons to
 * host.bottomPanel. Button listeners drive the flow back through the host with pushStep, goToStep,
 * startRestore, openGallery or goBack. The failure and options pages read lastError and errorCode
 * from host.paperState.
 */
package app.restore;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.RestorePaperActivity;
import cn.pribetra.app.system.activity.learn.restore.RestoreKit;
import cn.pribetra.app.system.activity.min.PrivacySettingsActivity;

/**
 * Every member is static and works on the passed host activity, whose helpers, state and bottom
 * panel each page is built from.
 */
public final class RestorePaperScreens {

    // ============================================================
    // 按步骤 ID 分发到对应页面，未知 ID 显示处理失败页
    // ============================================================

    public static void showStep(final RestorePaperActivity host, String stepId) {
        // Calling equals on the literal lets a null stepId fail every test and reach the failure
        // page instead of throwing.
        if ("G2".equals(stepId)) {
            buildNetworkErrorScreen(host);
        } else if ("G3".equals(stepId)) {
            buildPrivacyScreen(host);
        } else if ("G4".equals(stepId)) {
            buildRestoreOptionsScreen(host);
        } else {
            buildErrorScreen(host);
        }
    }

    // ============================================================
    // 处理失败
    // ============================================================

    private static void buildErrorScreen(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_600), null, null);
        LinearLayout page = host.createScrollContent();
        page.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout iconRing = new FrameLayout(host);
        iconRing.setBackground(RestoreKit.createRoundedBackground(host, 32, RestoreKit.resolveColor(host, R.color.rs_warn_soft), RestoreKit.resolveColor(host, R.color.rs_warn), 1));
        iconRing.setLayoutParams(RestoreKit.createParamsWithTopMargin(host, RestoreKit.dpToPx(host, 112), RestoreKit.dpToPx(host, 112), 20));
        iconRing.addView(RestoreKit.createIcon(host, R.drawable.rs_ic_alert, 52, R.color.rs_warn), new FrameLayout.LayoutParams(RestoreKit.dpToPx(host, 52), RestoreKit.dpToPx(host, 52), Gravity.CENTER));
        page.addView(iconRing);

        TextView heading = RestoreKit.createHeadline(host, host.getString(R.string.copy_java_restore_paper_activity_601));
        heading.setGravity(Gravity.CENTER);
        page.addView(RestoreKit.setTopMargin(heading, host, 18));

        // A null or empty lastError falls back to a generic string, so the format never
        // receives null or a blank detail.
        String errorDetail = host.paperState.lastError == null || host.paperState.lastError.length() == 0 ? host.getString(R.string.copy_java_restore_paper_activity_602) : host.paperState.lastError;
        // The format string gets errorDetail as its single argument, so the text embeds either the
        // stored failure reason or the generic fallback.
        TextView subText = RestoreKit.createSubText(host, String.format(host.getString(R.string.copy_java_restore_paper_activity_603), errorDetail));
        subText.setGravity(Gravity.CENTER);
        page.addView(RestoreKit.setTopMargin(subText, host, 8));

        ViewGroup card = RestoreKit.createCardLayout(host);
        RestoreKit.setTopMargin(card, host, 20);
        card.addView(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_604)));

        String[] readyHints = new String[]{
                host.getString(R.string.copy_java_restore_paper_activity_605),
                host.getString(R.string.copy_java_restore_paper_activity_606),
                host.getString(R.string.copy_java_restore_paper_activity_607)
        };
        for (int i = 0; i < readyHints.length; i++) {
            LinearLayout hintRow = RestoreKit.createHorizontalLayout(host);
            // The first hint row gets a top gap of 10 under the caption, and each later row gets
            // 8.
            RestoreKit.setTopMargin(hintRow, host, i == 0 ? 10 : 8);
            View checkIcon = RestoreKit.createIcon(host, R.drawable.ic_sem_check_v2, 16, R.color.rs_ok);
            hintRow.addView(checkIcon);
            TextView hintText = RestoreKit.createSubText(host, readyHints[i]);
            LinearLayout.LayoutParams hintParams = RestoreKit.createWeightedParams(1);
            hintParams.leftMargin = RestoreKit.dpToPx(host, 8);
            hintRow.addView(hintText, hintParams);
            card.addView(hintRow);
        }
        page.addView(card);

        // A null or empty errorCode is replaced by a fixed default code, so the tip below the card
        // always shows some code.
        String errCode = host.paperState.errorCode == null || host.paperState.errorCode.length() == 0 ? "E-1000" : host.paperState.errorCode;
        TextView codeTip = RestoreKit.createCaption(host, String.format(host.getString(R.string.copy_java_restore_paper_activity_608), errCode));
        codeTip.setGravity(Gravity.CENTER);
        page.addView(RestoreKit.setTopMargin(codeTip, host, 12));

        // This retry moves to step "A2" through pushStep. The other two buttons either rerun
        // processing with startRestore or jump to the options page.
        View retryBtn = host.createPrimaryButton(host.getString(R.string.copy_java_restore_paper_activity_609), 0, new View.OnClickListener() { @Override public void onClick(View v) { host.pushStep("A2", true); } });
        // Buttons go into host.bottomPanel rather than the scrolling page. The primary button is
        // added first and the two-button row under it.
        host.bottomPanel.addView(retryBtn);

        LinearLayout row = RestoreKit.createHorizontalLayout(host);
        LinearLayout.LayoutParams rowParams = RestoreKit.createMatchWrapParams();
        rowParams.topMargin = RestoreKit.dpToPx(host, 10);
        host.bottomPanel.addView(row, rowParams);

        View compactBtn = RestoreKit.createButton(host, host.getString(R.string.copy_java_restore_paper_activity_610), R.drawable.ic_task_refresh_v2, false);
        compactBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { host.startRestore(); } });

        View aiBtn = RestoreKit.createButton(host, host.getString(R.string.copy_java_restore_paper_activity_611), 0, false);
        // Jumps to step "G4", the ID that showStep maps to buildRestoreOptionsScreen.
        aiBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { host.goToStep("G4"); } });

        // Zero width with weight 1 splits the row evenly, after the second button's 10 dp margin
        // is taken out. For example, a 360 dp row gives two 175 dp buttons, each 52 dp tall.
        row.addView(compactBtn, new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(host, 52), 1));
        LinearLayout.LayoutParams aiParams = new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(host, 52), 1);
        aiParams.leftMargin = RestoreKit.dpToPx(host, 10);
        row.addView(aiBtn, aiParams);
    }

    // ============================================================
    // G2 — 网络错误
    // ============================================================

    private static void buildNetworkErrorScreen(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_620), null, null);
        LinearLayout page = host.createScrollContent();
        page.setGravity(Gravity.CENTER_HORIZONTAL);

        page.addView(RestoreKit.createEmptyState(host, R.drawable.rs_ic_wifi_off, host.getString(R.string.copy_java_restore_paper_activity_621), host.getString(R.string.copy_java_restore_paper_activity_622), null));

        ViewGroup card = RestoreKit.createCardLayout(host);
        RestoreKit.setTopMargin(card, host, 16);
        LinearLayout cardRow = RestoreKit.createHorizontalLayout(host);
        cardRow.addView(RestoreKit.createIconTile(host, R.drawable.ic_doc_v2, R.color.rs_scan_soft, R.color.rs_scan, 40));
        LinearLayout.LayoutParams info = RestoreKit.createWeightedParams(1);
        info.leftMargin = RestoreKit.dpToPx(host, 12);
        LinearLayout infoCol = RestoreKit.createVerticalLayout(host);
        // The info column takes the weighted params, so it fills the width between the icon tile
        // and the badge, and the badge ends up at the row's right end.
        infoCol.setLayoutParams(info);
        infoCol.addView(RestoreKit.createBoldText(host, host.getString(R.string.copy_java_restore_paper_activity_623)));
        TextView tip = RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_624));
        RestoreKit.setTopMargin(tip, host, 3);
        infoCol.addView(tip);
        cardRow.addView(infoCol);
        cardRow.addView(RestoreKit.createBadge(host, host.getString(R.string.copy_java_restore_paper_activity_625), R.color.rs_scan, R.color.rs_scan_soft, 0));
        card.addView(cardRow);
        page.addView(card);

        // Unlike the failure page, whose primary retry goes through pushStep to "A2", this retry
        // calls startRestore directly.
        View retryBtn = host.createPrimaryButton(host.getString(R.string.copy_java_restore_paper_activity_626), R.drawable.ic_task_refresh_v2, new View.OnClickListener() { @Override public void onClick(View v) { host.startRestore(); } });
        host.bottomPanel.addView(retryBtn);

        LinearLayout row = RestoreKit.createHorizontalLayout(host);
        LinearLayout.LayoutParams rowParams = RestoreKit.createMatchWrapParams();
        rowParams.topMargin = RestoreKit.dpToPx(host, 10);
        host.bottomPanel.addView(row, rowParams);

        View changeBtn = RestoreKit.createButton(host, host.getString(R.string.copy_java_restore_paper_activity_627), 0, false);
        // Jumps to step "F1", which showStep itself has no case for.
        changeBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { host.goToStep("F1"); } });

        View networkBtn = RestoreKit.createButton(host, host.getString(R.string.copy_java_restore_paper_activity_628), 0, false);
        networkBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when no app handles the wireless
                // settings action. The catch turns that, or any other launch failure, into a toast
                // instead of a crash.
                try { host.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)); } catch (Exception ignored) { RestoreKit.showToast(host, host.getString(R.string.copy_java_restore_paper_activity_629)); }
            }
        });

        // This is the same even split as the failure page: two weight-1 buttons 52 dp tall, the
        // second offset by a 10 dp margin.
        row.addView(changeBtn, new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(host, 52), 1));
        LinearLayout.LayoutParams networkParams = new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(host, 52), 1);
        networkParams.leftMargin = RestoreKit.dpToPx(host, 10);
        row.addView(networkBtn, networkParams);
    }

    // ============================================================
    // G3 — 隐私确认
    // ============================================================

    private static void buildPrivacyScreen(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_630), null, null);
        LinearLayout page = host.createScrollContent();
        page.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout iconRing = new FrameLayout(host);
        iconRing.setBackground(RestoreKit.createRoundedBackground(host, 32, RestoreKit.resolveColor(host, R.color.rs_brand_soft), RestoreKit.resolveColor(host, R.color.rs_brand_line), 1));
        // The ring and centred icon use the same 112 dp and 52 dp sizes as the failure page, but
        // in brand colors instead of warning colors.
        iconRing.setLayoutParams(RestoreKit.createParamsWithTopMargin(host, RestoreKit.dpToPx(host, 112), RestoreKit.dpToPx(host, 112), 20));
        iconRing.addView(RestoreKit.createIcon(host, R.drawable.rs_ic_lock, 52, R.color.color_brand), new FrameLayout.LayoutParams(RestoreKit.dpToPx(host, 52), RestoreKit.dpToPx(host, 52), Gravity.CENTER));
        page.addView(iconRing);

        TextView title = RestoreKit.createHeadline(host, host.getString(R.string.copy_java_restore_paper_activity_631));
        title.setGravity(Gravity.CENTER);
        page.addView(RestoreKit.setTopMargin(title, host, 18));

        TextView desc = RestoreKit.createSubText(host, host.getString(R.string.copy_java_restore_paper_activity_632));
        desc.setGravity(Gravity.CENTER);
        page.addView(RestoreKit.setTopMargin(desc, host, 8));

        ViewGroup card = RestoreKit.createCardLayout(host);
        RestoreKit.setTopMargin(card, host, 20);
        String[] privacyHints = new String[]{
                host.getString(R.string.copy_java_restore_paper_activity_633),
                host.getString(R.string.copy_java_restore_paper_activity_634),
                host.getString(R.string.copy_java_restore_paper_activity_635)
        };
        for (int i = 0; i < privacyHints.length; i++) {
            LinearLayout row = RestoreKit.createHorizontalLayout(host);
            // TOP gravity keeps each check icon level with the first line of a caption that wraps
            // onto several lines.
            row.setGravity(Gravity.TOP);
            // Unlike the failure page's list, the first row here gets no top gap because the card
            // has no caption above it.
            RestoreKit.setTopMargin(row, host, i == 0 ? 0 : 10);
            row.addView(RestoreKit.createIcon(host, R.drawable.ic_sem_check_v2, 16, R.color.rs_ok));
            TextView hintText = RestoreKit.createCaption(host, privacyHints[i]);
            LinearLayout.LayoutParams hintParams = RestoreKit.createWeightedParams(1);
            hintParams.leftMargin = RestoreKit.dpToPx(host, 8);
            row.addView(hintText, hintParams);
            card.addView(row);
        }
        page.addView(card);

        // Consent first advances to step "A2" and then opens the gallery, in that order.
        View authBtn = host.createPrimaryButton(host.getString(R.string.copy_java_restore_paper_activity_636), 0, new View.OnClickListener() { @Override public void onClick(View v) { host.pushStep("A2", true); host.openGallery(); } });
        host.bottomPanel.addView(authBtn);

        TextView settingsBtn = host.createSecondaryButton(host.getString(R.string.copy_java_restore_paper_activity_637), 0, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // An explicit intent opens PrivacySettingsActivity, and any launch failure is
                // caught and shown as a toast.
                try { host.startActivity(new Intent(host, PrivacySettingsActivity.class)); } catch (Exception ignored) { RestoreKit.showToast(host, host.getString(R.string.copy_java_restore_paper_activity_638)); }
            }
        });
        LinearLayout.LayoutParams settingsParams = RestoreKit.createMatchWrapParams();
        settingsParams.topMargin = RestoreKit.dpToPx(host, 10);
        // The secondary button sits full width under the consent button, 10 dp below it.
        host.bottomPanel.addView(settingsBtn, settingsParams);
    }

    // ============================================================
    // G4 — 还原设置
    // ============================================================

    private static void buildRestoreOptionsScreen(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_640), null, null);
        LinearLayout page = host.createScrollContent();

        TextView tip = RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_641));
        page.addView(RestoreKit.setTopMargin(tip, host, 8));

        String[] paperSizes = new String[]{
                host.getString(R.string.copy_java_restore_paper_activity_642),
                host.getString(R.string.copy_java_restore_paper_activity_643),
                host.getString(R.string.copy_java_restore_paper_activity_644),
                host.getString(R.string.copy_java_restore_paper_activity_645)
        };
        // A one-element array lets the anonymous listeners, which can capture only final locals,
        // change the selected index. It starts at 0 to match the chip created selected when i ==
        // 0.
        final int[] selectedSize = new int[]{0};
        final LinearLayout chipRow = RestoreKit.createHorizontalLayout(host);
        RestoreKit.setTopMargin(chipRow, host, 10);
        for (int i = 0; i < paperSizes.length; i++) {
            final int index = i;
            View chip = RestoreKit.createChip(host, paperSizes[i], i == 0);
            LinearLayout.LayoutParams params = RestoreKit.createWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 8 dp left margin goes on every chip except the first, so gaps appear only
            // between chips.
            if (i > 0) params.leftMargin = RestoreKit.dpToPx(host, 8);
            // 单选：点中的选项高亮，其余恢复普通样式
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectedSize[0] = index;
                    // Every child is restyled, so exactly one chip looks selected after a click;
                    // clicking the third chip makes j == 2 true and all others false. The cast
                    // requires every child of chipRow to be a TextView, so any other view added to
                    // the row would throw ClassCastException here.
                    for (int j = 0; j < chipRow.getChildCount(); j++) {
                        TextView view = (TextView) chipRow.getChildAt(j);
                        RestoreKit.styleChip(host, view, j == index);
                    }
                }
            });
            // WRAP_CONTENT width keeps each chip only as wide as its own label.
            chipRow.addView(chip, params);
        }
        page.addView(chipRow);

        TextView idLabel = RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_646));
        page.addView(RestoreKit.setTopMargin(idLabel, host, 16));

        EditText idInput = new EditText(host);
        idInput.setHint(host.getString(R.string.copy_java_restore_paper_activity_647));
        idInput.setTextSize(15);
        idInput.setMinLines(3);
        idInput.setGravity(Gravity.TOP);
        idInput.setBackground(RestoreKit.createRoundedBackground(host, 12, RestoreKit.resolveColor(host, R.color.color_bg), RestoreKit.resolveColor(host, R.color.rs_line2), 1));
        idInput.setPadding(RestoreKit.dpToPx(host, 14), RestoreKit.dpToPx(host, 12), RestoreKit.dpToPx(host, 14), RestoreKit.dpToPx(host, 12));
        // The fixed 96 dp height, at least 3 lines and TOP gravity make typing start at the top of
        // a multi-line box.
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RestoreKit.dpToPx(host, 96));
        inputParams.topMargin = RestoreKit.dpToPx(host, 8);
        page.addView(idInput, inputParams);

        TextView photos = RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_648));
        page.addView(RestoreKit.setTopMargin(photos, host, 16));

        LinearLayout gridRow = RestoreKit.createHorizontalLayout(host);
        RestoreKit.setTopMargin(gridRow, host, 8);
        // Three fixed 76 dp squares with 10 dp gaps take 3·76 + 2·10 = 248 dp of the row before
        // the spacer.
        for (int i = 0; i < 3; i++) {
            View placeholder = new View(host);
            placeholder.setBackground(RestoreKit.createRoundedBackground(host, 12, RestoreKit.resolveColor(host, R.color.color_page_bg), RestoreKit.resolveColor(host, R.color.rs_line2), 1));
            LinearLayout.LayoutParams params = RestoreKit.createLayoutParams(RestoreKit.dpToPx(host, 76), RestoreKit.dpToPx(host, 76));
            if (i > 0) params.leftMargin = RestoreKit.dpToPx(host, 10);
            gridRow.addView(placeholder, params);
        }
        gridRow.addView(RestoreKit.createSpacer(host));
        page.addView(gridRow);

        // errorCode gets the same null-or-empty check as on the failure page, but a different
        // fallback code.
        String richNote = String.format(host.getString(R.string.copy_java_restore_paper_activity_649), host.paperState.errorCode == null || host.paperState.errorCode.length() == 0 ? "E-2103" : host.paperState.errorCode);
        page.addView(RestoreKit.setTopMargin(RestoreKit.createIconRow(host, R.drawable.ic_sem_check_v2, richNote, R.color.color_brand, R.color.rs_brand_soft, R.color.rs_brand_line), host, 16));

        View generateBtn = host.createPrimaryButton(host.getString(R.string.copy_java_restore_paper_activity_650), 0, new View.OnClickListener() {
            // Shows the toast, then calls goBack to leave this page.
            @Override public void onClick(View v) { RestoreKit.showToast(host, host.getString(R.string.copy_java_restore_paper_activity_651)); host.goBack(); }
        });
        host.bottomPanel.addView(generateBtn);
    }
}
