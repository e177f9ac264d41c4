/*
 * Builds the screens of a paper-restore flow inside a RestorePaperActivity, picking one of four
 * page builders from a state code. Each builder clears or creates the host's content area, sets
 * the title and action, and wires its buttons to host methods such as openCamera, openGallery,
 * goToStep, onImagePicked and startRestore. Pages share state through host fields: a tapped recent
 * thumbnail sets lastUri for the permission page's primary button, the crop confirm writes
 * paperState.thumbnail and paperState.file, and the crop and result pages both read
 * getPreviewBitmap. The permission page lists the newest images from MediaStore only when read
 * permission is held, and the result page grades the preview by pixel size and sampled brightness.
 */
package app.restore;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.RestorePaperActivity;
import cn.pribetra.app.system.activity.learn.restore.RestoreKit;
import cn.pribetra.app.system.activity.learn.restore.RestorePaperStore;
import cn.pribetra.app.uilts.PermissionPicker;
import cn.pribetra.app.view.dialog.PermissionConsentDialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static builders; each one receives the activity as host and adds views to containers
 * that the host hands out.
 */
public final class RestorePaperViews {
    /**
     * Package-visible entry to the media permission request; the permission page's card button
     * calls it.
     */
    static void requestMediaAccess(RestorePaperActivity host) {
        requestMediaPermission(host);
    }

    /**
     * Maps the state code to a page: "B1" is the intro, "B2" the permission and recent-images
     * page, and "B4" the result. Any other value, null included, falls through to the crop page,
     * and equals is called on the literals, so a null state never throws here.
     */
    public static void showState(RestorePaperActivity host, String state) {
        if ("B1".equals(state)) {
            buildIntroPage(host);
            return;
        }
        if ("B2".equals(state)) {
            buildPermissionPage(host);
            return;
        }
        if ("B4".equals(state)) {
            buildResultPage(host);
            return;
        }
        buildCropPage(host);
    }

