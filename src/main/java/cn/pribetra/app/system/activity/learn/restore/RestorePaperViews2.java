/*
 * Builds the screens for the F steps of the restore-paper flow inside RestorePaperActivity: a list
 * of saved history items, a detail page for one item, a delete confirmation and a quota page.
 * showPanel chooses a builder from a step code. A tapped list card stores its item in
 * activity.saveRecord before moving to F2, and the detail and delete builders read that field
 * back, returning to F1 when it is null. Rename and delete show bottom sheets kept in
 * activity.dialog; their buttons dismiss the sheet, update RestorePaperStore and then re-dispatch
 * a step. Thumbnails are decoded at reduced size from the file paths stored on each item.
 */
package cn.pribetra.app.system.activity.learn.restore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.system.activity.learn.RestorePaperActivity;

import java.io.File;
import java.util.List;

/**
 * Only static builders live here and no fields are kept; each method writes views into containers
 * that it creates or gets from the activity.
 */
public final class RestorePaperViews2 {
    /**
     * Any code other than F2, F3 or F4 falls through to the list, including null, because equals
     * is called on the literal, so an unknown step still shows a screen.
     */
    public static void showPanel(final RestorePaperActivity activity, String code) {
        if ("F2".equals(code)) buildDetail(activity);
        else if ("F3".equals(code)) showDeleteDialog(activity);
        else if ("F4".equals(code)) buildProgress(activity);
        else buildPaperList(activity);
    }

