/*
 * Builds the screen content for the steps of a paper-restoring flow hosted by
 * RestorePaperActivity. showStep picks one page builder from a step code. Each builder sets the
 * title bar, fills the scroll container the host creates, and adds a primary button to
 * host.bottomPanel. Every control takes its starting value from host.paperState and writes edits
 * straight back into it, so a page built later shows the latest choices. The options, layout and
 * parameter pages store that state with RestorePaperStore.saveSettings before calling goToStep,
 * and the export page draws thumbnails by rendering the state's PDF file with PdfRenderer.
 */
package cn.pribetra.app.system.activity.learn.restore;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.RestorePaperActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static page builders. Each takes the host activity and works through its helpers and
 * its paperState, so this class keeps no state of its own.
 */
public final class RestorePaperPanels {

    /**
     * Maps a step code to its builder by exact string match: "D1" is image pick, "D2" options,
     * "D4" parameters and "D5" export. Any other code, such as "D3" or null, falls through to the
     * layout-template page; calling equals on a literal never throws on null.
     */
    public final static void showStep(final RestorePaperActivity host, String step) {
        if ("D1".equals(step)) {
            buildImagePickPage(host);
        } else if ("D2".equals(step)) {
            buildOptionsPage(host);
        } else if ("D4".equals(step)) {
            buildParamsPage(host);
        } else if ("D5".equals(step)) {
            buildExportPage(host);
        } else {
            buildLayoutPage(host);
        }
    }

