/*
 * Runs a paper-restore flow inside one activity whose screens are string step ids kept on a back
 * stack. pushStep, goToStep, popAndGoTo and goBack change that stack, and dispatchStep resets the
 * shared toolbar and bottom panel before handing the activity to a screen builder chosen by the
 * id's first letter. A camera or gallery image arrives through onActivityResult, is copied into
 * the restore directory and stored on paperState. startRestore then uploads it; on success it
 * replaces paperState, updates the quota and writes a history record with a thumbnail rendered
 * from the returned PDF. onCreate builds the layout before pushing the first step, because every
 * step writes into the views that layout creates.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.pribetra.app.R;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.system.activity.learn.restore.RestoreApi;
import cn.pribetra.app.system.activity.learn.restore.RestoreKit;
import cn.pribetra.app.system.activity.learn.restore.RestorePaperPageBuilder;
import cn.pribetra.app.system.activity.learn.restore.RestorePaperPages;
import cn.pribetra.app.system.activity.learn.restore.RestorePaperPanels;
import cn.pribetra.app.system.activity.learn.restore.RestorePaperState;
import cn.pribetra.app.system.activity.learn.restore.RestorePaperStore;
import cn.pribetra.app.system.activity.learn.restore.RestorePaperViews2;
import cn.pribetra.app.uilts.PickerLauncher;
import cn.pribetra.app.uilts.UserAgreementManager;

import app.restore.PaperPageBuilder;
import app.restore.RestorePaperScreens;
import app.restore.RestorePaperViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * dispatchStep passes this activity to each builder, so its public fields and helper methods are
 * what those builders have to work with.
 */
public class RestorePaperActivity extends Activity {

    /**
     * Request codes that let onActivityResult tell a gallery result from a camera result.
     */
    public static final int REQ_PICK_IMAGE = 3001;
    public static final int REQ_CAPTURE = 3002;

    /**
     * Shared state for the current paper; startRestore swaps in a new instance on success, so a
     * reference taken earlier points at the old object afterwards.
     */
    public RestorePaperState paperState = new RestorePaperState();
    /**
     * Output uri given to the camera; onActivityResult reads the captured image from here for
     * camera results rather than from the result intent.
     */
    public Uri cameraUri;
    public FrameLayout contentFrame;
    public LinearLayout bottomPanel;
    public LinearLayout toolbar;
    public TextView titleView;
    public TextView actionView;
    public TextView backButton;
    public ScrollView scrollView;

