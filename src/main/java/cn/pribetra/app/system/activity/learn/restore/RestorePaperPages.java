/*
 * Builds the four screens of a paper export flow and picks one from a step code: export and output
 * settings, export in progress (E2), result (E3) and print preview (E4). Each builder sets the
 * title bar, fills the view returned by createScrollContent and adds its buttons to
 * activity.bottomPanel. All builders read and write the shared activity.paperState. The settings
 * page leads to E2, E2 exports and then moves to E3 or G1, and E3 leads to E4. The result and
 * print pages use tempFile when it is set and pdfFile otherwise, so the file written by E2 takes
 * precedence.
 */
package cn.pribetra.app.system.activity.learn.restore;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.RestorePaperActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 页面构建：导出与输出设置、E2 导出中、E3 结果、E4 打印预览/设置。 */
public final class RestorePaperPages {

    /**
     * Only E2, E3 and E4 are matched exactly. Any other code, including null (String.equals
     * returns false for null), falls through to the settings page.
     */
    public static void showStep(final RestorePaperActivity activity, String step) {
        if ("E2".equals(step)) {
            showProcessingPage(activity);
        } else if ("E3".equals(step)) {
            showResultPage(activity);
        } else if ("E4".equals(step)) {
            showPrintPage(activity);
        } else {
            // 其余步骤：导出与输出设置
            showFormatPage(activity);
        }
    }

    // ---------- 导出与输出设置 ----------