    /**
     * Builds the image selection grid from the paperState blocks whose type is exactly "img". The
     * per-card selection toggled here lives only in each card's local flag, and the bottom button
     * shows a toast and calls host.goBack without calling saveSettings.
     */
    private static void buildImagePickPage(final RestorePaperActivity host) {
        // The title action only sets host.pendingFlag and shows a toast; it leaves the per-card
        // flags alone, so the check marks on the cards stay as they are.
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_300), "\u5168\u9009", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.pendingFlag = true;
                RestoreKit.showToast(host, host.getString(R.string.copy_java_restore_paper_activity_301));
            }
        });
        ViewGroup content = host.createScrollContent();
        content.addView(RestoreKit.setTopMargin(RestoreKit.createSubText(host, String.format(host.getString(R.string.copy_java_restore_paper_activity_302), host.paperState.gridSize)), host, 8.0f));
        List<RestorePaperState.Block> picked = new ArrayList<>();
        for (RestorePaperState.Block block : host.paperState.blocks) {
            if ("img".equals(block.type)) {
                picked.add(block);
            }
        }
        // When there is no image block, placeholder "img" blocks are added so the grid is never
        // empty: max(2, gridSize) of them, so gridSize 0 gives 2 cards and gridSize 5 gives 5. The
        // loop below reads only the list's size, not the block contents.
        if (picked.isEmpty()) {
            for (int i = 0; i < Math.max(2, host.paperState.gridSize); i++) {
                picked.add(new RestorePaperState.Block("img", "", i));
            }
        }
        // Cards go two per row. The first row is made before the loop, and a new row starts at
        // each even index after 0, so 5 cards give rows of 2, 2 and 1.
        ViewGroup row = RestoreKit.createHorizontalLayout(host);
        RestoreKit.setTopMargin(row, host, 12.0f);
        content.addView(row);
        for (int i = 0; i < picked.size(); i++) {
            if (i > 0 && i % 2 == 0) {
                row = RestoreKit.createHorizontalLayout(host);
                content.addView(RestoreKit.setTopMargin(row, host, 12.0f));
            }
            // A one-element array gives the anonymous click listener a flag it can flip, since
            // captured locals must be effectively final. Every card starts selected.
            final boolean[] selected = {true};
            final LinearLayout card = RestoreKit.createVerticalLayout(host);
            card.setPadding(RestoreKit.dpToPx(host, 8.0f), RestoreKit.dpToPx(host, 8.0f), RestoreKit.dpToPx(host, 8.0f), RestoreKit.dpToPx(host, 8.0f));
            View thumb = new View(host);
            thumb.setBackground(RestoreKit.createRoundedBackground(host, 10.0f, RestoreKit.resolveColor(host, R.color.rs_white), RestoreKit.resolveColor(host, R.color.color_brand), 1.0f));
            card.addView(thumb, new LinearLayout.LayoutParams(-1, RestoreKit.dpToPx(host, 96.0f)));
            ViewGroup caption = RestoreKit.createHorizontalLayout(host);
            RestoreKit.setTopMargin(caption, host, 8.0f);
            TextView name = RestoreKit.createCaption(host, String.format(host.getString(R.string.copy_java_restore_paper_activity_303), Integer.valueOf(i + 1)));
            caption.addView(name);
            caption.addView(RestoreKit.createSpacer(host));
            final ImageView check = RestoreKit.createIcon(host, R.drawable.ic_sem_check_v2, 16, R.color.color_brand);
            caption.addView(check);
            card.addView(caption);
            // The starting background uses the selected colours, to match the flag's starting
            // value of true.
            card.setBackground(RestoreKit.createRoundedBackground(host, 14.0f, RestoreKit.resolveColor(host, R.color.rs_brand_soft), RestoreKit.resolveColor(host, R.color.rs_brand_line), 1.0f));
            RestoreKit.addPressFeedback(card);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean[] state = selected;
                    state[0] = !state[0];
                    // Visibility 0 is VISIBLE and 4 is INVISIBLE, so a hidden check mark still
                    // holds its place and the caption text does not shift. The background is
                    // rebuilt from the same flag, switching between the brand and paper colour
                    // pairs.
                    check.setVisibility(state[0] ? 0 : 4);
                    card.setBackground(RestoreKit.createRoundedBackground(host, 14.0f, RestoreKit.resolveColor(host, selected[0] ? R.color.rs_brand_soft : R.color.rs_paper), RestoreKit.resolveColor(host, selected[0] ? R.color.rs_brand_line : R.color.color_hairline), 1.0f));
                }
            });
            // Width 0 with weight 1 splits the row evenly, and -2 is WRAP_CONTENT. Only the
            // right-hand card (odd index) gets a 12dp left gap, so a lone last card fills its
            // whole row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
            if (i % 2 == 1) {
                params.leftMargin = RestoreKit.dpToPx(host, 12.0f);
            }
            row.addView(card, params);
        }
        ViewGroup group = RestoreKit.createListCardLayout(host, 0);
        RestoreKit.setTopMargin(group, host, 14.0f);
        // This toggle row gets a null listener, so switching it writes nothing to paperState.
        group.addView(RestoreKit.createToggleRow(host, host.getString(R.string.copy_java_restore_paper_activity_304), host.getString(R.string.copy_java_restore_paper_activity_305), true, null));
        content.addView(group);
        host.bottomPanel.addView(host.createPrimaryButton(host.getString(R.string.copy_java_restore_paper_activity_306), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RestoreKit.showToast(host, host.getString(R.string.copy_java_restore_paper_activity_307));
                host.goBack();
            }
        }));
    }

    /**
     * Builds the extraction options page: two segmented controls and five toggles, each writing
     * its index or boolean straight into paperState. Nothing is stored until the bottom button
     * calls saveSettings, and the flow then moves to step D5.
     */
    private static void buildOptionsPage(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_310), null, null);
        ViewGroup content = host.createScrollContent();
        content.addView(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_311)));
        ViewGroup blankCard = RestoreKit.createListCardLayout(host, 0);
        RestoreKit.setTopMargin(blankCard, host, 8.0f);
        LinearLayout blankRow = RestoreKit.createHorizontalLayout(host);
        blankRow.setPadding(RestoreKit.dpToPx(host, 2.0f), RestoreKit.dpToPx(host, 14.0f), RestoreKit.dpToPx(host, 2.0f), RestoreKit.dpToPx(host, 14.0f));
        LinearLayout blankText = RestoreKit.createVerticalLayout(host);
        blankText.setLayoutParams(RestoreKit.createWeightedParams(1.0f));
        blankText.addView(RestoreKit.createBoldText(host, host.getString(R.string.copy_java_restore_paper_activity_312)));
        blankText.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_313)), host, 3.0f));
        blankRow.addView(blankText);
        // The segmented control is given the current blankStyle as its selected index and reports
        // the picked position, 0 or 1 here, back into blankStyle.
        blankRow.addView(RestoreKit.createSegmentedControl(host, new String[]{host.getString(R.string.copy_java_restore_paper_activity_314), host.getString(R.string.copy_java_restore_paper_activity_315)}, host.paperState.blankStyle, new RestoreKit.OnPick() {
            @Override
            public void onPick(int index) {
                host.paperState.blankStyle = index;
            }
        }));
        blankCard.addView(blankRow);
        blankCard.addView(RestoreKit.createIndentedDivider(host));
        LinearLayout lineRow = RestoreKit.createHorizontalLayout(host);
        lineRow.setPadding(RestoreKit.dpToPx(host, 2.0f), RestoreKit.dpToPx(host, 14.0f), RestoreKit.dpToPx(host, 2.0f), RestoreKit.dpToPx(host, 14.0f));
        LinearLayout lineText = RestoreKit.createVerticalLayout(host);
        lineText.setLayoutParams(RestoreKit.createWeightedParams(1.0f));
        lineText.addView(RestoreKit.createBoldText(host, host.getString(R.string.copy_java_restore_paper_activity_316)));
        lineText.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_317)), host, 3.0f));
        lineRow.addView(lineText);
        // lineLen stores the index 0–2 of these three labels in the order listed, so reordering
        // the labels changes what already stored values mean.
        lineRow.addView(RestoreKit.createSegmentedControl(host, new String[]{host.getString(R.string.copy_java_restore_paper_activity_318), host.getString(R.string.copy_java_restore_paper_activity_319), host.getString(R.string.copy_java_restore_paper_activity_320)}, host.paperState.lineLen, new RestoreKit.OnPick() {
            @Override
            public void onPick(int index) {
                host.paperState.lineLen = index;
            }
        }));
        blankCard.addView(lineRow);
        content.addView(blankCard);
        content.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_321)), host, 16.0f));
        ViewGroup filterCard = RestoreKit.createListCardLayout(host, 0);
        RestoreKit.setTopMargin(filterCard, host, 8.0f);
        // The five toggles share one pattern: the current paperState flag is the start value and
        // the callback overwrites that same flag.
        filterCard.addView(RestoreKit.createToggleRow(host, host.getString(R.string.copy_java_restore_paper_activity_322), null, host.paperState.keepNo, new RestoreKit.OnToggle() {
            @Override
            public void onToggle(boolean on) {
                host.paperState.keepNo = on;
            }
        }));
        filterCard.addView(RestoreKit.createIndentedDivider(host));
        filterCard.addView(RestoreKit.createToggleRow(host, host.getString(R.string.copy_java_restore_paper_activity_323), null, host.paperState.keepHeadNote, new RestoreKit.OnToggle() {
            @Override
            public void onToggle(boolean on) {
                host.paperState.keepHeadNote = on;
            }
        }));
        filterCard.addView(RestoreKit.createIndentedDivider(host));
        filterCard.addView(RestoreKit.createToggleRow(host, host.getString(R.string.copy_java_restore_paper_activity_324), null, host.paperState.keepCover, new RestoreKit.OnToggle() {
            @Override
            public void onToggle(boolean on) {
                host.paperState.keepCover = on;
            }
        }));
        filterCard.addView(RestoreKit.createIndentedDivider(host));
        filterCard.addView(RestoreKit.createToggleRow(host, host.getString(R.string.copy_java_restore_paper_activity_325), null, host.paperState.keepPrintedAnswer, new RestoreKit.OnToggle() {
            @Override
            public void onToggle(boolean on) {
                host.paperState.keepPrintedAnswer = on;
            }
        }));
        filterCard.addView(RestoreKit.createIndentedDivider(host));
        filterCard.addView(RestoreKit.createToggleRow(host, host.getString(R.string.copy_java_restore_paper_activity_326), null, host.paperState.dropWatermark, new RestoreKit.OnToggle() {
            @Override
            public void onToggle(boolean on) {
                host.paperState.dropWatermark = on;
            }
        }));
        content.addView(filterCard);
        // Settings are saved before goToStep, so the stored settings already include these choices
        // when D5 is shown.
        host.bottomPanel.addView(host.createPrimaryButton(host.getString(R.string.copy_java_restore_paper_activity_327), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RestorePaperStore.saveSettings(host, host.paperState);
                host.goToStep("D5");
            }
        }));
    }

    /**
     * Builds the template picker: four fixed cards, with one selected at a time through
     * paperState.layout. A click writes the index and restyles all cards in place without
     * rebuilding the page. The bottom button saves and moves to step D4.
     */
    private static void buildLayoutPage(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_330), null, null);
        ViewGroup content = host.createScrollContent();
        content.addView(RestoreKit.setTopMargin(RestoreKit.createSubText(host, host.getString(R.string.copy_java_restore_paper_activity_331)), host, 8.0f));
        // tplName and tplTag are parallel arrays indexed 0–3 by card position, and that position
        // is also the value stored in paperState.layout.
        String[] tplName = {host.getString(R.string.copy_java_restore_paper_activity_332), host.getString(R.string.copy_java_restore_paper_activity_333), host.getString(R.string.copy_java_restore_paper_activity_334), host.getString(R.string.copy_java_restore_paper_activity_335)};
        String[] tplTag = {host.getString(R.string.copy_java_restore_paper_activity_336), host.getString(R.string.copy_java_restore_paper_activity_337), host.getString(R.string.copy_java_restore_paper_activity_338), host.getString(R.string.copy_java_restore_paper_activity_339)};
        ViewGroup row = RestoreKit.createHorizontalLayout(host);
        RestoreKit.setTopMargin(row, host, 12.0f);
        content.addView(row);
        // Every card is kept here so that one click can restyle all of them. The list is final
        // because the listeners capture it.
        final List<LinearLayout> cards = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            if (i > 0 && i % 2 == 0) {
                row = RestoreKit.createHorizontalLayout(host);
                content.addView(RestoreKit.setTopMargin(row, host, 12.0f));
            }
            final LinearLayout card = RestoreKit.createVerticalLayout(host);
            card.setPadding(RestoreKit.dpToPx(host, 10.0f), RestoreKit.dpToPx(host, 10.0f), RestoreKit.dpToPx(host, 10.0f), RestoreKit.dpToPx(host, 10.0f));
            View preview = new View(host);
            preview.setBackground(RestoreKit.createRoundedBackground(host, 8.0f, RestoreKit.resolveColor(host, R.color.rs_white), RestoreKit.resolveColor(host, R.color.color_hairline), 1.0f));
            card.addView(preview, new LinearLayout.LayoutParams(-1, RestoreKit.dpToPx(host, 140.0f)));
            ViewGroup caption = RestoreKit.createHorizontalLayout(host);
            RestoreKit.setTopMargin(caption, host, 8.0f);
            caption.addView(RestoreKit.createBoldText(host, tplName[i]));
            caption.addView(RestoreKit.createSpacer(host));
            ImageView check = RestoreKit.createIcon(host, R.drawable.ic_sem_check_v2, 16, R.color.color_brand);
            // At first, only the card whose index equals the stored layout shows its check mark;
            // the others get INVISIBLE (4).
            check.setVisibility(i == host.paperState.layout ? 0 : 4);
            caption.addView(check);
            card.addView(caption);
            card.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(host, tplTag[i]), host, 3.0f));
            cards.add(card);
            RestoreKit.addPressFeedback(card);
            final int index = i;
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index is written to paperState at once, but it is only stored when the
                    // bottom button calls saveSettings.
                    host.paperState.layout = index;
                    for (int j = 0; j < cards.size(); j++) {
                        // Each card's check icon is found by position: child 1 of the card is the
                        // caption row (child 0 is the preview), and child 2 of that row is the
                        // icon after the name and the spacer. Adding or reordering children before
                        // these would make the cast fail or hide the wrong view.
                        LinearLayout item = (LinearLayout) cards.get(j);
                        boolean selected = j == index;
                        // The selected card gets the brand fill and brand outline with stroke 2;
                        // the others get the paper fill, hairline outline and stroke 1.
                        item.setBackground(RestoreKit.createRoundedBackground(host, 16.0f, RestoreKit.resolveColor(host, selected ? R.color.rs_brand_soft : R.color.rs_paper), RestoreKit.resolveColor(host, selected ? R.color.color_brand : R.color.color_hairline), selected ? 2.0f : 1.0f));
                        ((LinearLayout) item.getChildAt(1)).getChildAt(2).setVisibility(selected ? 0 : 4);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
            if (i % 2 == 1) {
                params.leftMargin = RestoreKit.dpToPx(host, 12.0f);
            }
            row.addView(card, params);
        }
        // Backgrounds are applied here, once all cards exist, with the same styling rule the click
        // handler uses, so the stored layout is highlighted when the page opens.
        for (int i = 0; i < cards.size(); i++) {
            boolean selected = i == host.paperState.layout;
            cards.get(i).setBackground(RestoreKit.createRoundedBackground(host, 16.0f, RestoreKit.resolveColor(host, selected ? R.color.rs_brand_soft : R.color.rs_paper), RestoreKit.resolveColor(host, selected ? R.color.color_brand : R.color.color_hairline), selected ? 2.0f : 1.0f));
        }
        content.addView(RestoreKit.setTopMargin(RestoreKit.createIconRow(host, R.drawable.rs_ic_layers, host.getString(R.string.copy_java_restore_paper_activity_340), R.color.rs_scan, R.color.rs_scan_soft, R.color.rs_scan_line), host, 16.0f));
        // The button label uses the stored template's name, so paperState.layout must be 0–3 or
        // this index throws.
        String curName = tplName[host.paperState.layout];
        host.bottomPanel.addView(host.createPrimaryButton(String.format(host.getString(R.string.copy_java_restore_paper_activity_341), curName), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the chosen template before moving on to the parameters step.
                RestorePaperStore.saveSettings(host, host.paperState);
                host.goToStep("D4");
            }
        }));
    }

    /**
     * Builds the typesetting parameters page: three sliders, an auto-save toggle and three
     * break-mode chips, all bound to paperState.
     */
    private static void buildParamsPage(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_350), "\u6062\u590d\u9ed8\u8ba4", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets font size to 10.5, leading to 1.45 and margin to 17, then hands D4 to
                // dispatchStep. A new build is needed because the sliders and labels took their
                // values from paperState when they were created.
                host.paperState.fontSize = 10.5f;
                host.paperState.leading = 1.45f;
                host.paperState.marginMm = 17;
                host.dispatchStep("D4");
            }
        });
        ViewGroup content = host.createScrollContent();
        ViewGroup sliderCard = RestoreKit.createCardLayout(host);
        RestoreKit.setTopMargin(sliderCard, host, 8.0f);
        final TextView fontLabel = RestoreKit.createCaption(host, String.format(host.getString(R.string.copy_java_restore_paper_activity_351), Float.valueOf(host.paperState.fontSize)));
        // Progress counts half points above 9: a size of 10.5 starts at progress 3, and progress 3
        // writes back 10.5. The bar's maximum is max − min = 10, covering 9–14.
        sliderCard.addView(createSliderRow(host, host.getString(R.string.copy_java_restore_paper_activity_352), fontLabel, 18, 28, (int) ((host.paperState.fontSize - 9.0f) * 2.0f), new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                host.paperState.fontSize = ((float) progress) / 2.0f + 9.0f;
                fontLabel.setText(String.format(host.getString(R.string.copy_java_restore_paper_activity_351), Float.valueOf(host.paperState.fontSize)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }));
        final TextView leadingLabel = RestoreKit.createCaption(host, String.format(host.getString(R.string.copy_java_restore_paper_activity_353), Float.valueOf(host.paperState.leading)));
        // Leading is counted in tenths above 1.0 on a bar of 22 − 10 = 12 steps, covering 1.0–2.2.
        // The int cast truncates, so the default 1.45 starts at progress 4, and any move writes a
        // whole tenth such as 1.4 or 1.5.
        sliderCard.addView(createSliderRow(host, host.getString(R.string.copy_java_restore_paper_activity_354), leadingLabel, 10, 22, (int) ((host.paperState.leading - 1.0f) * 10.0f), new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                host.paperState.leading = ((float) progress) / 10.0f + 1.0f;
                leadingLabel.setText(String.format(host.getString(R.string.copy_java_restore_paper_activity_353), Float.valueOf(host.paperState.leading)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }));
        final TextView marginLabel = RestoreKit.createCaption(host, String.format(host.getString(R.string.copy_java_restore_paper_activity_355), Integer.valueOf(host.paperState.marginMm)));
        // Margin uses one step per millimetre on a 16-step bar covering 10–26 mm. The default 17
        // starts at progress 7, and progress 7 writes 17 back.
        sliderCard.addView(createSliderRow(host, host.getString(R.string.copy_java_restore_paper_activity_356), marginLabel, 10, 26, host.paperState.marginMm - 10, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                host.paperState.marginMm = progress + 10;
                marginLabel.setText(String.format(host.getString(R.string.copy_java_restore_paper_activity_355), Integer.valueOf(host.paperState.marginMm)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }));
        content.addView(sliderCard);
        ViewGroup autoSave = RestoreKit.createListCardLayout(host, 0);
        RestoreKit.setTopMargin(autoSave, host, 12.0f);
        autoSave.addView(RestoreKit.createToggleRow(host, host.getString(R.string.copy_java_restore_paper_activity_357), host.getString(R.string.copy_java_restore_paper_activity_358), host.paperState.autoSave, new RestoreKit.OnToggle() {
            @Override
            public void onToggle(boolean on) {
                host.paperState.autoSave = on;
            }
        }));
        content.addView(autoSave);
        ViewGroup layoutCard = RestoreKit.createCardLayout(host);
        RestoreKit.setTopMargin(layoutCard, host, 12.0f);
        ViewGroup titleRow = RestoreKit.createHorizontalLayout(host);
        titleRow.addView(RestoreKit.createBoldText(host, host.getString(R.string.copy_java_restore_paper_activity_359)));
        titleRow.addView(RestoreKit.createSpacer(host));
        TextView page = RestoreKit.createCaption(host, String.format(host.getString(R.string.copy_java_restore_paper_activity_360), host.paperState.layoutVersion));
        titleRow.addView(page);
        layoutCard.addView(titleRow);
        ViewGroup chips = RestoreKit.createHorizontalLayout(host);
        RestoreKit.setTopMargin(chips, host, 10.0f);
        String[] breaks = {host.getString(R.string.copy_java_restore_paper_activity_361), host.getString(R.string.copy_java_restore_paper_activity_362), host.getString(R.string.copy_java_restore_paper_activity_363)};
        // Each chip is created highlighted when its index equals breakMode. A click stores the
        // index and hands D4 to dispatchStep, because a chip's highlight is only set when it is
        // created.
        for (int i = 0; i < 3; i++) {
            View chip = RestoreKit.createChip(host, breaks[i], host.paperState.breakMode == i);
            LinearLayout.LayoutParams params = RestoreKit.createWidthParams(-2);
            if (i > 0) {
                params.leftMargin = RestoreKit.dpToPx(host, 8.0f);
            }
            final int index = i;
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.paperState.breakMode = index;
                    host.dispatchStep("D4");
                }
            });
            chips.addView(chip, params);
        }
        layoutCard.addView(chips);
        content.addView(layoutCard);
        // Saves the state, including slider values already written while dragging, then moves to
        // D5.
        host.bottomPanel.addView(host.createPrimaryButton(host.getString(R.string.copy_java_restore_paper_activity_364), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RestorePaperStore.saveSettings(host, host.paperState);
                host.goToStep("D5");
            }
        }));
    }

    /**
     * Builds the export preview: paper chips, one thumbnail per layout version and two fixed
     * status rows. Both the title action and the download button go to step E1.
     */
    private static void buildExportPage(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_370), "\u5bfc\u51fa", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.goToStep("E1");
            }
        });
        ViewGroup content = host.createScrollContent();
        ViewGroup chips = RestoreKit.createHorizontalLayout(host);
        RestoreKit.setTopMargin(chips, host, 8.0f);
        String[] format = {host.getString(R.string.copy_java_restore_paper_activity_371), host.getString(R.string.copy_java_restore_paper_activity_372), host.getString(R.string.copy_java_restore_paper_activity_373)};
        for (int i = 0; i < 3; i++) {
            // The paper chips follow the same pattern as the break chips: highlighted when created
            // from paperState.paper, and on click the index is stored and D5 is handed to
            // dispatchStep.
            View chip = RestoreKit.createChip(host, format[i], host.paperState.paper == i);
            LinearLayout.LayoutParams params = RestoreKit.createWidthParams(-2);
            if (i > 0) {
                params.leftMargin = RestoreKit.dpToPx(host, 8.0f);
            }
            final int index = i;
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.paperState.paper = index;
                    host.dispatchStep("D5");
                }
            });
            chips.addView(chip, params);
        }
        // The spacer pushes the version caption to the far end of the chip row.
        chips.addView(RestoreKit.createSpacer(host));
        chips.addView(RestoreKit.createCaption(host, String.format(host.getString(R.string.copy_java_restore_paper_activity_374), host.paperState.layoutVersion)));
        content.addView(chips);
        ViewGroup row = RestoreKit.createHorizontalLayout(host);
        RestoreKit.setTopMargin(row, host, 14.0f);
        content.addView(row);
        // At least one page frame is drawn even when layoutVersion is 0 or negative; for version
        // 3, pages 0, 1 and 2 are rendered. Each pass opens the PDF again through renderPdfPage.
        for (int i = 0; i < Math.max(1, host.paperState.layoutVersion); i++) {
            ViewGroup paper = RestoreKit.createVerticalLayout(host);
            FrameLayout page = new FrameLayout(host);
            page.setBackground(RestoreKit.createRoundedBackground(host, 8.0f, RestoreKit.resolveColor(host, R.color.rs_white), RestoreKit.resolveColor(host, R.color.color_hairline), 1.0f));
            page.setElevation(RestoreKit.dpToPx(host, 2.0f));
            // A null bitmap (no file, a page past the end, or a render error) leaves an empty
            // framed card instead of failing the page.
            Bitmap bitmap = renderPdfPage(host, i);
            if (bitmap != null) {
                ImageView preview = new ImageView(host);
                preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                preview.setImageBitmap(bitmap);
                page.addView(preview, new FrameLayout.LayoutParams(-1, -1));
            }
            paper.addView(page, new LinearLayout.LayoutParams(RestoreKit.dpToPx(host, 150.0f), RestoreKit.dpToPx(host, 200.0f)));
            TextView caption = RestoreKit.createCaption(host, String.format(host.getString(R.string.copy_java_restore_paper_activity_375), Integer.valueOf(i + 1)));
            // Gravity 17 is CENTER, which centres the page number under the thumbnail.
            caption.setGravity(17);
            paper.addView(RestoreKit.setTopMargin(caption, host, 8.0f));
            // The column is as wide as its 150dp page. The 14dp gap goes only before each page
            // after the first.
            LinearLayout.LayoutParams params = RestoreKit.createWidthParams(RestoreKit.dpToPx(host, 150.0f));
            if (i > 0) {
                params.leftMargin = RestoreKit.dpToPx(host, 14.0f);
            }
            row.addView(paper, params);
        }
        ViewGroup stats = RestoreKit.createListCardLayout(host, 0);
        RestoreKit.setTopMargin(stats, host, 14.0f);
        stats.addView(RestoreKit.createListItem(host, host.getString(R.string.copy_java_restore_paper_activity_376), host.getString(R.string.copy_java_restore_paper_activity_377), false, R.color.rs_ok, null));
        stats.addView(RestoreKit.createIndentedDivider(host));
        stats.addView(RestoreKit.createListItem(host, host.getString(R.string.copy_java_restore_paper_activity_378), host.getString(R.string.copy_java_restore_paper_activity_379), false, R.color.rs_ok, null));
        content.addView(stats);
        // The download label is formatted with the same layoutVersion that sets how many previews
        // are drawn.
        host.bottomPanel.addView(host.createPrimaryButton(String.format(host.getString(R.string.copy_java_restore_paper_activity_380), host.paperState.layoutVersion), R.drawable.ic_sem_download_v2, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.goToStep("E1");
            }
        }));
    }

    // Renders one page of the PDF file as a 300px wide thumbnail; null if the file or page is unavailable.
    private static Bitmap renderPdfPage(RestorePaperActivity host, int pageIndex) {
        // A null or missing file gives no thumbnail before any descriptor is opened.
        if (host.paperState.pdfFile == null || !host.paperState.pdfFile.exists()) {
            return null;
        }
        ParcelFileDescriptor descriptor = null;
        PdfRenderer renderer = null;
        try {
            descriptor = ParcelFileDescriptor.open(host.paperState.pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            // An index past the last page returns null here, and the finally block still closes
            // the renderer and the descriptor.
            if (pageIndex >= renderer.getPageCount()) {
                return null;
            }
            PdfRenderer.Page page = renderer.openPage(pageIndex);
            int width = 300;
            // The height keeps the page's aspect ratio at a fixed width of 300: a 595 × 842 page
            // gives 300 × 842 / 595 = 424.5, truncated to 424. Math.max(1, …) keeps a zero page
            // width from making the height infinite.
            int height = (int) (((float) width) * ((float) page.getHeight() / Math.max(1, page.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bitmap is first filled with opaque white (-1 is 0xFFFFFFFF), because the
            // renderer draws page content over what the bitmap already holds.
            bitmap.eraseColor(-1);
            // Mode 1 is RENDER_MODE_FOR_DISPLAY; with a null clip and transform, the whole page is
            // scaled to fill the bitmap.
            page.render(bitmap, null, null, 1);
            page.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            // The renderer is closed before its descriptor. Errors while closing are swallowed so
            // they cannot replace the value already being returned.
            try {
                if (renderer != null) {
                    renderer.close();
                }
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a title row with the caller's live value label, plus a SeekBar whose progress runs
     * from 0 to max − min. The caller maps progress to the real value, so min and max here only
     * set the range.
     */
    private static View createSliderRow(RestorePaperActivity host, String title, TextView valueView, int min, int max, int progress, SeekBar.OnSeekBarChangeListener listener) {
        ViewGroup row = RestoreKit.createVerticalLayout(host);
        ViewGroup header = RestoreKit.createHorizontalLayout(host);
        TextView text = RestoreKit.createBoldText(host, title);
        header.addView(text);
        header.addView(RestoreKit.createSpacer(host));
        header.addView(valueView);
        row.addView(header);
        SeekBar seekBar = new SeekBar(host);
        seekBar.setMax(max - min);
        // The start position is clamped to 0..max − min. A stored margin of 30 mm would give 20,
        // which is shown as 16 at the bar's end, while paperState keeps 30 until the bar is moved.
        seekBar.setProgress(Math.max(0, Math.min(max - min, progress)));
        seekBar.setPadding(0, RestoreKit.dpToPx(host, 6.0f), 0, 0);
        // The listener is attached after setProgress, so setting the start position makes no
        // callback and cannot overwrite paperState with a truncated value, such as leading 1.4 for
        // 1.45.
        seekBar.setOnSeekBarChangeListener(listener);
        row.addView(seekBar);
        return row;
    }
}