    /**
     * Intro page in a camera style with a dark theme. A preview frame holds an inset outline and
     * four corner markers, a badge sits in the centre, and a bottom row holds an album button, a
     * shutter and a third button that only shows a toast.
     */
    private static void buildIntroPage(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_100), "手电筒", null);
        host.applyDarkTheme(true);
        ViewGroup wrap = host.resetContentFrame();

        FrameLayout previewFrame = new FrameLayout(host);
        previewFrame.setBackgroundColor(0xFF15171D);
        FrameLayout.LayoutParams previewLp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 132dp bottom margin keeps the preview clear of the 120dp control row that is docked
        // at the bottom of the same frame.
        previewLp.setMargins(RestoreKit.dpToPx(host, 20), RestoreKit.dpToPx(host, 8),
                RestoreKit.dpToPx(host, 20), RestoreKit.dpToPx(host, 132));
        wrap.addView(previewFrame, previewLp);

        // The outline has a transparent fill and a 1dp translucent white stroke, and it sits 26dp
        // inside the preview frame.
        View mask = new View(host);
        mask.setBackground(RestoreKit.createRoundedBackground(host, 14, 0x00000000, 0x44FFFFFF, 1));
        FrameLayout.LayoutParams maskLp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        maskLp.setMargins(RestoreKit.dpToPx(host, 26), RestoreKit.dpToPx(host, 26),
                RestoreKit.dpToPx(host, 26), RestoreKit.dpToPx(host, 26));
        previewFrame.addView(mask, maskLp);

        // Corner markers of the scan frame
        int[] gravities = new int[] {
                Gravity.TOP | Gravity.START,
                Gravity.TOP | Gravity.END,
                Gravity.BOTTOM | Gravity.START,
                Gravity.BOTTOM | Gravity.END
        };
        // Each marker takes the gravity at its index. Its 18dp margin against the mask's 26dp
        // inset puts each 34dp marker 8dp outside the outline, so the marker straddles that
        // outline's corner.
        for (int i = 0; i < gravities.length; i++) {
            View corner = new View(host);
            corner.setBackground(RestoreKit.createRoundedBackground(host, 6, RestoreKit.resolveColor(host, R.color.color_brand), 0, 0));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    RestoreKit.dpToPx(host, 34), RestoreKit.dpToPx(host, 34), gravities[i]);
            lp.setMargins(RestoreKit.dpToPx(host, 18), RestoreKit.dpToPx(host, 18), RestoreKit.dpToPx(host, 18), RestoreKit.dpToPx(host, 18));
            previewFrame.addView(corner, lp);
        }

        TextView badge = RestoreKit.createTextView(host, host.getString(R.string.copy_java_restore_paper_activity_101), 12.5f, R.color.rs_ink_on_dark, true);
        badge.setPadding(RestoreKit.dpToPx(host, 14), RestoreKit.dpToPx(host, 7), RestoreKit.dpToPx(host, 14), RestoreKit.dpToPx(host, 7));
        badge.setBackground(RestoreKit.createRoundedBackground(host, 99, 0xF2FFFFFF, 0, 0));
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        previewFrame.addView(badge, badgeLp);

        LinearLayout row = RestoreKit.createHorizontalLayout(host);
        FrameLayout.LayoutParams rowLp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RestoreKit.dpToPx(host, 120), Gravity.BOTTOM);
        wrap.addView(row, rowLp);
        row.setGravity(Gravity.CENTER);

        // The album button does not open the gallery. It moves the flow to step "B2", where the
        // user can pick a recent image or browse.
        LinearLayout albumBtn = createIconButton(host, R.drawable.ic_image_v2, host.getString(R.string.copy_java_restore_paper_activity_102), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.goToStep("B2");
            }
        });
        row.addView(albumBtn, RestoreKit.createLayoutParams(RestoreKit.dpToPx(host, 72), ViewGroup.LayoutParams.WRAP_CONTENT));

        // The shutter is a 76dp translucent disc with a 60dp brand-coloured disc centred on it,
        // which leaves an 8dp ring on each side ((76 - 60) / 2).
        FrameLayout shutter = new FrameLayout(host);
        shutter.setLayoutParams(RestoreKit.createLayoutParams(RestoreKit.dpToPx(host, 76), RestoreKit.dpToPx(host, 76)));
        View shutterRing = new View(host);
        shutterRing.setBackground(RestoreKit.createRoundedBackground(host, 99, 0x38FFFFFF, 0, 0));
        shutter.addView(shutterRing, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View shutterCore = new View(host);
        shutterCore.setBackground(RestoreKit.createRoundedBackground(host, 99, RestoreKit.resolveColor(host, R.color.color_brand), 0, 0));
        shutter.addView(shutterCore, new FrameLayout.LayoutParams(RestoreKit.dpToPx(host, 60), RestoreKit.dpToPx(host, 60), Gravity.CENTER));
        RestoreKit.addPressFeedback(shutter);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.openCamera();
            }
        });
        LinearLayout.LayoutParams shutterLp = RestoreKit.createLayoutParams(RestoreKit.dpToPx(host, 76), RestoreKit.dpToPx(host, 76));
        // With 40dp on each side of the shutter and the two 72dp side buttons, the row's content
        // is 72 + 40 + 76 + 40 + 72 = 300dp, which the row's centre gravity centres.
        shutterLp.leftMargin = RestoreKit.dpToPx(host, 40);
        shutterLp.rightMargin = RestoreKit.dpToPx(host, 40);
        row.addView(shutter, shutterLp);

        LinearLayout aiBtn = createIconButton(host, R.drawable.ic_ai_spark_v2, host.getString(R.string.copy_java_restore_paper_activity_103), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.showToast(host.getString(R.string.copy_java_restore_paper_activity_104));
            }
        });
        row.addView(aiBtn, RestoreKit.createLayoutParams(RestoreKit.dpToPx(host, 72), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Permission page: scrolling content with an alert row, three buttons in the host's bottom
     * panel, and either a grid of recent images or a card that asks for access.
     */
    private static void buildPermissionPage(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_110), null, null);
        ViewGroup scroll = host.createScrollContent();
        LinearLayout wrap = RestoreKit.createVerticalLayout(host);
        // wrap goes into the scroll before the alert row, so the grid or the access card, though
        // filled in last, appears above the alert row.
        scroll.addView(RestoreKit.setTopMargin(wrap, host, 8));

        scroll.addView(RestoreKit.setTopMargin(RestoreKit.createIconRow(host, R.drawable.rs_ic_alert, host.getString(R.string.copy_java_restore_paper_activity_111),
                R.color.rs_scan, R.color.rs_scan_soft, R.color.rs_scan_line), host, 14));

        // primaryBtn is final because loadRecentImages receives it and changes its text when a
        // thumbnail is tapped. A click passes host.lastUri to onImagePicked when one is set, from
        // a thumbnail tap or earlier; otherwise it opens the gallery.
        final TextView primaryBtn = host.createPrimaryButton(host.getString(R.string.copy_java_restore_paper_activity_112), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host.lastUri != null) {
                    host.onImagePicked(host.lastUri);
                } else {
                    host.openGallery();
                }
            }
        });
        // The buttons are appended to bottomPanel without clearing it here, so emptying the panel
        // between pages is left to the host.
        host.bottomPanel.addView(primaryBtn);

        TextView cameraBtn = host.createSecondaryButton(host.getString(R.string.copy_java_restore_paper_activity_113), R.drawable.ic_camera_v2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.openCamera();
            }
        });
        LinearLayout.LayoutParams cameraLp = RestoreKit.createMatchWrapParams();
        cameraLp.topMargin = RestoreKit.dpToPx(host, 10);
        host.bottomPanel.addView(cameraBtn, cameraLp);

        // Unlike the primary button, this one always opens the gallery, even when a recent image
        // has been selected.
        TextView browseBtn = host.createSecondaryButton(host.getString(R.string.copy_java_restore_paper_activity_121), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.openGallery();
            }
        });
        LinearLayout.LayoutParams browseLp = RestoreKit.createMatchWrapParams();
        browseLp.topMargin = RestoreKit.dpToPx(host, 10);
        host.bottomPanel.addView(browseBtn, browseLp);

        // Permission is checked only while the page is built, and this code adds nothing that
        // swaps the access card for the grid after a grant.
        if (hasImagePermission(host)) {
            loadRecentImages(host, wrap, primaryBtn);
        } else {
            ViewGroup card = RestoreKit.createCardLayout(host);
            card.addView(RestoreKit.createTitleText(host, host.getString(R.string.copy_java_restore_paper_activity_114)));
            card.addView(RestoreKit.setTopMargin(RestoreKit.createSubText(host, host.getString(R.string.copy_java_restore_paper_activity_115)), host, 8));
            View btn = RestoreKit.createButton(host, host.getString(R.string.copy_java_restore_paper_activity_116), 0, true);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestMediaAccess(host);
                }
            });
            card.addView(RestoreKit.setTopMargin(btn, host, 14));
            wrap.addView(card);
        }
    }

    /**
     * Crop page: a CropView over the host's preview bitmap, a title action that resets the crop,
     * and a card at the bottom with the rotate and crop tools, confirm and retake.
     */
    private static void buildCropPage(final RestorePaperActivity host) {
        // The action label is given without a listener; the listener is attached through
        // host.actionView further down.
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_130), "重置", null);
        host.applyDarkTheme(true);
        ViewGroup wrap = host.resetContentFrame();

        final CropView cropView = new CropView(host);
        cropView.setBitmap(host.getPreviewBitmap());
        FrameLayout.LayoutParams cropLp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 220dp bottom margin leaves room for the tools card that is pinned to the bottom of
        // the same frame.
        cropLp.setMargins(RestoreKit.dpToPx(host, 12), RestoreKit.dpToPx(host, 8),
                RestoreKit.dpToPx(host, 12), RestoreKit.dpToPx(host, 220));
        wrap.addView(cropView, cropLp);

        // This replaces any listener already on the action view, so on this page the title action
        // only resets the crop.
        host.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.reset();
            }
        });

        LinearLayout card = RestoreKit.createVerticalLayout(host);
        FrameLayout.LayoutParams cardLp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        cardLp.setMargins(RestoreKit.dpToPx(host, 20), 0, RestoreKit.dpToPx(host, 20), RestoreKit.dpToPx(host, 16));
        wrap.addView(card, cardLp);

        LinearLayout tools = RestoreKit.createHorizontalLayout(host);
        tools.setGravity(Gravity.CENTER);
        card.addView(tools);
        tools.addView(createTextAction(host, R.drawable.rs_ic_rotate, host.getString(R.string.copy_java_restore_paper_activity_131), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.rotate();
            }
        }));
        // The crop tool resets the crop area, as the title action does, and then shows a toast.
        tools.addView(createTextAction(host, R.drawable.rs_ic_crop, host.getString(R.string.copy_java_restore_paper_activity_134), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.reset();
                host.showToast(host.getString(R.string.copy_java_restore_paper_activity_135));
            }
        }));

        View confirmBtn = RestoreKit.createButton(host, host.getString(R.string.copy_java_restore_paper_activity_132), 0, true);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When getCroppedBitmap returns null, paperState is left unchanged, but the flow
                // still moves to "B4", where the result page shows whatever getPreviewBitmap
                // returns.
                Bitmap preview = cropView.getCroppedBitmap();
                if (preview != null) {
                    // The cropped bitmap is kept even if writing the file fails. In that case
                    // file still holds whatever file was set before.
                    host.paperState.thumbnail = preview;
                    try {
                        File dir = RestorePaperStore.getRestoreDir(host);
                        // The millisecond timestamp in the name gives each confirm its own file in
                        // the restore directory, rather than overwriting an earlier crop.
                        File file = new File(dir, "crop-" + System.currentTimeMillis() + ".jpg");
                        FileOutputStream out = new FileOutputStream(file);
                        // JPEG quality 92 on Bitmap's 0 to 100 scale.
                        preview.compress(Bitmap.CompressFormat.JPEG, 92, out);
                        out.close();
                        // paperState.file is set only after the write and close succeed, so an
                        // exception leaves the earlier file reference in place.
                        host.paperState.file = file;
                    } catch (Exception ignored) {
                    }
                }
                // Runs whether or not a crop was saved, so confirm always leads to the result
                // page.
                host.goToStep("B4");
            }
        });
        RestoreKit.setTopMargin(confirmBtn, host, 8);
        card.addView(confirmBtn);

        View retakeBtn = RestoreKit.createButton(host, host.getString(R.string.copy_java_restore_paper_activity_133), R.drawable.ic_camera_v2, false);
        RestoreKit.setTopMargin(retakeBtn, host, 10);
        retakeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.openCamera();
            }
        });
        card.addView(retakeBtn);
    }

    /**
     * Result page: the preview is fit-centred in a 240dp frame, followed by three quality badges,
     * a caption chosen by brightness, a warning row, and buttons to start the restore or retake.
     */
    private static void buildResultPage(final RestorePaperActivity host) {
        host.setTitleAndAction(host.getString(R.string.copy_java_restore_paper_activity_140), null, null);
        ViewGroup scroll = host.createScrollContent();
        Bitmap preview = host.getPreviewBitmap();

        FrameLayout previewFrame = new FrameLayout(host);
        previewFrame.setBackground(RestoreKit.createRoundedBackground(host, 16, RestoreKit.resolveColor(host, R.color.rs_paper), RestoreKit.resolveColor(host, R.color.color_hairline), 1));
        ImageView imageView = new ImageView(host);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(preview);
        previewFrame.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RestoreKit.dpToPx(host, 240)));
        scroll.addView(RestoreKit.setTopMargin(previewFrame, host, 8));

        // averageBrightness returns 255 for a null bitmap, so a missing preview never counts as
        // too dark, while highResolution is false for null.
        float brightness = averageBrightness(preview);
        // The longer side decides: 1200x700 passes because 1200 is at least 800, while 640x480
        // fails and shows the warning badge.
        boolean highResolution = preview != null && Math.max(preview.getWidth(), preview.getHeight()) >= 800;
        // The threshold is on the 0 to 255 luma scale. An average of 95 selects the warning badge
        // and the dark caption, and an average of 140 selects the ok pair.
        boolean tooDark = brightness < 110;

        LinearLayout badges = RestoreKit.createHorizontalLayout(host);
        scroll.addView(RestoreKit.setTopMargin(badges, host, 12));
        badges.addView(RestoreKit.createBadge(
                host,
                highResolution
                        ? host.getString(R.string.copy_java_restore_paper_activity_141)
                        : host.getString(R.string.copy_java_restore_paper_activity_142),
                highResolution ? R.color.rs_ok : R.color.rs_warn,
                highResolution ? R.color.rs_ok_soft : R.color.rs_warn_soft,
                highResolution ? R.drawable.ic_sem_check_v2 : R.drawable.rs_ic_alert));

        // The shadow badge always uses the ok colours and icon; no value from the image is used to
        // choose it.
        LinearLayout shadowBadge = RestoreKit.createBadge(host, host.getString(R.string.copy_java_restore_paper_activity_143), R.color.rs_ok, R.color.rs_ok_soft, R.drawable.ic_sem_check_v2);
        LinearLayout.LayoutParams shadowLp = RestoreKit.createWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT);
        shadowLp.leftMargin = RestoreKit.dpToPx(host, 8);
        badges.addView(shadowBadge, shadowLp);

        LinearLayout lightBadge = RestoreKit.createBadge(
                host,
                tooDark
                        ? host.getString(R.string.copy_java_restore_paper_activity_144)
                        : host.getString(R.string.copy_java_restore_paper_activity_145),
                tooDark ? R.color.rs_warn : R.color.rs_ok,
                tooDark ? R.color.rs_warn_soft : R.color.rs_ok_soft,
                tooDark ? R.drawable.rs_ic_alert : R.drawable.ic_sem_check_v2);
        LinearLayout.LayoutParams lightLp = RestoreKit.createWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT);
        lightLp.leftMargin = RestoreKit.dpToPx(host, 8);
        badges.addView(lightBadge, lightLp);

        // The caption follows the same tooDark test as the light badge, so the two always agree.
        View caption = RestoreKit.createCaption(
                host,
                tooDark
                        ? host.getString(R.string.copy_java_restore_paper_activity_146)
                        : host.getString(R.string.copy_java_restore_paper_activity_147));
        scroll.addView(RestoreKit.setTopMargin(caption, host, 10));

        scroll.addView(RestoreKit.setTopMargin(RestoreKit.createIconRow(
                host, R.drawable.rs_ic_alert, host.getString(R.string.copy_java_restore_paper_activity_148), R.color.rs_warn, R.color.rs_warn_soft, 0), host, 14));

        host.bottomPanel.addView(host.createPrimaryButton(host.getString(R.string.copy_java_restore_paper_activity_149), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.startRestore();
            }
        }));

        TextView retakeBtn = host.createSecondaryButton(host.getString(R.string.copy_java_restore_paper_activity_150), R.drawable.ic_camera_v2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.openCamera();
            }
        });
        LinearLayout.LayoutParams retakeLp = RestoreKit.createMatchWrapParams();
        retakeLp.topMargin = RestoreKit.dpToPx(host, 10);
        host.bottomPanel.addView(retakeBtn, retakeLp);
    }

    /**
     * Stacks a 26-unit white icon over a small label, centres both, and makes the whole stack the
     * press and click target.
     */
    private static LinearLayout createIconButton(RestorePaperActivity host, int iconRes, String label, View.OnClickListener listener) {
        LinearLayout wrap = RestoreKit.createVerticalLayout(host);
        wrap.setGravity(Gravity.CENTER);
        wrap.addView(RestoreKit.createIcon(host, iconRes, 26, R.color.rs_white));
        TextView text = RestoreKit.createTextView(host, label, 11.5f, R.color.rs_ink3, false);
        RestoreKit.setTopMargin(text, host, 6);
        wrap.addView(text);
        RestoreKit.addPressFeedback(wrap);
        wrap.setOnClickListener(listener);
        return wrap;
    }

    /**
     * Builds an icon tile with an optional label. A null label leaves out the text, and a null
     * listener leaves the view without press feedback or a click handler.
     */
    private static View createTextAction(RestorePaperActivity host, int iconRes, final String label, View.OnClickListener listener) {
        LinearLayout wrap = RestoreKit.createVerticalLayout(host);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(RestoreKit.dpToPx(host, 16), 0, RestoreKit.dpToPx(host, 16), 0);

        View icon = RestoreKit.createIconTile(host, iconRes, R.color.color_page_bg, R.color.color_text_main, 44);
        wrap.addView(icon);

        if (label != null) {
            TextView text = RestoreKit.createTextView(host, label, 11, R.color.rs_ink3, false);
            RestoreKit.setTopMargin(text, host, 4);
            wrap.addView(text);
        }
        if (listener != null) {
            RestoreKit.addPressFeedback(wrap);
            wrap.setOnClickListener(listener);
        }
        return wrap;
    }

    /**
     * Queries MediaStore for image ids, newest first by DATE_ADDED, and keeps up to 12 as content
     * URIs. Any exception from the query is swallowed, so a failure leaves the list partly filled
     * or empty.
     */
    private static void loadRecentImages(final RestorePaperActivity host, final LinearLayout container, final TextView actionHint) {
        final List<Uri> uris = new ArrayList<>();
        try {
            Cursor cursor = host.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                // The size test ends the loop after 12 URIs or when the cursor runs out of rows,
                // whichever comes first.
                while (cursor.moveToNext() && uris.size() < 12) {
                    long id = cursor.getLong(0);
                    // Builds one content URI per image from the collection URI and the row id.
                    uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }

        // No images and a failed query look the same here: both show the empty-state card instead
        // of the grid.
        if (uris.isEmpty()) {
            ViewGroup card = RestoreKit.createCardLayout(host);
            card.addView(RestoreKit.createTitleText(host, host.getString(R.string.copy_java_restore_paper_activity_117)));
            card.addView(RestoreKit.setTopMargin(RestoreKit.createSubText(host, host.getString(R.string.copy_java_restore_paper_activity_118)), host, 8));
            container.addView(card);
            return;
        }

        container.addView(RestoreKit.createCaption(host, host.getString(R.string.copy_java_restore_paper_activity_119)));
        // Thumbnails are laid out three per row
        LinearLayout row = null;
        // A new row starts whenever i % 3 == 0. With 12 URIs, rows start at 0, 3, 6 and 9, which
        // gives four rows, and every row after the first gets an 8dp top margin.
        for (int i = 0; i < uris.size(); i++) {
            if (i % 3 == 0) {
                row = RestoreKit.createHorizontalLayout(host);
                if (i > 0) {
                    RestoreKit.setTopMargin(row, host, 8);
                }
                container.addView(row);
            }

            final Uri uri = uris.get(i);
            final FrameLayout thumbWrap = new FrameLayout(host);
            // size is 108dp in pixels. It serves as the tile height and as the side of the square
            // bitmap made by centerCropThumbnail.
            int size = RestoreKit.dpToPx(host, 108);
            thumbWrap.setClipChildren(true);
            thumbWrap.setBackground(RestoreKit.createRoundedBackground(host, 12, RestoreKit.resolveColor(host, R.color.rs_paper), RestoreKit.resolveColor(host, R.color.color_hairline), 1));
            final ImageView thumb = new ImageView(host);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setAdjustViewBounds(false);
            thumb.setMinimumHeight(size);
            thumb.setMinimumWidth(0);
            thumb.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            thumbWrap.addView(thumb);
            thumbWrap.setMinimumHeight(size);

            // The badge is added as the second child of thumbWrap, index 1, which is the index the
            // click handler hides on every tile.
            final View checkBadge = new View(host);
            checkBadge.setBackground(RestoreKit.createRoundedBackground(host, 99, RestoreKit.resolveColor(host, R.color.color_brand), 0, 0));
            checkBadge.setVisibility(View.GONE);
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(RestoreKit.dpToPx(host, 20), RestoreKit.dpToPx(host, 20), Gravity.TOP | Gravity.END);
            badgeLp.setMargins(0, RestoreKit.dpToPx(host, 6), RestoreKit.dpToPx(host, 6), 0);
            thumbWrap.addView(checkBadge, badgeLp);

            try {
                // Asks for a thumbnail of about 320x320. On any Throwable the tile keeps no image
                // and shows the page background colour instead.
                Bitmap raw = host.getContentResolver().loadThumbnail(uri, new Size(320, 320), null);
                // The thumbnail is cut to a centred square and then scaled to size x size pixels
                // before it is shown.
                thumb.setImageBitmap(centerCropThumbnail(raw, size));
            } catch (Throwable ignored) {
                thumb.setBackgroundColor(RestoreKit.resolveColor(host, R.color.color_page_bg));
            }

            thumbWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing the URI on the host is what lets the primary button hand this image
                    // to onImagePicked.
                    host.lastUri = uri;
                    // Hide the check badge (second child) of every thumbnail before marking this one
                    for (int j = 0; j < container.getChildCount(); j++) {
                        View child = container.getChildAt(j);
                        if (child instanceof LinearLayout) {
                            LinearLayout rowView = (LinearLayout) child;
                            for (int k = 0; k < rowView.getChildCount(); k++) {
                                View item = rowView.getChildAt(k);
                                if (item instanceof FrameLayout) {
                                    FrameLayout wrap = (FrameLayout) item;
                                    // Every thumbnail frame built here has exactly two children,
                                    // the image and the badge, so the count check only skips
                                    // frames that have no badge.
                                    if (wrap.getChildCount() > 1) {
                                        wrap.getChildAt(1).setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                    checkBadge.setVisibility(View.VISIBLE);
                    // Changing the primary button's text shows that an image is now selected.
                    actionHint.setText(host.getString(R.string.copy_java_restore_paper_activity_120));
                }
            });

            // Zero width with weight 1 shares the row among its tiles. With 7 images the last row
            // holds one tile, and that tile fills the whole width, since no weightSum is set.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size, 1);
            // Only the second and third columns get a left margin, so the 8dp gaps fall between
            // tiles and not at the row's edge.
            if (i % 3 != 0) {
                lp.leftMargin = RestoreKit.dpToPx(host, 8);
            }
            row.addView(thumbWrap, lp);
        }
    }

    private static boolean hasImagePermission(RestorePaperActivity host) {
        // From SDK 33 on, READ_MEDIA_IMAGES is checked, and READ_EXTERNAL_STORAGE before that.
        // requestMediaPermission makes the same choice, and the two must stay in step.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        return host.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    // Average luma over a sampled grid of about 40x40 pixels; 255 when there is no bitmap
    private static float averageBrightness(Bitmap bitmap) {
        if (bitmap == null) {
            return 255;
        }
        // The steps aim at about 40 samples per axis. A 1000x600 bitmap gives step 25 and stepY
        // 15, which is 40 x 40 = 1600 samples. A side shorter than 40 gives step 1, so every pixel
        // on that axis is sampled.
        int step = Math.max(1, bitmap.getWidth() / 40);
        int stepY = Math.max(1, bitmap.getHeight() / 40);
        long sum = 0;
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            for (int x = 0; x < bitmap.getWidth(); x += step) {
                int c = bitmap.getPixel(x, y);
                // Uses the standard luma weights 0.299, 0.587 and 0.114, so pure green (0, 255, 0)
                // counts as about 149 and pure blue only about 29.
                int gray = (int) (Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114);
                sum += gray;
                count++;
            }
        }
        // Returns 255 when no pixel was sampled, matching the null case above.
        return count == 0 ? 255 : (float) sum / count;
    }

    /**
     * Requests the same permission that hasImagePermission checks, through PermissionPicker with
     * the MEDIA kind and the number 4101.
     */
    private static void requestMediaPermission(RestorePaperActivity host) {
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        PermissionPicker.requestPermissions(
                host,
                PermissionConsentDialogs.PermissionKind.MEDIA,
                new String[] {permission},
                4101
        );
    }

    /**
     * Crops the largest centred square and scales it to size x size. A 320x240 source gives
     * cropSize 240, x 40 and y 0, so the middle 240x240 is kept. A null source returns null, and
     * the tile then shows no image.
     */
    private static Bitmap centerCropThumbnail(Bitmap src, int size) {
        if (src == null) {
            return null;
        }
        int widthValue = src.getWidth();
        int heightValue = src.getHeight();
        int cropSize = Math.min(widthValue, heightValue);
        int x = (widthValue - cropSize) / 2;
        int y = (heightValue - cropSize) / 2;
        // The max guards keep the offsets at zero or more and the crop side at one pixel or more.
        Bitmap cropped = Bitmap.createBitmap(src, Math.max(0, x), Math.max(0, y), Math.max(1, cropSize), Math.max(1, cropSize));
        return Bitmap.createScaledBitmap(cropped, size, size, true);
    }
}