    /**
     * Step ids in visiting order, with the last entry being the step on screen; goBack finishes
     * the activity once one or no entries remain.
     */
    private final List<String> pageStack = new ArrayList<String>();
    /**
     * Set when an upload starts and read by elapsedSeconds.
     */
    private long startTime;
    public boolean pendingFlag;
    public Uri lastUri;
    public RestorePaperState.HistoryItem saveRecord;
    public Dialog dialog;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Renders the PDF's first page at up to 480 px wide, then scales it to 240 px wide while
     * keeping the aspect ratio; a 480x679 preview becomes 240x339. Returns the JPEG's absolute
     * path, or null when there is no PDF or any step throws.
     */
    private String saveThumbnail(String recordId) {
        try {
            Bitmap preview = renderPdfPreview(480);
            if (preview == null) {
                return null;
            }
            int thumbWidth = 240;
            Bitmap thumb = Bitmap.createScaledBitmap(
                    preview,
                    thumbWidth,
                    Math.max(1, (int) (thumbWidth * ((float) preview.getHeight() / Math.max(1, preview.getWidth())))),
                    true);
            // The file name carries the record id, so each id has one thumbnail and saving the
            // same id again overwrites it.
            File thumbnailFile = new File(RestorePaperStore.getRestoreDir(this), "thumb-" + recordId + ".jpg");
            FileOutputStream outputStream = new FileOutputStream(thumbnailFile);
            thumb.compress(Bitmap.CompressFormat.JPEG, 82, outputStream);
            outputStream.close();
            return thumbnailFile.getAbsolutePath();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only for non-activity contexts, because Android needs it to
     * start an activity from outside an activity.
     */
    public static void launch(Context context, String entryId) {
        Intent intent = new Intent(context, RestorePaperActivity.class);
        intent.putExtra("entry", entryId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Builds a vertical root with a 56dp toolbar (back button, centered title, hidden action), a
     * content frame that takes the leftover height, and a bottom panel sized to its children. It
     * assigns the view fields every step uses, so it must run before the first dispatch.
     */
    private View buildLayout() {
        LinearLayout root = RestoreKit.createVerticalLayout(this);
        root.setBackgroundColor(RestoreKit.resolveColor(this, R.color.color_page_bg));

        toolbar = RestoreKit.createHorizontalLayout(this);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, RestoreKit.dpToPx(this, 56)));
        toolbar.setPadding(RestoreKit.dpToPx(this, 16), 0, RestoreKit.dpToPx(this, 16), 0);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);

        backButton = RestoreKit.createIconButton(this, R.drawable.ic_back_v2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.addView(backButton);

        FrameLayout titleFrame = new FrameLayout(this);
        // Zero width with weight 1 lets the title fill the space between the back button and the
        // action text.
        titleFrame.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        titleView = RestoreKit.createTextView(this, "", 17, R.color.color_text_main, true);
        titleView.setGravity(Gravity.CENTER);
        titleFrame.addView(titleView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        toolbar.addView(titleFrame);

        actionView = RestoreKit.createTextView(this, "", 14, R.color.color_brand, true);
        actionView.setPadding(RestoreKit.dpToPx(this, 10), RestoreKit.dpToPx(this, 10),
                RestoreKit.dpToPx(this, 10), RestoreKit.dpToPx(this, 10));
        // Stays hidden until setTitleAndAction supplies non-empty action text.
        actionView.setVisibility(View.GONE);
        RestoreKit.addPressFeedback(actionView);
        toolbar.addView(actionView);

        root.addView(toolbar);

        contentFrame = new FrameLayout(this);
        // Zero height with weight 1 gives the content frame whatever the toolbar and bottom panel
        // leave over.
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(contentFrame);

        bottomPanel = RestoreKit.createVerticalLayout(this);
        bottomPanel.setPadding(RestoreKit.dpToPx(this, 20), RestoreKit.dpToPx(this, 4),
                RestoreKit.dpToPx(this, 20), RestoreKit.dpToPx(this, 20));
        root.addView(bottomPanel);

        return root;
    }

    /**
     * Decodes in two passes: first reading only the bounds, then decoding with a power-of-two
     * sample size. The size doubles until the longest edge divided by it is at most maxEdge. With
     * 4000x3000 and maxEdge 1400, the quotient goes 4000, 2000, 1000, so the sample is 4 and the
     * bitmap comes out about 1000x750.
     */
    public static Bitmap decodeSampledBitmap(File file, int maxEdge) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int sampleSize = 1;
            // If the bounds pass cannot read the file, outWidth and outHeight are -1, the loop
            // never runs and the second decode returns null.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > maxEdge) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void showNoAlbumMessage() {
        RestoreKit.showToast(RestorePaperActivity.this, "没有找到可用的相册");
    }

    /**
     * Used when no camera can be launched; after the toast the user is sent straight to the
     * gallery.
     */
    private void onCameraUnavailable() {
        RestoreKit.showToast(RestorePaperActivity.this, "相机不可用，已切到相册");
        openGallery();
    }

    /**
     * Replaces the current step instead of stacking on top of it, so back skips the replaced step;
     * [A2, B3, C1] becomes [A2, B3, C2] after popAndGoTo("C2").
     */
    public void popAndGoTo(String stepId) {
        if (!pageStack.isEmpty()) {
            pageStack.remove(pageStack.size() - 1);
        }
        goToStep(stepId);
    }

    /**
     * The state handed to onOk is not assigned to paperState here; afterRebuild runs only on
     * success, and a failure shows a toast with the error code.
     */
    public void rebuildPaper(final Runnable afterRebuild) {
        RestoreApi.restoreAndRender(this, paperState, new RestoreApi.Cb() {
            @Override
            public void onOk(RestorePaperState updatedState) {
                if (afterRebuild != null) {
                    afterRebuild.run();
                }
            }

            @Override
            public void onErr(String errCode, String errMsg) {
                RestoreKit.showToast(RestorePaperActivity.this, "重排失败：" + errCode);
            }
        });
    }

    /**
     * Does nothing without a PDF; otherwise it copies fields from paperState into a new history
     * record and stores it. A failed thumbnail leaves thumb null, but the record is still added.
     */
    public void exportPaperRecord() {
        if (paperState.pdfFile == null) {
            return;
        }
        RestorePaperState.HistoryItem record = new RestorePaperState.HistoryItem();
        record.id = paperState.id;
        record.title = paperState.safeFileName();
        // Month, day, hour and minute only, with no year.
        record.when = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
        record.pages = paperState.layoutVersion;
        record.questions = paperState.countStemBlocks();
        record.figs = paperState.gridSize;
        record.status = "ok";
        record.pdf = paperState.pdfFile.getAbsolutePath();
        record.thumb = saveThumbnail(record.id);
        RestorePaperStore.addHistory(this, record);
    }

    /**
     * A null title shows as empty text, and null or empty action text hides the action view;
     * dispatchStep calls this with nulls to clear the previous step's toolbar.
     */
    public void setTitleAndAction(String title, String actionText, View.OnClickListener actionClick) {
        titleView.setText(title == null ? "" : title);
        if (actionText == null || actionText.length() == 0) {
            actionView.setVisibility(View.GONE);
        } else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(actionText);
            actionView.setOnClickListener(actionClick);
        }
    }

    /**
     * The FileProvider authority is the package name plus ".fileProvider", and the file must lie
     * under a path that provider exposes or getUriForFile throws. The read grant lets the chosen
     * app open the uri.
     */
    public void sharePdf(File pdf) {
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", pdf);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.copy_java_restore_paper_activity_002)));
        } catch (Exception e) {
            RestoreKit.showToast(this, "分享失败，请重试");
        }
    }

