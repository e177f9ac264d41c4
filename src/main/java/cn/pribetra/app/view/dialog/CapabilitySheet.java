/*
 * Bottom sheet offering camera, album and file as sources and reporting the choice through Picker.
 * The static show builds the views, shows the dialog and only then styles its window as a
 * transparent full-size layer with gravity at the bottom; any error while showing is swallowed.
 * Each choice dismisses the sheet before calling the picker, and the camera entry is disabled when
 * PermissionPicker reports that capture isn't possible.
 */
package cn.pribetra.app.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.MotionManager;
import cn.pribetra.app.uilts.PermissionPicker;

public final class CapabilitySheet extends Dialog {

    public interface Picker {
        void onCamera();
        void onAlbum();
        void onFile();
    }

    private CapabilitySheet(Context ctx) {
        super(ctx, R.style.QuestionSheetDialog);
    }

    public static void show(Activity activity, Picker picker) {
        // A null or finishing activity, or no picker, means nothing is shown.
        if (activity == null || activity.isFinishing() || picker == null) return;
        CapabilitySheet sheet = new CapabilitySheet(activity);
        sheet.setupViews(activity, picker);
        try {
            // Window styling runs after show(); if show throws, styling is skipped and the error
            // is dropped.
            sheet.show();
            sheet.applyWindowStyle();
        } catch (Throwable ignored) {}
    }

    private void applyWindowStyle() {
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window covers the screen on a transparent background, with content placed at the bottom
        // by the gravity below.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.Animation_QuestionSheet);

        // The animation set above is replaced by none when MotionManager reports motion disabled.
        if (!MotionManager.isEnabled()) {
            window.setWindowAnimations(0);
        }
    }

    private void setupViews(Activity activity, Picker picker) {
        setContentView(R.layout.view_capability_sheet);

        View root = findViewById(R.id.cap_root);
        // Each view is null-checked, so a layout lacking one of these ids still opens.
        if (root != null) root.setOnClickListener(this::onRootClick);

        // Camera availability is checked once, when the sheet is built.
        boolean camOk = PermissionPicker.canCaptureImage(activity);
        TextView cam = findViewById(R.id.cap_camera);
        TextView hint = findViewById(R.id.cap_camera_hint);
        if (cam != null) {
            cam.setEnabled(camOk);
            // A disabled camera entry is dimmed to 38% opacity and its hint is shown.
            cam.setAlpha(camOk ? 1.0f : 0.38f);
            cam.setOnClickListener(v -> onCameraClick(camOk, picker, v));
        }
        if (hint != null) hint.setVisibility(camOk ? View.GONE : View.VISIBLE);

        TextView album = findViewById(R.id.cap_album);
        if (album != null) album.setOnClickListener(v -> onAlbumClick(picker, v));

        TextView file = findViewById(R.id.cap_file);
        if (file != null) file.setOnClickListener(v -> onFileClick(picker, v));

        TextView cancel = findViewById(R.id.cap_cancel);
        if (cancel != null) cancel.setOnClickListener(this::onCancelClick);
    }

    private void onRootClick(View v) {
        dismiss();
    }

    private void onCameraClick(boolean camOk, Picker picker, View v) {
        // Repeats the availability check, so a click while unavailable does nothing.
        if (!camOk) return;
        dismiss();
        picker.onCamera();
    }

    private void onAlbumClick(Picker picker, View v) {
        dismiss();
        picker.onAlbum();
    }

    private void onFileClick(Picker picker, View v) {
        dismiss();
        picker.onFile();
    }

    private void onCancelClick(View v) {
        dismiss();
    }
}
