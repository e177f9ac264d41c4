/*
 * Builds the screens of a paper-restore flow inside a RestorePaperActivity, one static builder per
 * step code, each filling the activity's title bar, scroll content and bottom panel. showStage is
 * the dispatcher. The builders read and write the shared activity.paperState, chiefly its block
 * list with each block's text and selected flag. The progress step keeps a Runnable reposting
 * itself on the activity's mainHandler until the step changes or the activity finishes. Tapping a
 * review card or entering C4 opens showItemEditor. Its bottom sheet is kept in activity.dialog,
 * writes the edited text back into the block, then asks the activity to rebuild the paper before
 * returning to C3 or going back.
 */
package cn.pribetra.app.system.activity.learn.restore;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.RestorePaperActivity;

/**
 * Holds only static methods. Each one takes the activity and works directly on its views and
 * paperState, so nothing is stored between calls.
 */
public final class RestorePaperViews {
    /**
     * Package-visible route to dismissDialog. It closes activity.dialog only when it is set and
     * showing, and ignores any exception from doing so.
     */
    static void hideDialog(RestorePaperActivity activity) {
        dismissDialog(activity);
    }

    /**
     * Step codes are compared with equals on the constant, so a null step does not throw. Any step
     * other than C1, C3 or C4, for example "D1" or null, falls through to the result screen.
     */
    public static void showStage(RestorePaperActivity activity, String step) {
        if ("C1".equals(step)) {
            showProgressStage(activity);
        } else if ("C3".equals(step)) {
            showReviewStage(activity);
        } else if ("C4".equals(step)) {
            showEditStage(activity);
        } else {
            showResultStage(activity);
        }
    }