    private static void buildPaperList(final RestorePaperActivity activity) {
        // The title action only shows a toast; no other screen is opened from it.
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_500), "管理", new View.OnClickListener() { public void onClick(View v) { RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_501)); } });
        ViewGroup content = activity.createScrollContent();
        ViewGroup tabRow = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(tabRow, activity, 8);
        // Only the first chip is created in its selected state, and no click listener is attached
        // to any chip in this method.
        String[] labels = {activity.getString(R.string.copy_java_restore_paper_activity_502), "语文", "数学", "英语"};
        // The loop bound of 4 is written separately from labels, so adding a label means changing
        // both.
        for (int i = 0; i < 4; i++) {
            TextView chip = RestoreKit.createChip(activity, labels[i], i == 0);
            LinearLayout.LayoutParams lp = RestoreKit.createWidthParams(-2);
            // The 8dp gap goes only between chips, so the first chip sits flush with the row
            // start.
            if (i > 0) lp.leftMargin = RestoreKit.dpToPx(activity, 8);
            tabRow.addView(chip, lp);
        }
        content.addView(tabRow);
        // History is loaded from the store every time the list is built. With no items, an
        // empty-state card whose button pushes A2 is added and the method returns early, so the
        // camera tile at the end is never added in that case.
        List<RestorePaperState.HistoryItem> items = RestorePaperStore.loadHistory(activity);
        if (items.isEmpty()) {
            ViewGroup empty = RestoreKit.createCardLayout(activity);
            RestoreKit.setTopMargin(empty, activity, 14);
            empty.addView(RestoreKit.createTitleText(activity, activity.getString(R.string.copy_java_restore_paper_activity_503)));
            empty.addView(RestoreKit.setTopMargin(RestoreKit.createSubText(activity, activity.getString(R.string.copy_java_restore_paper_activity_504)), activity, 8));
            View btn = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_505), 0, true);
            btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.pushStep("A2", true); } });
            empty.addView(RestoreKit.setTopMargin(btn, activity, 14));
            content.addView(empty);
            return;
        }
        // The final loop variable gives each card's listener its own item.
        for (final RestorePaperState.HistoryItem item : items) {
            LinearLayout card = RestoreKit.createCardLayout(activity);
            LinearLayout.LayoutParams lp = RestoreKit.createMatchWrapParams();
            lp.topMargin = RestoreKit.dpToPx(activity, 10);
            content.addView(card, lp);
            LinearLayout row = RestoreKit.createHorizontalLayout(activity);
            row.setGravity(Gravity.TOP);
            FrameLayout thumb = new FrameLayout(activity);
            // The bordered frame is added even when loadThumbnail adds no image, so a missing file
            // shows as an empty 74x98 dp box.
            thumb.setBackground(RestoreKit.createRoundedBackground(activity, 10, RestoreKit.resolveColor(activity, R.color.rs_white), RestoreKit.resolveColor(activity, R.color.color_hairline), 1));
            loadThumbnail(activity, thumb, item.thumb);
            row.addView(thumb, RestoreKit.createLayoutParams(RestoreKit.dpToPx(activity, 74), RestoreKit.dpToPx(activity, 98)));
            LinearLayout info = RestoreKit.createVerticalLayout(activity);
            LinearLayout.LayoutParams infoLp = RestoreKit.createWeightedParams(1);
            infoLp.leftMargin = RestoreKit.dpToPx(activity, 12);
            info.setLayoutParams(infoLp);
            info.addView(RestoreKit.createBoldText(activity, item.title));
            // pages, questions and figs are passed in that order, so the format resource needs
            // three placeholders that match.
            info.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_506), item.pages, item.questions, item.figs)), activity, 3));
            LinearLayout stats = RestoreKit.createHorizontalLayout(activity);
            RestoreKit.setTopMargin(stats, activity, 8);
            // "ok".equals keeps this null-safe: a status of "ok" gets the ok label, colours and
            // check icon, and any other value, null included, gets the warning set.
            stats.addView(RestoreKit.createBadge(activity, activity.getString("ok".equals(item.status) ? R.string.copy_java_restore_paper_activity_507 : R.string.copy_java_restore_paper_activity_508), "ok".equals(item.status) ? R.color.rs_ok : R.color.rs_warn, "ok".equals(item.status) ? R.color.rs_ok_soft : R.color.rs_warn_soft, "ok".equals(item.status) ? R.drawable.ic_sem_check_v2 : R.drawable.rs_ic_alert));
            TextView subtitle = RestoreKit.createCaption(activity, item.when);
            LinearLayout.LayoutParams subtitleLp = RestoreKit.createWidthParams(-2);
            subtitleLp.leftMargin = RestoreKit.dpToPx(activity, 8);
            stats.addView(subtitle, subtitleLp);
            info.addView(stats);
            row.addView(info);
            row.addView(RestoreKit.createIcon(activity, R.drawable.rs_ic_chev, 18, R.color.rs_ink3));
            card.addView(row);
            RestoreKit.addPressFeedback(card);
            // saveRecord has to be set before goToStep, because buildDetail and showDeleteDialog
            // read that field rather than taking the item as an argument.
            card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.saveRecord = item; activity.goToStep("F2"); } });
        }
        // The camera tile is only reached when at least one item exists. It pushes A2, just like
        // the empty-state button.
        LinearLayout cam = RestoreKit.createVerticalLayout(activity);
        cam.setGravity(Gravity.CENTER);
        cam.setPadding(0, RestoreKit.dpToPx(activity, 20), 0, RestoreKit.dpToPx(activity, 20));
        cam.setBackground(RestoreKit.createRoundedBackground(activity, 16, 0, RestoreKit.resolveColor(activity, R.color.rs_line2), 1));
        cam.addView(RestoreKit.createIcon(activity, R.drawable.ic_camera_v2, 22, R.color.rs_ink3));
        cam.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(activity, activity.getString(R.string.copy_java_restore_paper_activity_509)), activity, 8));
        RestoreKit.addPressFeedback(cam);
        cam.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.pushStep("A2", true); } });
        content.addView(RestoreKit.setTopMargin(cam, activity, 12));
    }

    private static void buildDetail(final RestorePaperActivity activity) {
        final RestorePaperState.HistoryItem item = activity.saveRecord;
        // Without a selected record the detail page redirects to the list instead of building
        // views.
        if (item == null) { activity.goToStep("F1"); return; }
        activity.setTitleAndAction(item.title, "更多", null);
        ViewGroup content = activity.createScrollContent();
        ViewGroup card = RestoreKit.createCardLayout(activity);
        RestoreKit.setTopMargin(card, activity, 8);
        LinearLayout topRow = RestoreKit.createHorizontalLayout(activity);
        FrameLayout preview = new FrameLayout(activity);
        preview.setBackground(RestoreKit.createRoundedBackground(activity, 10, RestoreKit.resolveColor(activity, R.color.rs_white), RestoreKit.resolveColor(activity, R.color.color_hairline), 1));
        loadThumbnail(activity, preview, item.thumb);
        topRow.addView(preview, RestoreKit.createLayoutParams(RestoreKit.dpToPx(activity, 96), RestoreKit.dpToPx(activity, 128)));
        LinearLayout info = RestoreKit.createVerticalLayout(activity);
        LinearLayout.LayoutParams infoLp = RestoreKit.createWeightedParams(1);
        infoLp.leftMargin = RestoreKit.dpToPx(activity, 12);
        info.setLayoutParams(infoLp);
        info.addView(RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_510), item.when)));
        info.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_511), item.pages, item.questions)), activity, 4));
        LinearLayout badges = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(badges, activity, 8);
        // The same two badges are shown for every item, with no check of item.status.
        badges.addView(RestoreKit.createBadge(activity, activity.getString(R.string.copy_java_restore_paper_activity_507), R.color.rs_ok, R.color.rs_ok_soft, 0));
        LinearLayout badge2 = RestoreKit.createBadge(activity, activity.getString(R.string.copy_java_restore_paper_activity_332), R.color.rs_scan, R.color.rs_scan_soft, 0);
        LinearLayout.LayoutParams badge2Lp = RestoreKit.createWidthParams(-2);
        badge2Lp.leftMargin = RestoreKit.dpToPx(activity, 6);
        badges.addView(badge2, badge2Lp);
        info.addView(badges);
        topRow.addView(info);
        card.addView(topRow);
        // pdf is null when the stored path is null or empty. Each action below also calls exists()
        // when tapped, because the file can disappear after the page is built.
        final File pdf = item.pdf != null && item.pdf.length() > 0 ? new File(item.pdf) : null;
        card.addView(RestoreKit.setTopMargin(RestoreKit.createHairline(activity), activity, 14));
        LinearLayout actions = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(actions, activity, 14);
        TextView watch = createActionButton(activity, R.drawable.rs_ic_eye, activity.getString(R.string.copy_java_restore_paper_activity_512), new View.OnClickListener() {
            public void onClick(View v) {
                // When no file exists, viewing shows a toast instead of doing nothing.
                if (pdf != null && pdf.exists()) activity.viewPdf(pdf);
                else RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_513));
            }
        });
        TextView download = createActionButton(activity, R.drawable.ic_sem_download_v2, activity.getString(R.string.copy_java_restore_paper_activity_514), new View.OnClickListener() {
            public void onClick(View v) {
                // With no file the download action returns without feedback. Otherwise it records
                // the file as paperState.tempFile and then hands it to sharePdf.
                if (pdf == null || !pdf.exists()) return;
                activity.paperState.tempFile = pdf;
                RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_515));
                activity.sharePdf(pdf);
            }
        });
        TextView share = createActionButton(activity, R.drawable.ic_sem_share_v2, activity.getString(R.string.copy_java_restore_paper_activity_440), new View.OnClickListener() {
            public void onClick(View v) {
                // Share also ignores a missing file without any feedback.
                if (pdf != null && pdf.exists()) activity.sharePdf(pdf);
            }
        });
        // Zero width with weight 1 makes the three 46dp buttons split the row evenly, with 8dp
        // gaps before the second and third.
        actions.addView(watch, new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 46), 1));
        LinearLayout.LayoutParams downloadLp = new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 46), 1);
        downloadLp.leftMargin = RestoreKit.dpToPx(activity, 8);
        actions.addView(download, downloadLp);
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(0, RestoreKit.dpToPx(activity, 46), 1);
        shareLp.leftMargin = RestoreKit.dpToPx(activity, 8);
        actions.addView(share, shareLp);
        card.addView(actions);
        content.addView(card);

        ViewGroup listCard = RestoreKit.createListCardLayout(activity, 0);
        RestoreKit.setTopMargin(listCard, activity, 12);
        // Rename opens a bottom sheet rather than a new step.
        listCard.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_516), null, true, 0, new View.OnClickListener() { public void onClick(View v) { RestorePaperViews2.showRenameDialog(activity, item); } }));
        listCard.addView(RestoreKit.createIndentedDivider(activity));
        // After duplicating in the store, this goes back and dispatches F1 so the list is built
        // again from loadHistory.
        listCard.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_518), null, true, 0, new View.OnClickListener() { public void onClick(View v) { RestorePaperStore.duplicateHistory(activity, item.id); RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_519)); activity.goBack(); activity.dispatchStep("F1"); } }));
        listCard.addView(RestoreKit.createIndentedDivider(activity));
        listCard.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_520), null, true, 0, new View.OnClickListener() {
            public void onClick(View v) {
                // Open the most recently modified source photo
                File latest = null;
                // The photo opened here does not depend on item; it is the newest matching file in
                // the whole restore directory.
                File dir = RestorePaperStore.getRestoreDir(activity);
                // listFiles returns null when the directory is missing or cannot be read, hence
                // the guard.
                File[] files = dir.listFiles();
                if (files != null) for (File file : files) {
                    // A file must start with src- and end with .jpg, and it replaces latest only
                    // when strictly newer, so of two files with the same timestamp the one listed
                    // first is kept.
                    if (file.getName().startsWith("src-") && file.getName().endsWith(".jpg") && (latest == null || file.lastModified() > latest.lastModified())) latest = file;
                }
                if (latest != null) {
                    try {
                        // The authority is the package name plus ".fileProvider" and must match
                        // the provider declared for the app. getUriForFile throws for files
                        // outside its configured paths, and that exception falls through to the
                        // toast.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", latest);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "image/*");
                        // The read grant lets whichever app handles ACTION_VIEW open the content
                        // URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                        // Returning skips the toast. Any exception, including having no activity
                        // to view images, ends at the toast below.
                        return;
                    } catch (Exception e) {
                    }
                }
                RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_521));
            }
        }));
        content.addView(listCard);

        LinearLayout dangerCard = RestoreKit.createCardLayout(activity);
        RestoreKit.setTopMargin(dangerCard, activity, 12);
        LinearLayout dangerRow = RestoreKit.createHorizontalLayout(activity);
        LinearLayout dangerInfo = RestoreKit.createVerticalLayout(activity);
        dangerInfo.setLayoutParams(RestoreKit.createWeightedParams(1));
        dangerInfo.addView(RestoreKit.createTextView(activity, activity.getString(R.string.copy_java_restore_paper_activity_522), 15, R.color.rs_danger, true));
        dangerInfo.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(activity, activity.getString(R.string.copy_java_restore_paper_activity_523)), activity, 3));
        dangerRow.addView(dangerInfo);
        dangerRow.addView(RestoreKit.createIcon(activity, R.drawable.rs_ic_trash, 20, R.color.rs_danger));
        dangerCard.addView(dangerRow);
        RestoreKit.addPressFeedback(dangerCard);
        // Tapping the danger card goes to F3, which builds the delete confirmation for the same
        // saveRecord.
        dangerCard.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.goToStep("F3"); } });
        content.addView(dangerCard);
    }

    private static void loadThumbnail(RestorePaperActivity activity, FrameLayout parent, String path) {
        // With no usable path the frame is left empty and no exception is raised.
        if (path == null || path.length() == 0 || !new File(path).exists()) return;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // size can be known before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Halve the sample size until the longer side fits within 400px
            int sample = 1;
            int max = Math.max(options.outWidth, options.outHeight);
            while (max / sample > 400) sample *= 2;
            // A fresh Options object clears inJustDecodeBounds, so the second call actually
            // decodes pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // A null bitmap means the file could not be decoded, and the frame stays empty.
            if (bitmap == null) return;
            ImageView img = new ImageView(activity);
            // CENTER_CROP fills the whole frame and trims whichever side overflows.
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setImageBitmap(bitmap);
            parent.addView(img, new FrameLayout.LayoutParams(-1, -1));
        } catch (Exception e) {
        }
    }

    private static void showDeleteDialog(final RestorePaperActivity activity) {
        final RestorePaperState.HistoryItem item = activity.saveRecord;
        // Like the detail page, this needs a selected record and otherwise sends the user back to
        // the list.
        if (item == null) { activity.goToStep("F1"); return; }
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_530), null, null);
        ViewGroup content = activity.createScrollContent();
        // This step fills the page with the record's summary and also shows a confirmation bottom
        // sheet on top of it.
        content.addView(RestoreKit.setTopMargin(RestoreKit.createSubText(activity, activity.getString(R.string.copy_java_restore_paper_activity_531)), activity, 10));
        ViewGroup confirm = RestoreKit.createCardLayout(activity);
        RestoreKit.setTopMargin(confirm, activity, 12);
        confirm.addView(RestoreKit.createBoldText(activity, item.title));
        confirm.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_511), item.pages, item.questions)), activity, 6));
        content.addView(confirm);
        ViewGroup sheet = RestoreKit.createVerticalLayout(activity);
        FrameLayout iconWrap = new FrameLayout(activity);
        iconWrap.setBackground(RestoreKit.createRoundedBackground(activity, 18, RestoreKit.resolveColor(activity, R.color.rs_danger_soft), 0, 0));
        iconWrap.setLayoutParams(RestoreKit.createLayoutParams(RestoreKit.dpToPx(activity, 56), RestoreKit.dpToPx(activity, 56)));
        addCenteredView(iconWrap, RestoreKit.createIcon(activity, R.drawable.rs_ic_trash, 26, R.color.rs_danger));
        LinearLayout center = RestoreKit.createVerticalLayout(activity);
        center.setGravity(Gravity.CENTER);
        center.addView(iconWrap);
        TextView confirmTitle = RestoreKit.createTitleText(activity, activity.getString(R.string.copy_java_restore_paper_activity_532));
        confirmTitle.setGravity(Gravity.CENTER);
        center.addView(RestoreKit.setTopMargin(confirmTitle, activity, 12));
        TextView confirmSub = RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_533), item.title));
        confirmSub.setGravity(Gravity.CENTER);
        center.addView(RestoreKit.setTopMargin(confirmSub, activity, 6));
        sheet.addView(center);
        View deleteBtn = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_534), 0, true);
        deleteBtn.setBackground(RestoreKit.createRoundedBackground(activity, 16, RestoreKit.resolveColor(activity, R.color.rs_danger), 0, 0));
        // The record is removed from the store first. The sheet is then dismissed, with any
        // exception ignored, followed by a toast, goBack and dispatching F1 so the list is built
        // without the item.
        deleteBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { RestorePaperStore.removeHistory(activity, item.id); try { if (activity.dialog != null) activity.dialog.dismiss(); } catch (Exception e) { } RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_535)); activity.goBack(); activity.dispatchStep("F1"); } });
        sheet.addView(RestoreKit.setTopMargin(deleteBtn, activity, 18));
        View cancelBtn = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_536), 0, false);
        // Cancel only dismisses the sheet and goes back, and the store is not touched.
        cancelBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { if (activity.dialog != null) activity.dialog.dismiss(); } catch (Exception e) { } activity.goBack(); } });
        sheet.addView(RestoreKit.setTopMargin(cancelBtn, activity, 10));
        // The sheet is kept in activity.dialog so the buttons above can dismiss it; opening
        // another sheet replaces this field.
        activity.dialog = RestoreKit.showBottomSheet(activity, sheet);
    }

    private static void buildProgress(final RestorePaperActivity activity) {
        activity.setTitleAndAction(activity.getString(R.string.copy_java_restore_paper_activity_540), null, null);
        ViewGroup content = activity.createScrollContent();
        ViewGroup quota = RestoreKit.createCardLayout(activity);
        RestoreKit.setTopMargin(quota, activity, 8);
        quota.addView(RestoreKit.createCaption(activity, activity.getString(R.string.copy_java_restore_paper_activity_541)));
        LinearLayout row = RestoreKit.createHorizontalLayout(activity);
        RestoreKit.setTopMargin(row, activity, 6);
        int used = activity.paperState.quotaUsed;
        int max = activity.paperState.quotaLimit;
        // remaining is clamped at 0. For example, used 7 and limit 5 give 0 rather than -2.
        int remaining = Math.max(0, max - used);
        row.addView(RestoreKit.createTextView(activity, String.valueOf(remaining), 34, R.color.color_brand, true));
        TextView maxText = RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_542), max));
        LinearLayout.LayoutParams maxLp = RestoreKit.createWidthParams(-2);
        maxLp.leftMargin = RestoreKit.dpToPx(activity, 6);
        row.addView(maxText, maxLp);
        quota.addView(row);
        // The percentage uses float math, and the divisor is clamped to at least 1 so a zero limit
        // cannot divide by zero. For example, used 3 and limit 10 give 30, while used 12 and limit
        // 10 give 120.
        quota.addView(RestoreKit.setTopMargin(RestoreKit.createProgressBar(activity, (int) (used * 100f / Math.max(1, max))), activity, 12));
        // max - remaining equals used while used is at or below max, and equals max once used is
        // higher. For example, used 7 and limit 5 give 5.
        quota.addView(RestoreKit.setTopMargin(RestoreKit.createCaption(activity, String.format(activity.getString(R.string.copy_java_restore_paper_activity_543), used, max - remaining)), activity, 10));
        content.addView(quota);
        ViewGroup actions = RestoreKit.createListCardLayout(activity, 0);
        RestoreKit.setTopMargin(actions, activity, 14);
        actions.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_544), null, true, 0, new View.OnClickListener() { public void onClick(View v) { RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_545)); } }));
        actions.addView(RestoreKit.createIndentedDivider(activity));
        // Unlike the rows around it, this row gets a second text, a colour and no click listener.
        actions.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_546), activity.getString(R.string.copy_java_restore_paper_activity_547), false, R.color.rs_ok, null));
        actions.addView(RestoreKit.createIndentedDivider(activity));
        // This row goes straight to the list step.
        actions.addView(RestoreKit.createListItem(activity, activity.getString(R.string.copy_java_restore_paper_activity_548), null, true, 0, new View.OnClickListener() { public void onClick(View v) { activity.goToStep("F1"); } }));
        content.addView(actions);
        content.addView(RestoreKit.setTopMargin(RestoreKit.createIconRow(activity, R.drawable.rs_ic_alert, activity.getString(R.string.copy_java_restore_paper_activity_549), R.color.rs_warn, R.color.rs_warn_soft, 0), activity, 14));
        // The button is added to bottomPanel rather than the scroll content. If starting
        // VipCenterActivity throws, a toast is shown instead.
        activity.bottomPanel.addView(activity.createSecondaryButton(activity.getString(R.string.copy_java_restore_paper_activity_550), 0, new View.OnClickListener() { public void onClick(View v) { try { activity.startActivity(new Intent(activity, VipCenterActivity.class)); } catch (Exception e) { RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_551)); } } }));
    }

    private static void showRenameDialog(final RestorePaperActivity activity, final RestorePaperState.HistoryItem item) {
        ViewGroup panel = RestoreKit.createVerticalLayout(activity);
        panel.addView(RestoreKit.createTitleText(activity, activity.getString(R.string.copy_java_restore_paper_activity_516)));
        final EditText edit = new EditText(activity);
        // The field starts with the current title and is limited to one line.
        edit.setText(item.title);
        edit.setTextSize(15);
        edit.setSingleLine(true);
        edit.setBackground(RestoreKit.createRoundedBackground(activity, 12, RestoreKit.resolveColor(activity, R.color.color_bg), RestoreKit.resolveColor(activity, R.color.rs_line2), 1));
        edit.setPadding(RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 12), RestoreKit.dpToPx(activity, 14), RestoreKit.dpToPx(activity, 12));
        panel.addView(edit, RestoreKit.createParamsWithTopMargin(activity, -1, -2, 12));
        View confirm = RestoreKit.createButton(activity, activity.getString(R.string.copy_java_restore_paper_activity_255), 0, true);
        // The entered text is trimmed. A blank title shows a toast and keeps the sheet open.
        // Otherwise the title is saved to the store, the sheet is dismissed and item.title is
        // updated in memory before dispatching F2, since the detail page takes its header from
        // this same saveRecord object.
        confirm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { String title = edit.getText().toString().trim(); if (title.length() == 0) { RestoreKit.showToast(activity, activity.getString(R.string.copy_java_restore_paper_activity_602)); return; } RestorePaperStore.renameHistory(activity, item.id, title); try { if (activity.dialog != null) activity.dialog.dismiss(); } catch (Exception e) { } item.title = title; activity.dispatchStep("F2"); } });
        panel.addView(RestoreKit.setTopMargin(confirm, activity, 16));
        // activity.dialog is replaced by this sheet, so the confirm button dismisses the rename
        // sheet.
        activity.dialog = RestoreKit.showBottomSheet(activity, panel);
    }

    private static TextView createActionButton(RestorePaperActivity activity, int icon, String label, View.OnClickListener listener) {
        TextView btn = RestoreKit.createButton(activity, label, icon, false);
        // Setting the size afterward forces 14sp, whatever size createButton applied.
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setOnClickListener(listener);
        return btn;
    }

    private static void addCenteredView(FrameLayout parent, View child) {
        // The child gets a fixed 26x26 dp box centred in the frame, matching the 26dp icon size
        // passed at the delete sheet's call.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(RestoreKit.dpToPx(parent.getContext(), 26), RestoreKit.dpToPx(parent.getContext(), 26), Gravity.CENTER);
        parent.addView(child, lp);
    }
}