    private static void showFormatPage(final RestorePaperActivity activity) {
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_400), null, null);
        ViewGroup content = activity.createScrollContent();

        content.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(activity, activity.getString(R.string.copy_java_restore_paper_activity_401)), activity, 8));

        // 导出格式：3 个等宽方块（PDF / Word / 图片）
        final String[] fmtNames = {activity.getString(R.string.copy_java_restore_paper_activity_402), activity.getString(R.string.copy_java_restore_paper_activity_403), activity.getString(R.string.copy_java_restore_paper_activity_404)};
        final String[] fmtSubs = {activity.getString(R.string.copy_java_restore_paper_activity_405), activity.getString(R.string.copy_java_restore_paper_activity_406), activity.getString(R.string.copy_java_restore_paper_activity_407)};
        // The three arrays share one index, and that index is the value stored in
        // paperState.exportFormat. Reordering one array without the others mismatches icon, label
        // and saved format; highlightFormat also reads fmtIcons by the same index.
        final int[] fmtIcons = {R.drawable.ic_doc_v2, R.drawable.rs_ic_edit, R.drawable.ic_image_v2};
        LinearLayout row = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(row, activity, 10);
        // Boxes are collected in index order so highlightFormat can treat each box's list position
        // as its format index.
        final List<LinearLayout> fmtViews = new ArrayList<LinearLayout>();
        for (int i = 0; i < fmtNames.length; i++) {
            // Copies the loop counter into a final local so each click listener remembers its own
            // format index.
            final int idx = i;
            LinearLayout box = RestoreKit.createVerticalLayout(activity);
            box.setGravity(Gravity.CENTER);
            box.setPadding(RestoreKit.dpToPx(activity, 8), RestoreKit.dpToPx(activity, 12), RestoreKit.dpToPx(activity, 8), RestoreKit.dpToPx(activity, 12));
            ImageView ic = RestoreKit.createIcon(activity, fmtIcons[i], 26,
                    activity.paperState.exportFormat == i ? R.color.color_brand : R.color.rs_ink3);
            // The icon must stay the first child, because highlightFormat reads getChildAt(0) and
            // casts it to ImageView.
            box.addView(ic);
            TextView tn = RestoreKit.createBoldText(activity, fmtNames[i]);
            box.addView(RestoreKit.setTopMargin(tn, activity, 6));
            TextView ts = RestoreKit.createCaption(activity, fmtSubs[i]);
            box.addView(RestoreKit.setTopMargin(ts, activity, 2));
            fmtViews.add(box);
            RestoreKit.addPressFeedback(box);
            box.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Saves the choice in shared state and repaints all boxes in place; the page
                    // is not rebuilt.
                    activity.paperState.exportFormat = idx;
                    highlightFormat(activity, fmtViews, idx, fmtIcons);
                }
            });
            // Width 0 with weight 1 splits the row into three equal columns. Only boxes after the
            // first get a 10dp left margin, so the gaps fall between boxes.
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) pl.leftMargin = RestoreKit.dpToPx(activity, 10);
            row.addView(box, pl);
        }
        // Paints the saved selection after the loop, when every box is in fmtViews. An
        // exportFormat outside 0..2 leaves all three boxes unselected.
        highlightFormat(activity, fmtViews, activity.paperState.exportFormat, fmtIcons);
        content.addView(row);

        // 输出设置
        ViewGroup settings = RestoreKit.createListCardLayout(activity, 0);
        RestoreKit.setTopMargin(settings, activity, 14);
        String[] paperNames = {activity.getString(R.string.copy_java_restore_paper_activity_371), activity.getString(R.string.copy_java_restore_paper_activity_372), activity.getString(R.string.copy_java_restore_paper_activity_373)};
        // The subtitle indexes paperNames by paperState.paper, so paper must be 0, 1 or 2 or this
        // throws. Tapping the row moves to step D5.
        settings.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_408), paperNames[activity.paperState.paper],
                true, 0, new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.goToStep("D5");
                    }
                }));
        settings.addView(RestoreKit.createIndentedDivider(activity));
        // Toggle changes go straight into paperState and nothing is redrawn; the export step reads
        // the flags later.
        settings.addView(RestoreKit.createToggleRow(activity, activity.getString(R.string.copy_java_restore_paper_activity_409),
                activity.getString(R.string.copy_java_restore_paper_activity_410), activity.paperState.showAnswers,
                new RestoreKit.OnToggle() {
                    public void onToggle(boolean checked) {
                        activity.paperState.showAnswers = checked;
                    }
                }));
        settings.addView(RestoreKit.createIndentedDivider(activity));
        settings.addView(RestoreKit.createToggleRow(activity, activity.getString(R.string.copy_java_restore_paper_activity_411),
                activity.getString(R.string.copy_java_restore_paper_activity_412), activity.paperState.withWatermark,
                new RestoreKit.OnToggle() {
                    public void onToggle(boolean checked) {
                        activity.paperState.withWatermark = checked;
                    }
                }));
        settings.addView(RestoreKit.createIndentedDivider(activity));

        LinearLayout qrow = RestoreKit.createHorizontalLayout(activity);
        qrow.setPadding(RestoreKit.dpToPx(activity, 2), RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 2), RestoreKit.dpToPx(activity, 14));
        qrow.addView(RestoreKit.createBoldText(activity, activity.getString(R.string.copy_java_restore_paper_activity_413)), RestoreKit.createWeightedParams(1));
        // The segmented control starts at the saved quality index and writes each pick back to
        // paperState.quality.
        qrow.addView(RestoreKit.createSegmentedControl(activity, new String[]{activity.getString(R.string.copy_java_restore_paper_activity_414), activity.getString(R.string.copy_java_restore_paper_activity_415)}, activity.paperState.quality,
                new RestoreKit.OnPick() {
                    public void onPick(int i) {
                        activity.paperState.quality = i;
                    }
                }));
        settings.addView(qrow);
        content.addView(settings);

        // 安全提示
        LinearLayout trust = RestoreKit.createIconRow(activity, R.drawable.rs_ic_lock,
                activity.getString(R.string.copy_java_restore_paper_activity_416), R.color.rs_scan, R.color.rs_scan_soft, R.color.rs_scan_line);
        content.addView(RestoreKit.setTopMargin(trust, activity, 14));

        // 底部 CTA：开始导出
        File pdf = activity.paperState.pdfFile;
        // File.length returns 0 for a missing file, so sizeKb is 0 both with no file and with a
        // missing file. The division truncates to whole kilobytes.
        long sizeKb = pdf != null ? pdf.length() / 1024 : 0;
        // Any format index other than 0 or 1 is labelled as the image format.
        String fmtName = activity.paperState.exportFormat == 0 ? "PDF" : activity.paperState.exportFormat == 1 ? "Word" : "图片";
        // Rough time estimate from the file size. For sizeKb 2048: 2048/10 = 204 in long
        // arithmetic, max gives 204, 204/100f = 2.04, plus 2048/1000f = 2.048, giving about 4.09.
        // With no file: max(1, 0) = 1, 1/100f = 0.01, plus 0, giving 0.01.
        float secs = Math.max(1, sizeKb / 10) / 100f + sizeKb / 1000f;
        // The format string receives the format label first, then the seconds as a float.
        activity.bottomPanel.addView(activity.createPrimaryButton(
                String.format(activity.getString(R.string.copy_java_restore_paper_activity_417), fmtName, secs), 0,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.goToStep("E2");
                    }
                }));
    }

    // ---------- E2：导出中 ----------

    private static void showProcessingPage(final RestorePaperActivity activity) {
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_420), null, null);
        LinearLayout content = activity.createScrollContent();
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView spinner = new ImageView(activity);
        spinner.setImageResource(R.drawable.rs_ic_spark);
        spinner.setColorFilter(RestoreKit.resolveColor(activity, R.color.color_brand));
        content.addView(spinner, RestoreKit.createParamsWithTopMargin(activity, RestoreKit.dpToPx(activity, 48), RestoreKit.dpToPx(activity, 48), 24));
        // Pivots at half the view's own width and height, so the icon spins about its centre.
        RotateAnimation spin = new RotateAnimation(
                0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1200);
        // One full turn every 1200 ms, repeating with no end, and the linear interpolator keeps
        // the speed constant.
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spinner.startAnimation(spin);

        TextView title = RestoreKit.createTitleText(activity, activity.getString(R.string.copy_java_restore_paper_activity_421));
        title.setGravity(Gravity.CENTER);
        content.addView(RestoreKit.setTopMargin(title, activity, 18));

        // The second argument is at least 1 even while layoutVersion is 0 or negative.
        TextView sub = RestoreKit.createSubText(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_422), 1, Math.max(1, activity.paperState.layoutVersion)));
        sub.setGravity(Gravity.CENTER);
        content.addView(RestoreKit.setTopMargin(sub, activity, 6));

        // The progress value is fixed here and is not updated as the export runs.
        content.addView(RestoreKit.setTopMargin(RestoreKit.createProgressBar(activity, 30), activity, 18));

        // A one-element array lets the cancel listener set a flag that finishWork can read.
        // Without it, a callback arriving after the user backed out would still export and
        // navigate.
        final boolean[] cancelled = {false};
        activity.bottomPanel.addView(activity.createSecondaryButton(activity.getString(R.string.copy_java_restore_paper_activity_423), 0,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        cancelled[0] = true;
                        activity.goBack();
                    }
                }));

        // Runs once the wait or rebuild finishes and moves to the next page.
        final Runnable finishWork = new Runnable() {
            public void run() {
                // Returns early if the activity is closing or the user cancelled, so no file is
                // exported and no page is shown.
                if (activity.isFinishing() || cancelled[0]) return;
                File pdf = activity.exportPdfFile();
                // Stores the exported file, which may be null, so the E3 and E4 pages pick it over
                // pdfFile.
                activity.paperState.tempFile = pdf;
                // A null export result routes to G1; any file routes to E3.
                activity.popAndGoTo(pdf == null ? "G1" : "E3");
            }
        };
        // When enabled, rebuildPaper receives finishWork as its completion callback. Otherwise
        // finishWork is posted on the main handler after a 900 ms delay. Cancelling does not
        // remove that post; the cancelled flag makes it do nothing.
        if (activity.paperState.enabled) {
            activity.rebuildPaper(finishWork);
        } else {
            activity.mainHandler.postDelayed(finishWork, 900);
        }
    }

    // ---------- E3：导出成功 ----------

    private static void showResultPage(final RestorePaperActivity activity) {
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_430), null, null);
        LinearLayout content = activity.createScrollContent();
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(RestoreKit.createRoundedBackground(activity, 32, RestoreKit.resolveColor(activity, R.color.rs_ok_soft), 0, 0));
        badge.setLayoutParams(RestoreKit.createParamsWithTopMargin(activity, RestoreKit.dpToPx(activity, 112), RestoreKit.dpToPx(activity, 112), 16));
        ImageView ic = new ImageView(activity);
        ic.setImageResource(R.drawable.ic_sem_check_big_v2);
        badge.addView(ic, new FrameLayout.LayoutParams(RestoreKit.dpToPx(activity, 46), RestoreKit.dpToPx(activity, 46), Gravity.CENTER));
        content.addView(badge);

        TextView title = RestoreKit.createTitleText(activity, activity.getString(R.string.copy_java_restore_paper_activity_431));
        title.setGravity(Gravity.CENTER);
        content.addView(RestoreKit.setTopMargin(title, activity, 18));

        // The file is fixed when the page is built and held in a final local, so the share and
        // view listeners use this same file.
        final File pdf = activity.paperState.tempFile != null ? activity.paperState.tempFile : activity.paperState.pdfFile;
        // A fallback name is shown when there is neither an exported file nor a source file.
        String fileName = pdf != null ? pdf.getName() : "空白卷.pdf";
        // An existing file shows at least 1 KB: a 500-byte file gives 500/1024 = 0, and max raises
        // it to 1. With no file the size is 0.
        long sizeKb = pdf != null ? Math.max(1, pdf.length() / 1024) : 0;
        TextView sub = RestoreKit.createSubText(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_432), fileName, activity.paperState.layoutVersion, sizeKb));
        sub.setGravity(Gravity.CENTER);
        content.addView(RestoreKit.setTopMargin(sub, activity, 6));

        ViewGroup info = RestoreKit.createListCardLayout(activity, 0);
        RestoreKit.setTopMargin(info, activity, 18);
        // The info rows are display only; each passes false and a null click listener.
        info.addView(RestoreKit.createListItem(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_433), activity.paperState.countStemBlocks()),
                activity.getString(R.string.copy_java_restore_paper_activity_434), false, 0, null));
        info.addView(RestoreKit.createIndentedDivider(activity));
        info.addView(RestoreKit.createListItem(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_435), activity.paperState.gridSize),
                activity.getString(R.string.copy_java_restore_paper_activity_436), false, 0, null));
        info.addView(RestoreKit.createIndentedDivider(activity));
        info.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_437),
                String.format(activity.getString(R.string.copy_java_restore_paper_activity_438), activity.paperState.fontSize, activity.paperState.layoutVersion), false, 0, null));
        content.addView(info);

        activity.bottomPanel.addView(activity.createPrimaryButton(activity.getString(R.string.copy_java_restore_paper_activity_439), R.drawable.rs_ic_print,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.goToStep("E4");
                    }
                }));

        // The secondary row goes into bottomPanel after the primary button and sits 10dp below it.
        ViewGroup row2 = RestoreKit.createHorizontalLayout(activity);
        LinearLayout.LayoutParams lp = RestoreKit.createMatchWrapParams();
        lp.topMargin = RestoreKit.dpToPx(activity, 10);
        activity.bottomPanel.addView(row2, lp);
        View share = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_440), R.drawable.ic_sem_share_v2, false);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Share and view do nothing when no file was resolved.
                if (pdf != null) activity.sharePdf(pdf);
            }
        });
        View viewBtn = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_441), R.drawable.rs_ic_eye, false);
        viewBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pdf != null) activity.viewPdf(pdf);
            }
        });
        // Both buttons take equal width through weight 1 and share a 52dp height. Only the second
        // gets a left margin, which forms the gap.
        row2.addView(share, new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 52), 1));
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 52), 1);
        p2.leftMargin = RestoreKit.dpToPx(activity, 10);
        row2.addView(viewBtn, p2);
    }

    // ---------- E4：打印预览 / 设置 ----------

    private static void showPrintPage(final RestorePaperActivity activity) {
        // The title bar action does the same work as the bottom print button.
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_450), "打印", new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the result page, the file is resolved at click time, so a tempFile set
                // later is still used.
                File pdf = activity.paperState.tempFile != null ? activity.paperState.tempFile : activity.paperState.pdfFile;
                if (pdf != null) activity.printPdf(pdf);
            }
        });
        ViewGroup content = activity.createScrollContent();

        // 打印预览卡：显示渲染出的预览图
        ViewGroup preview = RestoreKit.createCardLayout(activity);
        RestoreKit.setTopMargin(preview, activity, 8);
        preview.addView(RestoreKit.createCaption(activity, activity.getString(R.string.copy_java_restore_paper_activity_451)));

        FrameLayout page = new FrameLayout(activity);
        page.setBackground(RestoreKit.createRoundedBackground(activity, 8, RestoreKit.resolveColor(activity, R.color.rs_white),
                RestoreKit.resolveColor(activity, R.color.color_hairline), 1));
        // The 600 is passed to renderPdfPreview. When it returns null, no image is added and the
        // page frame stays an empty bordered white box.
        Bitmap pageBitmap = activity.renderPdfPreview(600);
        if (pageBitmap != null) {
            ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(pageBitmap);
            page.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // The preview frame fills the card's width at a fixed 380dp height, and FIT_CENTER keeps
        // the whole page visible inside it.
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, RestoreKit.dpToPx(activity, 380));
        preview.addView(RestoreKit.setTopMargin(page, activity, 10), plp);
        content.addView(preview);

        // 打印设置
        ViewGroup settings = RestoreKit.createListCardLayout(activity, 0);
        RestoreKit.setTopMargin(settings, activity, 12);
        // The print settings rows are static text with no click listeners.
        settings.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_452),
                activity.getString(R.string.copy_java_restore_paper_activity_453), true, 0, null));
        settings.addView(RestoreKit.createIndentedDivider(activity));
        settings.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_454),
                activity.getString(R.string.copy_java_restore_paper_activity_455), false, 0, null));
        settings.addView(RestoreKit.createIndentedDivider(activity));

        LinearLayout srow = RestoreKit.createHorizontalLayout(activity);
        srow.setPadding(RestoreKit.dpToPx(activity, 2), RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 2), RestoreKit.dpToPx(activity, 14));
        srow.addView(RestoreKit.createBoldText(activity, activity.getString(R.string.copy_java_restore_paper_activity_456)), RestoreKit.createWeightedParams(1));
        srow.addView(RestoreKit.createSegmentedControl(activity, new String[]{activity.getString(R.string.copy_java_restore_paper_activity_457), activity.getString(R.string.copy_java_restore_paper_activity_458)}, 0, null));
        settings.addView(srow);
        settings.addView(RestoreKit.createIndentedDivider(activity));
        settings.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_459),
                activity.getString(R.string.copy_java_restore_paper_activity_460), false, 0, null));
        content.addView(settings);

        // 提示
        LinearLayout note = RestoreKit.createIconRow(activity, R.drawable.rs_ic_print,
                activity.getString(R.string.copy_java_restore_paper_activity_461), R.color.rs_scan, R.color.rs_scan_soft, R.color.rs_scan_line);
        content.addView(RestoreKit.setTopMargin(note, activity, 12));

        // 底部 CTA：打印
        activity.bottomPanel.addView(activity.createPrimaryButton(activity.getString(R.string.copy_java_restore_paper_activity_462), R.drawable.rs_ic_print,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Uses the same tempFile-then-pdfFile fallback as the title action and
                        // does nothing when both are null.
                        File pdf = activity.paperState.tempFile != null ? activity.paperState.tempFile : activity.paperState.pdfFile;
                        if (pdf != null) activity.printPdf(pdf);
                    }
                }));
    }

    /**
     * Repaints every format box by comparing its list position with idx. The match gets a soft
     * brand fill, a 2-wide brand border and a brand icon tint. The others get a paper fill, a
     * 1-wide hairline border and an ink tint. An idx that matches no position leaves all boxes
     * unselected. The icons argument is not read here.
     */
    private static void highlightFormat(RestorePaperActivity activity, List<LinearLayout> views, int idx, int[] icons) {
        for (int i = 0; i < views.size(); i++) {
            LinearLayout box = views.get(i);
            boolean on = i == idx;
            box.setBackground(RestoreKit.createRoundedBackground(activity, 16,
                    RestoreKit.resolveColor(activity, on ? R.color.rs_brand_soft : R.color.rs_paper),
                    RestoreKit.resolveColor(activity, on ? R.color.color_brand : R.color.color_hairline), on ? 2 : 1));
            // Depends on the icon being child 0 of each box, as built in showFormatPage.
            ImageView ic = (ImageView) box.getChildAt(0);
            ic.setColorFilter(RestoreKit.resolveColor(activity, on ? R.color.color_brand : R.color.rs_ink3));
        }
    }

}