    /**
     * Caches the decoded image on paperState.thumbnail, so maxEdge applies only to the first
     * decode; later calls return the cached bitmap whatever size they ask for.
     */
    public Bitmap getPaperBitmap(int maxEdge) {
        if (paperState.thumbnail != null) {
            return paperState.thumbnail;
        }
        if (paperState.file != null) {
            paperState.thumbnail = decodeSampledBitmap(paperState.file, maxEdge);
        }
        return paperState.thumbnail;
    }

    /**
     * Swaps the content area for one empty full-size frame and returns it for a step to fill;
     * createScrollContent is the scrolling alternative.
     */
    public FrameLayout resetContentFrame() {
        contentFrame.removeAllViews();
        FrameLayout local = new FrameLayout(this);
        contentFrame.addView(local, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return local;
    }

    /**
     * Needs the picked source file on disk. If it is missing, a toast is shown and A2 is pushed on
     * top of the stack instead.
     */
    public void startRestore() {
        File source = paperState.file;
        if (source == null || !source.exists()) {
            RestoreKit.showToast(this, "原图不在了，请重新选图");
            goToStep("A2");
            return;
        }
        paperState.id = "app" + System.currentTimeMillis();
        // C1 is pushed before the upload starts, so the callbacks can check whether the user is
        // still on that step.
        goToStep("C1");
        startTime = System.currentTimeMillis();
        RestoreApi.uploadPaper(this, source, paperState, new RestoreApi.Cb() {
            @Override
            public void onOk(RestorePaperState updatedState) {
                // The callback can arrive after the activity has begun finishing; returning here
                // avoids navigating or writing records for a closing screen.
                if (isFinishing()) {
                    return;
                }
                // Keep the locally picked source image on the returned state
                updatedState.file = paperState.file;
                updatedState.uri = paperState.uri;
                updatedState.thumbnail = paperState.thumbnail;
                // The swap happens only after the local fields are copied over, so the returned
                // state keeps the picked image.
                paperState = updatedState;
                // The quota counter is incremented first, then refreshed into the new paperState
                // so screens read the updated value.
                RestorePaperStore.incrementQuota(RestorePaperActivity.this);
                RestorePaperStore.refreshQuota(RestorePaperActivity.this, paperState);
                // Runs after the swap so the record is built from the returned state, including
                // its pdfFile.
                exportPaperRecord();
                // Only moves on if the user is still waiting on C1; popAndGoTo replaces C1, so
                // back from C2 does not return to the progress step.
                if ("C1".equals(currentStep())) {
                    popAndGoTo("C2");
                }
            }

            @Override
            public void onErr(String errMsg, String errCode) {
                if (isFinishing()) {
                    return;
                }
                // The message and the code are kept where the failure pages read them. They are
                // stored even when the user has left C1.
                paperState.state = "fail";
                paperState.lastError = errMsg;
                paperState.errorCode = errCode;
                if (!"C1".equals(currentStep())) {
                    return;
                }
                // Two specific codes route to G2 and every other failure goes to G1.
                boolean needFallback = "E-1002".equals(errCode) || "E-1102".equals(errCode);
                popAndGoTo(needFallback ? "G2" : "G1");
            }
        });
    }

    /**
     * Creates a target file named with the current millis in the restore directory. If the camera
     * cannot be launched, the Runnable passed to PickerLauncher or the catch block falls back to
     * the gallery.
     */
    public void openCamera() {
        try {
            File shell = new File(RestorePaperStore.getRestoreDir(this), "shot-" + System.currentTimeMillis() + ".jpg");
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", shell);
            PickerLauncher.launchCameraWithOutput(this, cameraUri, REQ_CAPTURE, new Runnable() {
                @Override
                public void run() {
                    onCameraUnavailable();
                }
            });
        } catch (Exception e) {
            RestoreKit.showToast(this, "相机不可用，已切到相册");
            openGallery();
        }
    }

    public void showToast(String message) {
        RestoreKit.showToast(this, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns true, onCreate stops before the layout exists, so the view fields stay
        // null.
        if (AiSurface.blockIfSelfOff(this, R.string.copy_entry_offline_ai)) {
            return;
        }
        UserAgreementManager.showAgreementIfNeeded(this);
        // Settings and quota are loaded into paperState before the first screen is built, so that
        // screen can read them.
        RestorePaperStore.loadSettings(this, paperState);
        RestorePaperStore.refreshQuota(this, paperState);
        setContentView(buildLayout());
        // Resetting the stack makes A2 the root, so pressing back on it finishes the activity.
        pushStep("A2", true);
    }

    /**
     * Pops the current step and runs dispatchStep again for the one below, which rebuilds that
     * screen from scratch rather than restoring its earlier views; [A2, B3] becomes [A2] and A2 is
     * drawn anew.
     */
    public void goBack() {
        if (pageStack.size() <= 1) {
            finish();
            return;
        }
        pageStack.remove(pageStack.size() - 1);
        dispatchStep(pageStack.get(pageStack.size() - 1));
    }

    /**
     * Replaces the content area with a scroll view holding a padded column and returns that column
     * for a step to add rows to; scrollView is kept so a step can scroll it later.
     */
    public LinearLayout createScrollContent() {
        contentFrame.removeAllViews();
        scrollView = RestoreKit.createScrollView(this);
        LinearLayout column = RestoreKit.createVerticalLayout(this);
        column.setPadding(RestoreKit.dpToPx(this, 20), RestoreKit.dpToPx(this, 4),
                RestoreKit.dpToPx(this, 20), RestoreKit.dpToPx(this, 12));
        scrollView.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        contentFrame.addView(scrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return column;
    }

    public void clearBottomPanel() {
        bottomPanel.removeAllViews();
    }

    /**
     * Copies the uri's bytes into a new "src-<millis>.jpg" file whatever the source format is.
     * paperState.file is set only when the copy completes; any failure, or a null stream, returns
     * null.
     */
    public File copyUriToFile(Uri uri) {
        try {
            InputStream input = getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            File output = new File(RestorePaperStore.getRestoreDir(this), "src-" + System.currentTimeMillis() + ".jpg");
            FileOutputStream outputStream = new FileOutputStream(output);
            byte[] buffer = new byte[8192];
            int size;
            while ((size = input.read(buffer)) > 0) {
                outputStream.write(buffer, 0, size);
            }
            outputStream.close();
            input.close();
            paperState.file = output;
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty string rather than null on an empty stack, so callers can compare with
     * equals without a null check.
     */
    public String currentStep() {
        return pageStack.isEmpty() ? "" : pageStack.get(pageStack.size() - 1);
    }

    /**
     * The dark branch uses fixed colors, while the light branch reads theme resources.
     * dispatchStep always resets to light, so a step that wants dark must call this after it is
     * dispatched.
     */
    public void applyDarkTheme(boolean dark) {
        if (dark) {
            contentFrame.setBackgroundColor(0xFF0E0F13);
            toolbar.setBackgroundColor(0xFF0E0F13);
            titleView.setTextColor(0xFFFFFFFF);
            actionView.setTextColor(0xFFFF7A80);
        } else {
            contentFrame.setBackgroundColor(Color.TRANSPARENT);
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            titleView.setTextColor(RestoreKit.resolveColor(this, R.color.color_text_main));
            actionView.setTextColor(RestoreKit.resolveColor(this, R.color.color_brand));
        }
    }

    /**
     * Integer division truncates, so 2750 ms gives 2 seconds; Math.max keeps the result at zero or
     * above.
     */
    public long elapsedSeconds() {
        return Math.max(0, (System.currentTimeMillis() - startTime) / 1000);
    }

    /**
     * Copies the PDF into the restore directory as safeFileName() + ".pdf", overwriting any file
     * of that name. It returns null when there is no PDF, and returns the original file if the
     * copy throws.
     */
    public File exportPdfFile() {
        File source = paperState.pdfFile;
        if (source == null || !source.exists()) {
            return null;
        }
        File target = new File(RestorePaperStore.getRestoreDir(this), paperState.safeFileName() + ".pdf");
        try {
            InputStream input = new FileInputStream(source);
            FileOutputStream output = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int size;
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            output.close();
            input.close();
            return target;
        } catch (Exception e) {
            return source;
        }
    }

    /**
     * Renders only the first page. Width is the smaller of previewWidth and twice the page width
     * in points, and height keeps the page's aspect ratio; a 595x842 page at 480 gives 480x679.
     */
    public Bitmap renderPdfPreview(int previewWidth) {
        if (paperState.pdfFile == null || !paperState.pdfFile.exists()) {
            return null;
        }
        ParcelFileDescriptor descriptor = null;
        PdfRenderer renderer = null;
        try {
            descriptor = ParcelFileDescriptor.open(paperState.pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            if (renderer.getPageCount() <= 0) {
                return null;
            }
            PdfRenderer.Page page = renderer.openPage(0);
            int width = Math.min(previewWidth, page.getWidth() * 2);
            int height = (int) (width * ((float) page.getHeight() / Math.max(1, page.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // PdfRenderer draws onto the bitmap without filling a background, so it is filled with
            // white first and blank areas stay white in the JPEG thumbnail.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (renderer != null) {
                    // The renderer is closed before the descriptor it reads from.
                    renderer.close();
                }
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Adds the step on top of the current history, so back returns to the step below it.
     */
    public void goToStep(String stepId) {
        pushStep(stepId, false);
    }

    /**
     * Results other than RESULT_OK are ignored. A gallery result carries its uri in the intent,
     * while a camera result uses the cameraUri that openCamera stored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri uri = null;
        if (requestCode == REQ_PICK_IMAGE && data != null) {
            uri = data.getData();
        } else if (requestCode == REQ_CAPTURE) {
            uri = cameraUri;
        }
        if (uri != null) {
            onImagePicked(uri);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * With resetStack the whole history is dropped first; the step is always dispatched after it
     * is added.
     */
    public void pushStep(String stepId, boolean resetStack) {
        if (resetStack) {
            pageStack.clear();
        }
        pageStack.add(stepId);
        dispatchStep(stepId);
    }

    /**
     * The uri is stored before the copy, so it stays on paperState even when the copy fails. On
     * success the preview is decoded at up to 1400 px, the state is set to idle and B3 is shown.
     */
    public void onImagePicked(Uri uri) {
        paperState.uri = uri;
        File file = copyUriToFile(uri);
        if (file == null) {
            RestoreKit.showToast(this, "这张图片读不出来，换一张试试");
            return;
        }
        paperState.thumbnail = decodeSampledBitmap(file, 1400);
        paperState.state = "idle";
        goToStep("B3");
    }

    /**
     * If no installed app handles PDFs, startActivity throws and the toast in the catch block is
     * shown.
     */
    public void viewPdf(File pdf) {
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", pdf);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            RestoreKit.showToast(this, "手机上还没有能打开 PDF 的应用");
        }
    }

    /**
     * Full-width 52dp button; it differs from createPrimaryButton only in the false flag passed to
     * RestoreKit.createButton.
     */
    public TextView createSecondaryButton(String text, int colorRes, View.OnClickListener clickListener) {
        TextView button = RestoreKit.createButton(this, text, colorRes, false);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, RestoreKit.dpToPx(this, 52)));
        button.setOnClickListener(clickListener);
        return button;
    }

    public void openGallery() {
        PickerLauncher.openAlbum(this, REQ_PICK_IMAGE, new Runnable() {
            @Override
            public void run() {
                showNoAlbumMessage();
            }
        });
    }

    /**
     * Falls back to a drawn placeholder when no image can be decoded; the placeholder is not
     * cached, so each call draws a new one.
     */
    public Bitmap getPreviewBitmap() {
        Bitmap real = getPaperBitmap(1400);
        if (real != null) {
            return real;
        }
        // Placeholder page with grey text lines when no image is available
        Bitmap placeholder = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(placeholder);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(0xFFE3E6EC);
        // Draws 20 bars, 10 px tall, at y = 90, 124 and so on up to 736. Rows where y % 170 == 90
        // (90, 260, 430, 600) end at x = 360, and the rest run to 540.
        for (int y = 90; y < 760; y += 34) {
            canvas.drawRect(60, y, y % 170 == 90 ? 360 : 540, y + 10, paint);
        }
        return placeholder;
    }

    public TextView createPrimaryButton(String text, int colorRes, View.OnClickListener clickListener) {
        TextView button = RestoreKit.createButton(this, text, colorRes, true);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, RestoreKit.dpToPx(this, 52)));
        button.setOnClickListener(clickListener);
        return button;
    }

    /**
     * Prints on A4 with no margins. onLayout reports a document with no page count and marks the
     * layout as changed each time. onWrite streams the whole PDF whatever page ranges are
     * requested and reports ALL_PAGES.
     */
    public void printPdf(final File pdf) {
        try {
            PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
            final String jobName = getString(R.string.copy_java_restore_paper_activity_001);
            printManager.print(jobName, new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                     CancellationSignal cancellationSignal,
                                     LayoutResultCallback callback, Bundle metadata) {
                    PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
                    callback.onLayoutFinished(info, true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                    CancellationSignal cancellationSignal,
                                    WriteResultCallback callback) {
                    try {
                        InputStream input = new FileInputStream(pdf);
                        FileOutputStream output = new FileOutputStream(destination.getFileDescriptor());
                        byte[] buffer = new byte[8192];
                        int size;
                        while ((size = input.read(buffer)) > 0) {
                            output.write(buffer, 0, size);
                        }
                        output.flush();
                        output.close();
                        input.close();
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (Exception e) {
                        // String.valueOf turns a null exception message into the text "null", so
                        // onWriteFailed never receives null.
                        callback.onWriteFailed(String.valueOf(e.getMessage()));
                    }
                }
            }, new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build());
        } catch (Exception e) {
            RestoreKit.showToast(this, "调不起系统打印，可以直接打开 PDF 后打印");
        }
    }

    // The first letter of a step id selects the screen group that builds it
    public void dispatchStep(String stepId) {
        // Toolbar text, bottom panel and theme are reset so the previous step's controls don't
        // carry over. An id that matches no prefix gets this reset but keeps the old content
        // frame.
        clearBottomPanel();
        setTitleAndAction("", null, null);
        applyDarkTheme(false);
        if (stepId.startsWith("A")) {
            PaperPageBuilder.showPage(this, stepId);
        } else if (stepId.startsWith("B")) {
            RestorePaperViews.showState(this, stepId);
        } else if (stepId.startsWith("C")) {
            // Fully qualified because the simple name RestorePaperViews is already imported from
            // the app.restore package for the B branch.
            cn.pribetra.app.system.activity.learn.restore.RestorePaperViews.showStage(this, stepId);
        } else if (stepId.startsWith("D")) {
            RestorePaperPanels.showStep(this, stepId);
        } else if (stepId.startsWith("E")) {
            RestorePaperPages.showStep(this, stepId);
        } else if (stepId.startsWith("F")) {
            RestorePaperViews2.showPanel(this, stepId);
        } else if (stepId.startsWith("G")) {
            RestorePaperScreens.showStep(this, stepId);
        } else if (stepId.startsWith("H")) {
            RestorePaperPageBuilder.show(this, stepId);
        }
    }
}
