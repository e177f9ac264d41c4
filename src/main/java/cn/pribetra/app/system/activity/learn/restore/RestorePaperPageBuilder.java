/*
 * Builds one of two screens of the restore-paper flow into the host activity, picked by a step
 * code: "H2" gives the settings page, and any other value, null included, gives the preview page.
 * Each page sets its title through setTitleAndAction, fills the scroll container returned by
 * createScrollContent, and builds cards, rows and margins with RestoreKit helpers. The preview
 * page shows a rendered PDF bitmap, or placeholder bars when there is none, and puts a button in
 * the host's bottomPanel that moves to "H2". The settings page reads the host's shared paperState
 * to show current values. Each change is written back to paperState and persisted at once with
 * RestorePaperStore.saveSettings, and other rows move to further steps through goToStep.
 */
package cn.pribetra.app.system.activity.learn.restore;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.RestorePaperActivity;

public final class RestorePaperPageBuilder {
    public static void show(RestorePaperActivity host, String step) {
        // The constant comes first in equals, so a null step does not throw and falls through to
        // the preview page.
        if ("H2".equals(step)) {
            buildSettingsPage(host);
            return;
        }
        buildPreviewPage(host);
    }

    private static void buildPreviewPage(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_700), null, null);
        ViewGroup content = host.createScrollContent();
        content.addView(RestoreKit.setTopMargin(RestoreKit.createSubText(host, host.getString(R.string.copy_java_restore_paper_activity_701)), host, 8));

        ViewGroup previewCard = RestoreKit.createCardLayout(host);
        RestoreKit.setTopMargin(previewCard, host, 12);
        previewCard.addView(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_702)));

        FrameLayout previewFrame = new FrameLayout(host);
        previewFrame.setBackground(RestoreKit
                .createRoundedBackground(host, 8, RestoreKit.resolveColor(host, R.color.rs_white), RestoreKit.resolveColor(host, R.color.color_hairline), 1));
        // A null bitmap selects the placeholder branch below, so the frame is never left empty.
        Bitmap preview = host.renderPdfPreview(700);
        if (preview != null) {
            ImageView img = new ImageView(host);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setImageBitmap(preview);
            // Passing -1 for both sizes makes the image fill the frame, and FIT_CENTER keeps its
            // aspect ratio inside it.
            previewFrame.addView(img, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // Placeholder lines shown when no preview bitmap is available
            LinearLayout fake = RestoreKit.createVerticalLayout(host);
            fake.setPadding(RestoreKit.dpToPx(host, 16), RestoreKit.dpToPx(host, 16), RestoreKit.dpToPx(host, 16), RestoreKit.dpToPx(host, 16));
            // Each entry divided by 100 becomes a bar's layout weight, so 55 gives a weight of
            // 0.55 and 80 gives 0.8. The array length sets how many bars are drawn, six here.
            int[] widths = new int[] { 55, 80, 80, 62, 80, 45 };
            for (int i = 0; i < widths.length; i++) {
                View line = new View(host);
                line.setBackground(
                        RestoreKit.createRoundedBackground(host, 5, RestoreKit.resolveColor(host, R.color.rs_preview_line), 0, 0));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(host, 10));
                lp.weight = widths[i] / 100f;
                RestoreKit.setTopMargin(line, host, i == 0 ? 0 : 10);
                fake.addView(line, lp);
            }
            previewFrame.addView(fake, new FrameLayout.LayoutParams(-1, -1));
        }
        // The frame is full width with a fixed height of 300 dp, whether it holds the bitmap or
        // the placeholder bars.
        LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(-1, RestoreKit.dpToPx(host, 300));
        RestoreKit.setTopMargin(previewFrame, host, 10);
        previewCard.addView(previewFrame, frameLp);
        content.addView(previewCard);

        View advice = RestoreKit.createIconRow(host, R.drawable.rs_ic_layers, host.getString(R.string.copy_java_restore_paper_activity_703),
                R.color.rs_scan, R.color.rs_scan_soft, R.color.rs_scan_line);
        content.addView(RestoreKit.setTopMargin(advice, host, 12));

        ViewGroup optCard = RestoreKit.createListCardLayout(host, 0);
        RestoreKit.setTopMargin(optCard, host, 12);
        LinearLayout optRow = RestoreKit.createHorizontalLayout(host);
        optRow.setPadding(RestoreKit.dpToPx(host, 2), RestoreKit.dpToPx(host, 14), RestoreKit.dpToPx(host, 2), RestoreKit.dpToPx(host, 14));
        LinearLayout optText = RestoreKit.createVerticalLayout(host);
        optText.setLayoutParams(RestoreKit.createWeightedParams(1));
        optText.addView(RestoreKit.createBoldText(host, host.getString(R.string.copy_java_restore_paper_activity_704)));
        optText.addView(
                RestoreKit.setTopMargin(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_705)), host,
                        3));
        optRow.addView(optText);
        // The switch starts from the system night-mode flag and gets a null listener. Tapping the
        // row below only shows a toast, so nothing on this page changes paperState.
        optRow.addView(RestoreKit.createToggleSwitch(host, isDarkMode(host), null));
        optCard.addView(optRow);
        RestoreKit.addPressFeedback(optRow);
        optRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestoreKit.showToast(host, host.getString(R.string.copy_java_restore_paper_activity_708));
            }
        });
        content.addView(optCard);

        // This button sits in the host's bottom panel rather than in the scroll content, and
        // tapping it moves the flow to the settings step "H2".
        View secondary = host.createSecondaryButton(host.getString(R.string.copy_java_restore_paper_activity_707), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.goToStep("H2");
            }
        });
        host.bottomPanel.addView(secondary);
    }

    private static void buildSettingsPage(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_710), null, null);
        ViewGroup content = host.createScrollContent();
        content.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_711)), host, 8));

        ViewGroup outCard = RestoreKit.createListCardLayout(host, 0);
        RestoreKit.setTopMargin(outCard, host, 8);
        LinearLayout formatRow = RestoreKit.createHorizontalLayout(host);
        formatRow.setPadding(RestoreKit.dpToPx(host, 2), RestoreKit.dpToPx(host, 14), RestoreKit.dpToPx(host, 2), RestoreKit.dpToPx(host, 14));
        formatRow.addView(RestoreKit.createBoldText(host, host.getString(R.string.copy_java_restore_paper_activity_712)),
                RestoreKit.createWeightedParams(1));
        // Index 1 is selected only when exportFormat equals 1. Any other stored value, for example
        // 2, shows index 0, the first option.
        formatRow.addView(RestoreKit.createSegmentedControl(host, new String[] { "PDF", "Word" },
                host.paperState.exportFormat == 1 ? 1 : 0, new RestoreKit.OnPick() {
                    @Override
                    public void onPick(int i) {
                        // The picked index is stored as the format as is, and the whole settings
                        // set is written through saveSettings at once, not only this field.
                        host.paperState.exportFormat = i;
                        RestorePaperStore.saveSettings(host, host.paperState);
                    }
                }));
        outCard.addView(formatRow);
        outCard.addView(RestoreKit.createIndentedDivider(host));

        // The four names line up with paperState.layout values 0 to 3, and the current value picks
        // the name shown as this row's value.
        final String[] layoutNames = new String[] { host.getString(R.string.copy_java_restore_paper_activity_332), host.getString(R.string.copy_java_restore_paper_activity_333), host.getString(R.string.copy_java_restore_paper_activity_334), host.getString(R.string.copy_java_restore_paper_activity_335) };
        outCard.addView(RestoreKit.createListItem(host, host.getString(R.string.copy_java_restore_paper_activity_713), layoutNames[host.paperState.layout], true, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.goToStep("D3");
            }
        }));
        outCard.addView(RestoreKit.createIndentedDivider(host));

        // This row reuses the preview page's title and subtitle strings, and a tap sends the flow
        // to step "H1".
        outCard.addView(RestoreKit.createListItem(host, host.getString(R.string.copy_java_restore_paper_activity_700), host.getString(R.string.copy_java_restore_paper_activity_705), true, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.goToStep("H1");
            }
        }));
        outCard.addView(RestoreKit.createIndentedDivider(host));

        // The three names line up with paperState.paper values 0 to 2. A tap on this row goes to
        // step "D5".
        final String[] paperNames = new String[] { host.getString(R.string.copy_java_restore_paper_activity_371), host.getString(R.string.copy_java_restore_paper_activity_372), host.getString(R.string.copy_java_restore_paper_activity_373) };
        outCard.addView(RestoreKit.createListItem(host, host.getString(R.string.copy_java_restore_paper_activity_408), paperNames[host.paperState.paper], true, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.goToStep("D5");
            }
        }));
        content.addView(outCard);

        content.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_714)), host, 16));
        ViewGroup opt1 = RestoreKit.createListCardLayout(host, 0);
        RestoreKit.setTopMargin(opt1, host, 8);
        // Each of the three toggle rows below follows the same pattern: it starts from a
        // paperState flag, writes the new value back on a change, and saves all settings right
        // away.
        opt1.addView(RestoreKit.createToggleRow(host, host.getString(R.string.copy_java_restore_paper_activity_715), host.getString(R.string.copy_java_restore_paper_activity_716), host.paperState.autoConfirm, new RestoreKit.OnToggle() {
            @Override
            public void onToggle(boolean on) {
                host.paperState.autoConfirm = on;
                RestorePaperStore.saveSettings(host, host.paperState);
            }
        }));
        opt1.addView(RestoreKit.createIndentedDivider(host));
        opt1.addView(RestoreKit.createToggleRow(host, host.getString(R.string.copy_java_restore_paper_activity_717), null, host.paperState.autoExport, new RestoreKit.OnToggle() {
            @Override
            public void onToggle(boolean on) {
                host.paperState.autoExport = on;
                RestorePaperStore.saveSettings(host, host.paperState);
            }
        }));
        opt1.addView(RestoreKit.createIndentedDivider(host));
        opt1.addView(RestoreKit.createToggleRow(host, host.getString(R.string.copy_java_restore_paper_activity_718), null, host.paperState.wifiOnly, new RestoreKit.OnToggle() {
            @Override
            public void onToggle(boolean on) {
                host.paperState.wifiOnly = on;
                RestorePaperStore.saveSettings(host, host.paperState);
            }
        }));
        content.addView(opt1);

        content.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_719)), host, 16));
        ViewGroup stCard = RestoreKit.createListCardLayout(host, 0);
        RestoreKit.setTopMargin(stCard, host, 8);
        // Integer division rounds down, so 1536 bytes shows as 1 and anything under 1024 bytes
        // shows as 0.
        long kb = RestorePaperStore.cacheSize(host) / 1024;
        stCard.addView(RestoreKit.createListItem(host, host.getString(R.string.copy_java_restore_paper_activity_720), String.format(host.getString(R.string.copy_java_restore_paper_activity_721), kb), false, 0, null));
        stCard.addView(RestoreKit.createIndentedDivider(host));
        stCard.addView(RestoreKit.createListItem(host, host.getString(R.string.copy_java_restore_paper_activity_722), null, true, R.color.rs_danger, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true keeps files whose names end in ".pdf", so only the other cached
                // files are deleted. The flow then dispatches "H2", the step this page is built
                // for.
                RestorePaperStore.clearCache(host, true);
                RestoreKit.showToast(host, host.getString(R.string.copy_java_restore_paper_activity_723));
                host.dispatchStep("H2");
            }
        }));
        content.addView(stCard);

        ViewGroup actions = RestoreKit.createListCardLayout(host, 0);
        RestoreKit.setTopMargin(actions, host, 12);
        // The two action rows lead to steps "A1" and "A4". Neither of them touches paperState.
        actions.addView(RestoreKit.createListItem(host, host.getString(R.string.copy_java_restore_paper_activity_010), null, true, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.goToStep("A1");
            }
        }));
        actions.addView(RestoreKit.createIndentedDivider(host));
        actions.addView(RestoreKit.createListItem(host, host.getString(R.string.copy_java_restore_paper_activity_724), null, true, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.goToStep("A4");
            }
        }));
        content.addView(actions);
    }

    private static boolean isDarkMode(RestorePaperActivity host) {
        // Masking uiMode keeps only the night bits. Only UI_MODE_NIGHT_YES counts as dark, so the
        // "no" and "undefined" states both return false.
        int mask = host.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return mask == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

}