    /**
     * Progress screen: a spinning icon, a headline, a seconds readout and a progress bar. Below
     * them sit a four-row checklist with only the first row marked done, a caption, and a
     * secondary button that finishes the activity. Its last step starts the tick that animates the
     * bar.
     */
    private static void showProgressStage(final RestorePaperActivity activity) {
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_200), null, null);
        LinearLayout content = activity.createScrollContent();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        final ImageView spark = new ImageView(activity);
        spark.setImageResource(R.drawable.rs_ic_spark);
        spark.setColorFilter(RestoreKit.resolveColor(activity, R.color.color_brand));
        content.addView(spark, RestoreKit.createLayoutParams(RestoreKit.dpToPx(activity, 56), RestoreKit.dpToPx(activity, 56)));
        // Pivots at half the view's own width and height, so the icon spins about its centre. One
        // full turn takes 1400 ms, repeats forever and runs at constant speed because of the
        // linear interpolator.
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1400);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spark.startAnimation(spin);
        TextView message = RestoreKit.createHeadline(activity, activity.getString(R.string.copy_java_restore_paper_activity_201));
        message.setGravity(Gravity.CENTER);
        content.addView(RestoreKit.setTopMargin(message, activity, 20));
        final TextView percent = RestoreKit.createSubText(activity, "");
        percent.setGravity(Gravity.CENTER);
        content.addView(RestoreKit.setTopMargin(percent, activity, 6));
        LinearLayout progressTrack = RestoreKit.createHorizontalLayout(activity);
        progressTrack.setBackground(RestoreKit.createRoundedBackground(activity, 99, RestoreKit.resolveColor(activity, R.color.color_page_bg), 0, 0));
        RestoreKit.setTopMargin(progressTrack, activity, 18);
        final View progressFill = new View(activity);
        progressFill.setBackground(RestoreKit.createRoundedBackground(activity, 99, RestoreKit.resolveColor(activity, R.color.color_brand), 0, 0));
        // One-element array holding the starting fill of 8 percent. It is read only once, for the
        // initial weight; later updates come from the tick's own formula.
        final int[] target = new int[] {8};
        // With weightSum 1 and a child width of 0, the fill's weight is the fraction of the track
        // it covers. Weight 0.08 therefore paints 8 percent of the bar.
        progressTrack.setWeightSum(1f);
        progressTrack.addView(progressFill, new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 8), target[0] / 100f));
        content.addView(progressTrack);
        ViewGroup tasks = RestoreKit.createListCardLayout(activity, 0);
        RestoreKit.setTopMargin(tasks, activity, 22);
        tasks.addView(createCheckRow(activity, R.string.copy_java_restore_paper_activity_202, R.string.copy_java_restore_paper_activity_203, true));
        tasks.addView(RestoreKit.createIndentedDivider(activity));
        tasks.addView(createCheckRow(activity, R.string.copy_java_restore_paper_activity_204, R.string.copy_java_restore_paper_activity_205, false));
        tasks.addView(RestoreKit.createIndentedDivider(activity));
        tasks.addView(createCheckRow(activity, R.string.copy_java_restore_paper_activity_206, R.string.copy_java_restore_paper_activity_207, false));
        tasks.addView(RestoreKit.createIndentedDivider(activity));
        tasks.addView(createCheckRow(activity, R.string.copy_java_restore_paper_activity_208, R.string.copy_java_restore_paper_activity_209, false));
        content.addView(tasks);
        TextView powered = RestoreKit.createCaption(activity, activity.getString(R.string.copy_java_restore_paper_activity_210));
        powered.setGravity(Gravity.CENTER);
        content.addView(RestoreKit.setTopMargin(powered, activity, 16));
        // Finishing the activity also ends the tick loop, because the tick checks isFinishing
        // before doing anything.
        activity.bottomPanel.addView(activity.createSecondaryButton(activity.getString(R.string.copy_java_restore_paper_activity_211), 0, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.finish(); }
        }));
        // Runs every 500 ms on the main handler. It rewrites the seconds text and widens the fill
        // according to elapsed seconds, so the bar follows wall time rather than real work.
        Runnable tick = new Runnable() {
            @Override public void run() {
                // This guard is the loop's only exit. Once the step is no longer C1 or the
                // activity is finishing, the runnable returns without reposting, so it stops
                // touching views that are no longer shown.
                if (activity.isFinishing() || !"C1".equals(activity.currentStep())) return;
                long elapsed = activity.elapsedSeconds();
                percent.setText(String.format(activity.getString(R.string.copy_java_restore_paper_activity_212), elapsed));
                // Starts at 8 and grows 3.2 points per second, with the cast dropping the fraction
                // and the cap holding the bar at 92. At 10 s the fill is 8 + 32 = 40, a weight of
                // 0.40. At 26 s it is 91.2, shown as 91. From 27 s (94.4) it stays at 92.
                int next = (int) Math.min(92, 8 + elapsed * 3.2);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressFill.getLayoutParams();
                params.weight = next / 100f;
                progressFill.setLayoutParams(params);
                // Reposts itself. The first run comes from the immediate post below, so the text
                // and bar update at once and then every half second.
                activity.mainHandler.postDelayed(this, 500);
            }
        };
        activity.mainHandler.post(tick);
    }

    /**
     * Result screen. Its title action reopens the camera. A two-segment control switches the
     * compare preview, and a stats card links to D1 and D2. The bottom panel holds a primary
     * button to review (C3) plus two half-width buttons to D3 and E1.
     */
    private static void showResultStage(final RestorePaperActivity activity) {
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_220), "重拍", new View.OnClickListener() {
            @Override public void onClick(View v) { activity.openCamera(); }
        });
        LinearLayout content = activity.createScrollContent();
        LinearLayout controls = RestoreKit.createHorizontalLayout(activity);
        LinearLayout.LayoutParams controlsParams = RestoreKit.createWidthParams(LinearLayout.LayoutParams.WRAP_CONTENT);
        // The segmented control is created with a null listener. Its segment listeners are
        // attached further down by reaching into this row's first child.
        controls.addView(RestoreKit.createSegmentedControl(activity, new String[] {activity.getString(R.string.copy_java_restore_paper_activity_221), activity.getString(R.string.copy_java_restore_paper_activity_222)}, 0, null), controlsParams);
        controls.addView(RestoreKit.createSpacer(activity));
        controls.addView(RestoreKit.createBadge(activity, activity.getString(R.string.copy_java_restore_paper_activity_223), R.color.rs_scan, R.color.rs_scan_soft, R.drawable.ic_ai_spark_v2));
        content.addView(RestoreKit.setTopMargin(controls, activity, 8));
        // Fed two bitmaps from the activity: the paper bitmap and a rendered PDF preview.
        final app.restore.ComparePreviewView comparePreview = new app.restore.ComparePreviewView(activity);
        comparePreview.setBitmaps(activity.getPaperBitmap(1200), activity.renderPdfPreview(900));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RestoreKit.dpToPx(activity, 420));
        previewParams.topMargin = RestoreKit.dpToPx(activity, 12);
        content.addView(comparePreview, previewParams);
        // Depends on the segmented control being the first child of controls and being a
        // LinearLayout whose children are TextViews. The casts here and in the click handler throw
        // ClassCastException if that layout changes.
        final LinearLayout segmentGroup = (LinearLayout) controls.getChildAt(0);
        for (int i = 0; i < segmentGroup.getChildCount(); i++) {
            final int index = i;
            segmentGroup.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Only the segment at index 1 turns showRestoredOnly on; tapping index 0 turns
                    // it off again.
                    comparePreview.setShowRestoredOnly(index == 1);
                    // Restyles every segment on each tap so that only the tapped one has the
                    // filled background, main text colour and bold face. The rest get a
                    // transparent background, sub colour and normal weight.
                    for (int j = 0; j < segmentGroup.getChildCount(); j++) {
                        TextView child = (TextView) segmentGroup.getChildAt(j);
                        boolean selected = j == index;
                        child.setBackground(RestoreKit.createRoundedBackground(activity, 9, selected ? RestoreKit.resolveColor(activity, R.color.color_bg) : Color.TRANSPARENT, 0, 0));
                        child.setTextColor(RestoreKit.resolveColor(activity, selected ? R.color.color_text_main : R.color.color_text_sub));
                        child.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
                    }
                }
            });
        }
        TextView hint = RestoreKit.createCaption(activity, activity.getString(R.string.copy_java_restore_paper_activity_224));
        hint.setGravity(Gravity.CENTER);
        content.addView(RestoreKit.setTopMargin(hint, activity, 10));
        ViewGroup stats = RestoreKit.createListCardLayout(activity, 0);
        RestoreKit.setTopMargin(stats, activity, 14);
        stats.addView(RestoreKit.createListItem(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_225), activity.paperState.countStemBlocks()), activity.getString(R.string.copy_java_restore_paper_activity_226), false, 0, null));
        stats.addView(RestoreKit.createIndentedDivider(activity));
        // The subtitle resource depends only on whether gridSize is positive, so zero and negative
        // values share one text. Tapping the row moves to step D1.
        stats.addView(RestoreKit.createListItem(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_227), activity.paperState.gridSize), activity.getString(activity.paperState.gridSize > 0 ? R.string.copy_java_restore_paper_activity_228 : R.string.copy_java_restore_paper_activity_229), true, 0, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.goToStep("D1"); }
        }));
        stats.addView(RestoreKit.createIndentedDivider(activity));
        stats.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_310), null, true, 0, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.goToStep("D2"); }
        }));
        content.addView(stats);
        // The label's count comes from countFilledBlocks at build time. It updates only when this
        // screen is built again.
        activity.bottomPanel.addView(activity.createPrimaryButton(String.format(activity.getString(R.string.copy_java_restore_paper_activity_230), activity.paperState.countFilledBlocks()), R.drawable.rs_ic_edit, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.goToStep("C3"); }
        }));
        // Two buttons share the row equally (width 0, weight 1 each), each 52 dp tall, with a 10
        // dp gap before the second.
        LinearLayout actions = RestoreKit.createHorizontalLayout(activity);
        LinearLayout.LayoutParams actionParams = RestoreKit.createMatchWrapParams();
        actionParams.topMargin = RestoreKit.dpToPx(activity, 10);
        activity.bottomPanel.addView(actions, actionParams);
        View similar = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_231), R.drawable.rs_ic_layers, false);
        similar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { activity.goToStep("D3"); } });
        View next = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_232), R.drawable.ic_sem_download_v2, false);
        next.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { activity.goToStep("E1"); } });
        actions.addView(similar, new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 52), 1f));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 52), 1f);
        nextParams.leftMargin = RestoreKit.dpToPx(activity, 10);
        actions.addView(next, nextParams);
    }

    /**
     * Review screen. Every block with non-blank text becomes a tappable card with a confirmed or
     * pending badge. A blank block of type "img" becomes a placeholder card, and other blank
     * blocks are skipped. The title action confirms all blocks at once.
     */
    private static void showReviewStage(final RestorePaperActivity activity) {
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_240), "全部确认", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Marks every block confirmed, including blank ones, then re-enters step C3
                // through the activity so the screen shows the new flags.
                for (RestorePaperState.Block block : activity.paperState.blocks) block.selected = true;
                RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_241));
                activity.dispatchStep("C3");
            }
        });
        LinearLayout content = activity.createScrollContent();
        LinearLayout summary = RestoreKit.createHorizontalLayout(activity);
        // The pending figure comes from countUnfinished, which is capped at 3. The caption never
        // shows more than 3 even when more blocks are pending.
        summary.addView(RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_242), activity.paperState.countFilledBlocks(), countUnfinished(activity))));
        summary.addView(RestoreKit.createSpacer(activity));
        int unfinished = countUnfinished(activity);
        // The warning badge appears only when at least one non-blank block is still unconfirmed.
        if (unfinished > 0) summary.addView(RestoreKit.createBadge(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_243), unfinished), R.color.rs_warn, R.color.rs_warn_soft, R.drawable.rs_ic_alert));
        content.addView(RestoreKit.setTopMargin(summary, activity, 8));
        // Counts every block, blank ones included, so a card's number is its position in the block
        // list. For blocks [text, blank img, blank stem, text], the cards show 1 and 4, the
        // placeholder shows 2, and 3 is missing.
        int index = 0;
        for (final RestorePaperState.Block block : activity.paperState.blocks) {
            index++;
            if (block.text == null || block.text.trim().length() == 0) {
                if ("img".equals(block.type)) {
                    content.addView(createImagePlaceholder(activity, index));
                }
                continue;
            }
            final LinearLayout card = RestoreKit.createCardLayout(activity);
            LinearLayout.LayoutParams cardParams = RestoreKit.createMatchWrapParams();
            cardParams.topMargin = RestoreKit.dpToPx(activity, 10);
            content.addView(card, cardParams);
            // Outlines in the warning colour only the unconfirmed card that comes first among
            // pending blocks. The unfinished check skips the list walk in isFirstPending when
            // nothing is pending.
            if (!block.selected && unfinished > 0 && isFirstPending(activity, block)) {
                card.setBackground(RestoreKit.createRoundedBackground(activity, 20, RestoreKit.resolveColor(activity, R.color.rs_paper), RestoreKit.resolveColor(activity, R.color.rs_warn), 1));
            }
            LinearLayout head = RestoreKit.createHorizontalLayout(activity);
            head.addView(RestoreKit.createBadge(activity, activity.getString(block.selected ? R.string.copy_java_restore_paper_activity_244 : R.string.copy_java_restore_paper_activity_245), block.selected ? R.color.rs_ok : R.color.rs_warn, block.selected ? R.color.rs_ok_soft : R.color.rs_warn_soft, block.selected ? R.drawable.ic_sem_check_v2 : R.drawable.rs_ic_alert));
            TextView order = RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_246), index));
            LinearLayout.LayoutParams orderParams = RestoreKit.createWidthParams(LinearLayout.LayoutParams.WRAP_CONTENT);
            orderParams.leftMargin = RestoreKit.dpToPx(activity, 8);
            head.addView(order, orderParams);
            head.addView(RestoreKit.createSpacer(activity));
            head.addView(RestoreKit.createIcon(activity, R.drawable.rs_ic_edit, 18, R.color.rs_ink3));
            card.addView(head);
            TextView text = RestoreKit.createTextView(activity, block.text, 14.5f, R.color.color_text_main, false);
            text.setLineSpacing(RestoreKit.dpToPx(activity, 3), 1f);
            card.addView(RestoreKit.setTopMargin(text, activity, 8));
            RestoreKit.addPressFeedback(card);
            // A final copy of the running counter, because the listener must capture a value that
            // index will not overwrite on the next pass.
            final int itemNumber = index;
            card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showItemEditor(activity, block, itemNumber); } });
        }
        activity.bottomPanel.addView(activity.createPrimaryButton(activity.getString(R.string.copy_java_restore_paper_activity_247), R.drawable.rs_ic_layers, new View.OnClickListener() { @Override public void onClick(View v) { activity.goToStep("D3"); } }));
    }

    /**
     * Opens the editor on the first block with text, always labelled item 1. The C4 branch inside
     * showItemEditor then draws the page behind the sheet.
     */
    private static void showEditStage(final RestorePaperActivity activity) {
        final RestorePaperState.Block block = findOrCreateFirstItem(activity);
        showItemEditor(activity, block, 1);
    }

    // Bottom sheet for editing the text of one block.
    private static void showItemEditor(final RestorePaperActivity activity, final RestorePaperState.Block block, int itemNumber) {
        // Sheet layout from top to bottom: a header showing the item number against the count of
        // stem blocks, the text field, a row of insert chips, a hint row, and reset and save
        // buttons.
        final ViewGroup sheet = RestoreKit.createVerticalLayout(activity);
        LinearLayout head = RestoreKit.createHorizontalLayout(activity);
        head.addView(RestoreKit.createTitleText(activity, activity.getString(R.string.copy_java_restore_paper_activity_250)));
        head.addView(RestoreKit.createSpacer(activity));
        head.addView(RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_251), itemNumber, activity.paperState.countStemBlocks())));
        sheet.addView(head);
        final EditText edit = new EditText(activity);
        edit.setText(block.text);
        edit.setTextSize(15);
        // A text class with the multi-line flag, so the field accepts line breaks instead of
        // treating Enter as done.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit.setBackground(RestoreKit.createRoundedBackground(activity, 12, RestoreKit.resolveColor(activity, R.color.color_bg), RestoreKit.resolveColor(activity, R.color.color_brand), 2));
        edit.setPadding(RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 12), RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 12));
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editParams.topMargin = RestoreKit.dpToPx(activity, 12);
        edit.setLayoutParams(editParams);
        sheet.addView(edit);
        LinearLayout chips = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(chips, activity, 10);
        // Four chips. The first label comes from a resource; the other three are literal symbols
        // inserted as written.
        String[] labels = new String[] {activity.getString(R.string.copy_java_restore_paper_activity_252), "x²", "√", "a/b"};
        for (int i = 0; i < labels.length; i++) {
            final String label = labels[i];
            View chip = RestoreKit.createChip(activity, label, false);
            LinearLayout.LayoutParams chipParams = RestoreKit.createWidthParams(LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) chipParams.leftMargin = RestoreKit.dpToPx(activity, 8);
            chip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Only a label equal to the literal "插入公式" inserts "f(x)=". Every other chip
                // inserts its own label, so tapping "√" inserts "√".
                String inserted = "插入公式".equals(label) ? "f(x)=" : label;
                // getSelectionStart gives -1 when the field has no cursor. Clamping to 0 then
                // inserts at the start instead of passing a negative index to insert.
                int cursor = Math.max(0, edit.getSelectionStart());
                edit.getText().insert(cursor, inserted);
            } });
            chips.addView(chip, chipParams);
        }
        sheet.addView(chips);
        sheet.addView(RestoreKit.setTopMargin(RestoreKit.createIconRow(activity, R.drawable.ic_ai_spark_v2, activity.getString(R.string.copy_java_restore_paper_activity_253), R.color.color_brand, R.color.rs_brand_soft, R.color.rs_brand_line), activity, 14));
        LinearLayout actions = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(actions, activity, 16);
        View reset = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_254), 0, false);
        // Captured when the sheet opens, so Reset brings back the text from before this editing
        // session, not the last typed value.
        final String original = block.text;
        reset.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { edit.setText(original); } });
        View save = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_255), 0, true);
        // Order matters here. The block is updated and marked confirmed and the paper state
        // enabled before the sheet is dismissed, so the rebuild that follows sees the new text.
        save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            block.text = edit.getText().toString();
            block.selected = true;
            activity.paperState.enabled = true;
            hideDialog(activity);
            // The toast and navigation live in the Runnable handed to rebuildPaper, so they run
            // whenever the activity calls it rather than at this point.
            activity.rebuildPaper(new Runnable() { @Override public void run() {
                RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_256));
                // When the editor was opened by step C4 it goes back; when opened from a review
                // card it re-enters C3 so the card list reflects the saved text.
                if ("C4".equals(activity.currentStep())) activity.goBack();
                else activity.dispatchStep("C3");
            } });
        } });
        // Widths split by weight, 1 for reset and 1.4 for save. Save gets about 1.4 / 2.4 ≈ 58
        // percent of the row, less its 10 dp margin.
        actions.addView(reset, new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 52), 1f));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 52), 1.4f);
        saveParams.leftMargin = RestoreKit.dpToPx(activity, 10);
        actions.addView(save, saveParams);
        sheet.addView(actions);
        // Kept on the activity so hideDialog and dismissDialog can later close this sheet.
        activity.dialog = RestoreKit.showBottomSheet(activity, sheet);
        // Only when the current step is C4 does the editor also build the screen underneath: a
        // title, a subtext and, if the activity returns a non-null bitmap, a 300 dp preview of the
        // paper.
        if ("C4".equals(activity.currentStep())) {
            activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_257), null, null);
            LinearLayout content = activity.createScrollContent();
            content.addView(RestoreKit.createSubText(activity, activity.getString(R.string.copy_java_restore_paper_activity_258)));
            Bitmap paper = activity.getPaperBitmap(1200);
            if (paper != null) {
                ImageView preview = new ImageView(activity);
                preview.setAdjustViewBounds(true);
                preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                preview.setImageBitmap(paper);
                content.addView(preview, RestoreKit.createParamsWithTopMargin(activity, LinearLayout.LayoutParams.MATCH_PARENT, RestoreKit.dpToPx(activity, 300), 12));
            }
        }
    }

    /**
     * Closing is best effort: nothing happens when no dialog is stored or it is already hidden,
     * and any exception thrown while dismissing is ignored.
     */
    private static void dismissDialog(RestorePaperActivity activity) {
        try {
            if (activity.dialog != null && activity.dialog.isShowing()) activity.dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first block whose trimmed text is non-empty. When none has text, it appends a
     * new empty "stem" block to the shared list and returns that, so each call on a blank paper
     * adds another block.
     */
    private static RestorePaperState.Block findOrCreateFirstItem(RestorePaperActivity activity) {
        for (RestorePaperState.Block block : activity.paperState.blocks) {
            if (block.text != null && block.text.trim().length() > 0) return block;
        }
        // Fallback: convert a missing-text blank state into one editable item so C4 still has a target.
        RestorePaperState.Block block = new RestorePaperState.Block("stem", "", 0);
        activity.paperState.blocks.add(block);
        return block;
    }

    /**
     * Placeholder card for an image block with no text. It has a badge, the block's position
     * caption and a row of three empty tiles. Its top margin is set on the view itself because the
     * caller adds it without params.
     */
    private static View createImagePlaceholder(RestorePaperActivity activity, int index) {
        LinearLayout card = RestoreKit.createCardLayout(activity);
        LinearLayout.LayoutParams cardParams = RestoreKit.createMatchWrapParams();
        cardParams.topMargin = RestoreKit.dpToPx(activity, 10);
        card.setLayoutParams(cardParams);
        LinearLayout head = RestoreKit.createHorizontalLayout(activity);
        head.addView(RestoreKit.createBadge(activity, activity.getString(R.string.copy_java_restore_paper_activity_248), R.color.rs_scan, R.color.rs_scan_soft, 0));
        TextView order = RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_249), index));
        LinearLayout.LayoutParams orderParams = RestoreKit.createWidthParams(LinearLayout.LayoutParams.WRAP_CONTENT);
        orderParams.leftMargin = RestoreKit.dpToPx(activity, 8);
        head.addView(order, orderParams);
        card.addView(head);
        LinearLayout row = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(row, activity, 10);
        // Three tiles of equal weight, each 64 dp tall, with an 8 dp gap before the second and
        // third.
        for (int i = 0; i < 3; i++) {
            View tile = new View(activity);
            tile.setBackground(RestoreKit.createRoundedBackground(activity, 10, RestoreKit.resolveColor(activity, R.color.color_page_bg), RestoreKit.resolveColor(activity, R.color.color_hairline), 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 64), 1f);
            if (i > 0) params.leftMargin = RestoreKit.dpToPx(activity, 8);
            row.addView(tile, params);
        }
        card.addView(row);
        return card;
    }

    /**
     * Walks blocks in list order and compares by identity. It returns true on reaching the target
     * before any other unconfirmed block with text, and false if such a block comes first or the
     * target is absent. For [A confirmed, B pending, C pending], B gives true and C gives false.
     */
    private static boolean isFirstPending(RestorePaperActivity activity, RestorePaperState.Block target) {
        for (RestorePaperState.Block block : activity.paperState.blocks) {
            if (block == target) return true;
            if (!block.selected && block.text != null && block.text.trim().length() > 0) return false;
        }
        return false;
    }

    /**
     * A checklist row with an icon, a label that takes the spare width, and a detail text. When
     * done it uses the check icon and bold text in the OK colour; otherwise a clock icon and
     * normal text in ink3.
     */
    private static View createCheckRow(RestorePaperActivity activity, int title, int detail, boolean done) {
        LinearLayout row = RestoreKit.createHorizontalLayout(activity);
        row.setPadding(RestoreKit.dpToPx(activity, 2), RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 2), RestoreKit.dpToPx(activity, 14));
        row.addView(RestoreKit.createIcon(activity, done ? R.drawable.ic_sem_check_v2 : R.drawable.rs_ic_clock, 16, done ? R.color.rs_ok : R.color.rs_ink3));
        TextView label = RestoreKit.createSubText(activity, activity.getString(title));
        LinearLayout.LayoutParams params = RestoreKit.createWeightedParams(1f);
        params.leftMargin = RestoreKit.dpToPx(activity, 9);
        row.addView(label, params);
        row.addView(RestoreKit.createTextView(activity, activity.getString(detail), 13, done ? R.color.rs_ok : R.color.rs_ink3, done));
        return row;
    }

    /**
     * Counts blocks that are unconfirmed and have non-blank text, then caps the result at 3. Five
     * pending blocks report 3, and blank blocks never count.
     */
    private static int countUnfinished(RestorePaperActivity activity) {
        int count = 0;
        for (RestorePaperState.Block block : activity.paperState.blocks) {
            if (!block.selected && block.text != null && block.text.trim().length() > 0) count++;
        }
        return Math.min(count, 3);
    }
}
