/*
 * Lets the user pick a photo of a worked paper, uploads it to a remote AI service that removes the
 * handwriting, and shows the original and erased images side by side, with options to save the
 * erased image or request a printable PDF. The whole UI is built in code. The stage FrameLayout is
 * cleared and refilled by one of three state methods (empty, loading, result), and each one also
 * moves the step rail to index 0, 1 or 2. A picked Uri flows from onActivityResult into
 * uploadForErase, which copies it to a cache file, posts it as a multipart "file" part and passes
 * the Base64 reply to showErasedImage. The selected Uri, the erased bytes and both bitmaps are
 * fields shared across these steps, so the result screen and its save and restore buttons rely on
 * the earlier steps having filled them.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ToolStepRail;
import cn.pribetra.app.entity.aitools.AiResp;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.PermissionPicker;

import app.document.DocImporter;

import network.AiServiceProvider;
import network.RxSchedulers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 擦笔迹：擦除卷子照片上的作答笔迹，并可还原成可打印的空白卷 PDF。
 */
public class EraseMarksActivity extends ThemedActivity {

    /**
     * Request code given to the album picker and matched in onActivityResult; results carrying any
     * other request code pass through untouched.
     */
    private static final int REQUEST_PICK_IMAGE = 4101;

    /**
     * Built in initViews; stepContainer is the row that renderSteps redraws on every state change.
     */
    private LinearLayout rootLayout, stepContainer;
    /**
     * The one area every show*State method clears and refills; it is given the height left below
     * the navbar and rail.
     */
    private FrameLayout stageLayout;
    /**
     * Three labels, so the active index passed to renderSteps runs from 0 to 2.
     */
    private static final int[] STEP_LABELS = {R.string.step_erase_1, R.string.step_erase_2, R.string.step_erase_3};

    /**
     * Last Uri picked with RESULT_OK. A failed erase does not clear it, and onRestoreClick refuses
     * to run while it is still null.
     */
    private Uri selectedUri;
    /**
     * Raw bytes decoded from the server's Base64 reply, written unchanged by saveErasedImage. They
     * are stored before the bitmap decode is checked, so they can be set even when that decode
     * fails.
     */
    private byte[] erasedBytes;
    /**
     * originalBitmap comes from a local downsampled decode and can be null; createImageCard then
     * shows an empty frame for it.
     */
    private Bitmap originalBitmap, erasedBitmap;

    /**
     * Starts the screen with a plain Intent and no extras; everything it needs is chosen by the
     * user afterwards.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, EraseMarksActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first, because showEmptyState uses stageLayout and stepContainer,
        // which it creates.
        initViews();
        showEmptyState(null);
    }

    private void initViews() {
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(getColorValue(R.color.color_page_bg));

        // Navbar
        FrameLayout nb = new FrameLayout(this);
        nb.setLayoutParams(new LinearLayout.LayoutParams(-1, dpToPx(46)));
        // Back control: a 48dp touch area holding a 32dp rounded chip with a 16dp icon centred on
        // top.
        FrameLayout bb = new FrameLayout(this);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48));
        blp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        bb.setLayoutParams(blp);
        FrameLayout ci = new FrameLayout(this);
        ci.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(32), dpToPx(32)));
        // The stroke width of 1 here is a raw pixel, because createRoundedBackground hands
        // strokeWidth straight to setStroke; createImageCard passes dpToPx(1) instead.
        ci.setBackground(createRoundedBackground(dpToPx(11), getColorValue(R.color.color_bg), getColorValue(R.color.color_hairline), 1, 0));
        bb.addView(ci, new FrameLayout.LayoutParams(dpToPx(32), dpToPx(32), Gravity.CENTER));
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_back_v2);
        back.setContentDescription("返回");
        bb.addView(back, new FrameLayout.LayoutParams(dpToPx(16), dpToPx(16), Gravity.CENTER));
        bb.setOnClickListener(this::onBackClick);
        nb.addView(bb);
        TextView title = new TextView(this);
        title.setId(R.id.erasemar_title);
        title.setText(title.getContext().getString(R.string.copy_java_erase_marks_activity_001));
        // getDimenPx already returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling the
        // size a second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimenPx(R.dimen.ts_screen));
        title.setTextColor(getColorValue(R.color.color_text_main));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-2, -2);
        tlp.gravity = Gravity.CENTER;
        title.setLayoutParams(tlp);
        nb.addView(title);
        rootLayout.addView(nb);

        // StepRail
        stepContainer = new LinearLayout(this);
        stepContainer.setOrientation(LinearLayout.HORIZONTAL);
        stepContainer.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        rootLayout.addView(stepContainer, new LinearLayout.LayoutParams(-1, -2));
        View lineView = new View(this);
        lineView.setId(R.id.erasemar_line);
        lineView.setBackgroundColor(getColorValue(R.color.color_hairline));
        // Divider under the rail, exactly 1 pixel high (height 1 is not converted from dp).
        rootLayout.addView(lineView, new LinearLayout.LayoutParams(-1, 1));

        // Stage
        stageLayout = new FrameLayout(this);
        stageLayout.setId(R.id.erasemar_stage);
        // A height of 0 with weight 1f makes the stage take all the vertical space left after the
        // navbar, rail and divider.
        stageLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
        rootLayout.addView(stageLayout);

        // The content view is set only once; later states replace only the children of
        // stageLayout.
        setContentView(rootLayout);
    }

    private void renderSteps(int active) {
        // Redraws the rail through ToolStepRail, passing this screen's name, the three labels and
        // the active step index.
        ToolStepRail.render(this, stepContainer, "EraseMarksActivity", STEP_LABELS, active);
    }

    // StateA: 空状态
    private void showEmptyState(String error) {
        // Clearing first keeps repeated calls (initial show, failures, reselect) from stacking
        // columns on top of each other.
        stageLayout.removeAllViews();
        renderSteps(0);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, -2);
        cp.gravity = Gravity.CENTER;
        cp.leftMargin = dpToPx(16);
        cp.rightMargin = dpToPx(16);
        // Wrap-content column centred in the stage, with 16dp side margins so long text does not
        // touch the screen edges.
        col.setLayoutParams(cp);

        FrameLayout well = new FrameLayout(this);
        well.setBackgroundResource(R.drawable.bg_empty_well_v2);
        col.addView(well, new LinearLayout.LayoutParams(dpToPx(92), dpToPx(92)));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_photo_v2);
        icon.setColorFilter(getColorValue(R.color.color_text_muted));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        well.addView(icon, new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40), Gravity.CENTER));

        TextView t1 = new TextView(this);
        t1.setId(R.id.erasemar_empty_title);
        t1.setText(t1.getContext().getString(R.string.copy_java_erase_marks_activity_002));
        setTextSizeFromRes(t1, R.dimen.ts_module);
        t1.setTextColor(getColorValue(R.color.color_text_strong));
        t1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t1.setGravity(Gravity.CENTER);
        t1.setPadding(0, dpToPx(16), 0, 0);
        col.addView(t1, new LinearLayout.LayoutParams(-2, -2));

        TextView t2 = new TextView(this);
        t2.setId(R.id.erasemar_empty_desc);
        t2.setText(t2.getContext().getString(R.string.copy_java_erase_marks_activity_003));
        setTextSizeFromRes(t2, R.dimen.ts_body);
        t2.setTextColor(getColorValue(R.color.color_text_aux));
        t2.setGravity(Gravity.CENTER);
        t2.setLineSpacing(0, 1.6f);
        t2.setPadding(dpToPx(20), dpToPx(7), dpToPx(20), 0);
        col.addView(t2, new LinearLayout.LayoutParams(-1, -2));

        // The red line appears only for a non-null error. onCreate and local read or decode
        // failures pass null, while server or network failures pass a message telling the user
        // that the picked image is still kept.
        if (error != null) {
            TextView errView = new TextView(this);
            errView.setText(error);
            setTextSizeFromRes(errView, R.dimen.ts_aux);
            errView.setTextColor(getColorValue(R.color.color_danger));
            errView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            errView.setGravity(Gravity.CENTER);
            errView.setPadding(0, dpToPx(10), 0, 0);
            col.addView(errView, new LinearLayout.LayoutParams(-1, -2));
        }

        TextView btnCta = createPrimaryButton("从相册选择");
        btnCta.setId(R.id.erasemar_cta);
        LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(-2, dpToPx(40));
        ctaLp.topMargin = dpToPx(22);
        col.addView(btnCta, ctaLp);
        // The call-to-action starts the picker; the result comes back through onActivityResult,
        // not through this listener.
        btnCta.setOnClickListener(this::onPickClick);

        TextView t3 = new TextView(this);
        t3.setId(R.id.erasemar_meta);
        t3.setText(t3.getContext().getString(R.string.copy_java_erase_marks_activity_004));
        setTextSizeFromRes(t3, R.dimen.ts_aux);
        t3.setTextColor(getColorValue(R.color.color_text_muted));
        t3.setGravity(Gravity.CENTER);
        t3.setPadding(0, dpToPx(12), 0, 0);
        col.addView(t3, new LinearLayout.LayoutParams(-1, -2));

        stageLayout.addView(col);
    }

    // StateB: 擦除中
    private void showLoadingState() {
        // Shared by the erase and restore uploads; it moves the rail to step 1 and shows a spinner
        // until a callback replaces the stage.
        stageLayout.removeAllViews();
        renderSteps(1);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, -2);
        cp.gravity = Gravity.CENTER;
        col.setLayoutParams(cp);

        FrameLayout well = new FrameLayout(this);
        well.setBackgroundResource(R.drawable.bg_empty_well_v2);
        col.addView(well, new LinearLayout.LayoutParams(dpToPx(74), dpToPx(74)));
        // A large indeterminate spinner tinted with the brand colour through
        // setIndeterminateTintList, all inside a 74dp well.
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        pb.setIndeterminateTintList(ColorStateList.valueOf(getColorValue(R.color.color_brand)));
        well.addView(pb, new FrameLayout.LayoutParams(dpToPx(46), dpToPx(46), Gravity.CENTER));

        TextView t1 = new TextView(this);
        t1.setText(t1.getContext().getString(R.string.copy_java_erase_marks_activity_005));
        setTextSizeFromRes(t1, R.dimen.ts_module);
        t1.setTextColor(getColorValue(R.color.color_text_strong));
        t1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t1.setGravity(Gravity.CENTER);
        t1.setPadding(0, dpToPx(18), 0, 0);
        col.addView(t1, new LinearLayout.LayoutParams(-2, -2));

        TextView t2 = new TextView(this);
        t2.setText(t2.getContext().getString(R.string.copy_java_erase_marks_activity_006));
        setTextSizeFromRes(t2, R.dimen.ts_body);
        t2.setTextColor(getColorValue(R.color.color_text_aux));
        t2.setGravity(Gravity.CENTER);
        t2.setLineSpacing(0, 1.6f);
        t2.setPadding(dpToPx(20), dpToPx(7), dpToPx(20), 0);
        col.addView(t2, new LinearLayout.LayoutParams(-1, -2));

        stageLayout.addView(col);
    }

    // StateC: 结果
    private void showResultState() {
        // Result screen, step 2. It reads originalBitmap and erasedBitmap, so showErasedImage
        // calls it only after erasedBitmap has decoded.
        stageLayout.removeAllViews();
        renderSteps(2);
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(24));
        // Wrapped in a ScrollView because the tip, two 220dp image cards and the buttons can be
        // taller than the stage. A ScrollView holds a single child, which is why everything goes
        // into wrapper.
        ScrollView sv = new ScrollView(this);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(-1, -1);
        stageLayout.addView(sv, sp);
        sv.addView(wrapper);

        LinearLayout tipTip = new LinearLayout(this);
        tipTip.setOrientation(LinearLayout.HORIZONTAL);
        tipTip.setGravity(Gravity.CENTER_VERTICAL);
        tipTip.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        tipTip.setBackgroundResource(R.drawable.bg_card_surface_v2);
        TextView tipTxt = new TextView(this);
        tipTxt.setId(R.id.erasemar_tipt);
        tipTxt.setText(tipTxt.getContext().getString(R.string.copy_java_erase_marks_activity_007));
        setTextSizeFromRes(tipTxt, R.dimen.ts_body);
        tipTxt.setTextColor(getColorValue(R.color.color_text_sub));
        tipTxt.setLineSpacing(0, 1.6f);
        tipTip.addView(tipTxt);
        wrapper.addView(tipTip);

        LinearLayout compare = new LinearLayout(this);
        compare.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams compLp = new LinearLayout.LayoutParams(-1, -2);
        compLp.topMargin = dpToPx(14);
        compare.setLayoutParams(compLp);
        // Width 0 with weight 1f on both cards splits the row evenly; each card's 6dp right
        // padding keeps them apart.
        compare.addView(createImageCard("原图", originalBitmap), new LinearLayout.LayoutParams(0, -2, 1f));
        compare.addView(createImageCard("擦除后", erasedBitmap), new LinearLayout.LayoutParams(0, -2, 1f));
        wrapper.addView(compare);

        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(-1, -2);
        bLp.topMargin = dpToPx(18);
        btns.setLayoutParams(bLp);
        // createGhostButton sets its own 40dp LayoutParams, so this button is added without
        // passing any.
        TextView re = createGhostButton("重新选图");
        re.setOnClickListener(this::onReselectClick);
        btns.addView(re);
        // Saves erasedBytes locally, while the full-width restore button below uploads the
        // originally selected photo again rather than the erased image.
        TextView sv2 = createPrimaryButton("保存空白卷 PNG");
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-2, dpToPx(40));
        sp2.leftMargin = dpToPx(10);
        btns.addView(sv2, sp2);
        sv2.setOnClickListener(this::onSaveClick);
        wrapper.addView(btns);

        TextView rb = createPrimaryButton("还原成可打印试卷（PDF）");
        LinearLayout.LayoutParams rbLp = new LinearLayout.LayoutParams(-1, dpToPx(44));
        rbLp.topMargin = dpToPx(12);
        wrapper.addView(rb, rbLp);
        rb.setOnClickListener(this::onRestoreClick);
    }

    /**
     * Builds one labelled 220dp framed preview. A null bitmap leaves only the empty frame and
     * caption, so a failed local decode still produces a card.
     */
    private LinearLayout createImageCard(String label, Bitmap bitmap) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0, 0, dpToPx(6), 0);
        FrameLayout frame = new FrameLayout(this);
        // An 18dp radius with a 1dp hairline stroke converted to pixels; padding 0 means no
        // drawable padding is set.
        frame.setBackground(createRoundedBackground(dpToPx(18), getColorValue(R.color.color_bg), getColorValue(R.color.color_hairline), dpToPx(1), 0));
        frame.setLayoutParams(new FrameLayout.LayoutParams(-1, dpToPx(220)));
        if (bitmap != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(bitmap);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // FIT_CENTER inside a fixed 220dp frame keeps the whole page visible without cropping,
            // whatever its aspect ratio.
            iv.setAdjustViewBounds(true);
            frame.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        }
        card.addView(frame);
        TextView t = new TextView(this);
        t.setText(label);
        setTextSizeFromRes(t, R.dimen.ts_aux);
        t.setTextColor(getColorValue(R.color.color_text_sub));
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dpToPx(8), 0, 0);
        card.addView(t, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    /**
     * Writes the erased bytes exactly as received to a new timestamped file and reports the
     * absolute path in a toast. It returns silently if nothing has been erased yet, and any
     * exception becomes a short toast.
     */
    private void saveErasedImage() {
        try {
            if (erasedBytes == null) return;
            File dir = getExternalFilesDir("Eraser");
            // getExternalFilesDir returns null when shared storage is unavailable, so the app's
            // internal files directory is used instead.
            if (dir == null) dir = getFilesDir();
            if (!dir.exists()) dir.mkdirs();
            // The millisecond timestamp gives each save its own file instead of overwriting the
            // previous one.
            File file = new File(dir, "erased_" + System.currentTimeMillis() + ".png");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(erasedBytes);
            fos.close();
            Toast.makeText(this, getString(R.string.copy_java_erase_marks_activity_013) + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.copy_java_erase_marks_activity_014) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openImagePicker() {
        // Delegates to PermissionPicker with the request code and a string resource for the
        // fallback toast; the chosen image arrives in onActivityResult.
        PermissionPicker.openAlbumOrToast(this, REQUEST_PICK_IMAGE, R.string.copy_java_erase_marks_activity_008);
    }

    /**
     * Copies the picked content into a new cache file, because both the bitmap decode and the
     * multipart RequestBody here take a File. It returns null when the resolver gives no stream or
     * anything throws.
     */
    private File copyUriToFile(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            File out = new File(getCacheDir(), "erase_" + System.currentTimeMillis());
            FileOutputStream fos = new FileOutputStream(out);
            byte[] buf = new byte[8192]; int len;
            while ((len = is.read(buf)) > 0) fos.write(buf, 0, len);
            fos.close(); is.close();
            return out;
        } catch (Exception e) { return null; }
    }

    // Downsamples by powers of two until the longer side is at most 2048 px
    private Bitmap decodeSampledBitmap(File file) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The first pass with inJustDecodeBounds reads only the width and height and allocates
            // no pixels.
            BitmapFactory.decodeFile(file.getPath(), opts);
            int maxDim = Math.max(opts.outWidth, opts.outHeight);
            int sample = 1;
            while (maxDim / sample > 2048) sample *= 2;
            // Fresh options so inJustDecodeBounds is false and the second decode really loads
            // pixels, at the chosen power-of-two sample.
            opts = new BitmapFactory.Options(); opts.inSampleSize = sample;
            return BitmapFactory.decodeFile(file.getPath(), opts);
        } catch (Exception e) { return null; }
    }

    private void uploadForErase(Uri uri) {
        // The spinner is shown before the file copy, which runs on the main thread before the
        // request is sent.
        showLoadingState();
        File file = copyUriToFile(uri);
        if (file == null) {
            Toast.makeText(this, getString(R.string.copy_java_erase_marks_activity_009), Toast.LENGTH_SHORT).show();
            showEmptyState(null); return;
        }
        // This downsampled bitmap is only for the comparison card; the upload sends the full-size
        // cache file.
        originalBitmap = decodeSampledBitmap(file);
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        // The server receives the form field "file", named after the cache file, with an
        // octet-stream body.
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
        AiServiceProvider.getAiService().eraseMarks(filePart)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new Observer<AiResp>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override
                    public void onNext(AiResp resp) {
                        // Success needs all four checks: a non-null response, code 0, non-null
                        // data and a non-null imageBase64. Anything else shows the server's msg,
                        // or a default text when there is none.
                        if (resp != null && resp.code == 0 && resp.data != null && resp.data.imageBase64 != null) {
                            showErasedImage(resp.data.imageBase64);
                        } else {
                            String err = resp == null || resp.msg == null ? "擦除失败，请重试" : resp.msg;
                            Toast.makeText(EraseMarksActivity.this, err, Toast.LENGTH_LONG).show();
                            // selectedUri is left as it was; the empty state offers picking again.
                            showEmptyState("擦除失败，你选的图片仍在，可重新选择或返回");
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        // Transport or parsing errors show the exception message, or a fallback
                        // string resource when the message is null.
                        Toast.makeText(EraseMarksActivity.this, getString(R.string.copy_java_erase_marks_activity_010) + (e.getMessage() != null ? e.getMessage() : getString(R.string.copy_java_erase_marks_activity_015)), Toast.LENGTH_LONG).show();
                        showEmptyState("擦除失败，你选的图片仍在，可重新选择或返回");
                    }
                    @Override public void onComplete() {}
                });
    }

    /**
     * Decodes the Base64 reply with DEFAULT flags, stores the bytes, then decodes them into a
     * bitmap. A null bitmap or a decode exception (for example IllegalArgumentException from bad
     * Base64) sends the user back to the empty state with a toast.
     */
    private void showErasedImage(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            erasedBytes = bytes;
            // decodeByteArray returns null for data it cannot read as an image, which is the check
            // here; it does not throw in that case.
            if ((erasedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length)) == null) {
                Toast.makeText(this, getString(R.string.copy_java_erase_marks_activity_011), Toast.LENGTH_SHORT).show();
                showEmptyState(null);
                return;
            }
            showResultState();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.copy_java_erase_marks_activity_012), Toast.LENGTH_SHORT).show();
            showEmptyState(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code is handled; a cancelled pick or an empty result leaves
        // the current screen unchanged.
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                selectedUri = data.getData();
                // Hands the same Uri to DocImporter with a label, asynchronously; the erase upload
                // on the next line starts without waiting for it.
                DocImporter.importUriAsync(this, selectedUri, "擦笔迹");
                uploadForErase(selectedUri);
            }
        }
    }

    /**
     * Reselect uses the same picker as the first pick; a new result replaces selectedUri and
     * starts a fresh erase upload.
     */
    private void onBackClick(View v) { finish(); }
    private void onPickClick(View v) { openImagePicker(); }
    private void onReselectClick(View v) { openImagePicker(); }
    private void onSaveClick(View v) { saveErasedImage(); }
    /**
     * Restore needs a picked photo; without one it shows a toast and sends nothing.
     */
    private void onRestoreClick(View v) { if (selectedUri == null) { Toast.makeText(this, "请先选一张做过题的卷子照片", Toast.LENGTH_SHORT).show(); return; } uploadForRestore(selectedUri); }

    /**
     * Same copy, multipart and callback pattern as uploadForErase, but it calls restorePaper and
     * expects pdfBase64 plus a pageCount in the reply. It makes a new cache copy of the selected
     * Uri on every call.
     */
    private void uploadForRestore(Uri uri) {
        showLoadingState();
        File file = copyUriToFile(uri);
        if (file == null) {
            Toast.makeText(this, "读取图片失败，请重新选择", Toast.LENGTH_SHORT).show();
            showEmptyState(null); return;
        }
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
        AiServiceProvider.getAiService().restorePaper(part)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new Observer<AiResp>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override
                    public void onNext(AiResp resp) {
                        if (resp != null && resp.code == 0 && resp.data != null && resp.data.pdfBase64 != null) {
                            // The PDF is decoded here and passed straight to savePdfAndOpen along
                            // with the page count that the server reported.
                            savePdfAndOpen(Base64.decode(resp.data.pdfBase64, Base64.DEFAULT), resp.data.pageCount);
                        } else {
                            String err = resp == null || resp.msg == null ? "还原失败，请重试" : resp.msg;
                            Toast.makeText(EraseMarksActivity.this, err, Toast.LENGTH_LONG).show();
                            showEmptyState("还原失败，你选的图片仍在，可重新选择或返回");
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(EraseMarksActivity.this, "还原失败：" + (e.getMessage() != null ? e.getMessage() : "网络异常"), Toast.LENGTH_LONG).show();
                        showEmptyState("还原失败，你选的图片仍在，可重新选择或返回");
                    }
                    @Override public void onComplete() {}
                });
    }

    /**
     * Writes the PDF into a "restore" folder under the app's external files, then tries to open it
     * in a viewer, falling back to a share chooser. If the folder can't be created it stops with a
     * toast; any other exception is caught below.
     */
    private void savePdfAndOpen(byte[] pdfBytes, int pageCount) {
        try {
            File dir = new File(getExternalFilesDir(null), "restore");
            if (!dir.exists() && !dir.mkdirs()) {
                Toast.makeText(this, "保存 PDF 失败：无法创建目录", Toast.LENGTH_LONG).show();
                return;
            }
            File out = new File(dir, "空白卷_" + System.currentTimeMillis() + ".pdf");
            FileOutputStream fos = new FileOutputStream(out);
            fos.write(pdfBytes);
            fos.close();
            // The authority must match a FileProvider declared for packageName + ".fileProvider";
            // otherwise getUriForFile throws IllegalArgumentException, which the outer catch
            // reports.
            Uri pdfUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", out);
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(pdfUri, "application/pdf");
            // The read grant lets the receiving app open this content Uri without any storage
            // permission of its own.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(view);
            } catch (ActivityNotFoundException e) {
                // No PDF viewer installed: fall back to a share chooser
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("application/pdf");
                send.putExtra(Intent.EXTRA_STREAM, pdfUri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, "空白卷已生成，选择打开方式"));
            }
            // Runs after either the viewer or the chooser has started, reporting the page count
            // and file name.
            Toast.makeText(this, "已生成 " + pageCount + " 页空白卷 PDF：" + out.getName(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "保存 PDF 失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Primary style: bold text with a trailing arrow drawable. The 13dp size goes through dpToPx,
     * so it ignores the user's font scale; callers supply the height through LayoutParams.
     */
    private TextView createPrimaryButton(String text) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(13));
        btn.setTextColor(getColorValue(R.color.btn_primary_text));
        btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_btn_big_v2, 0);
        btn.setCompoundDrawablePadding(dpToPx(7));
        btn.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
        btn.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        return btn;
    }
    /**
     * Ghost style. It sets its own 40dp-high LayoutParams so it can be added with a plain addView.
     */
    private TextView createGhostButton(String text) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(12));
        btn.setTextColor(getColorValue(R.color.color_brand_deep));
        btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_v2);
        btn.setPadding(dpToPx(20), 0, dpToPx(20), 0);
        btn.setLayoutParams(new LinearLayout.LayoutParams(-2, dpToPx(40)));
        return btn;
    }

    /**
     * A fillColor of 0 skips setColor, so it means "no fill". strokeWidth is in pixels and applies
     * only when positive. paddingDp is in dp and is applied only on API 29+, where
     * GradientDrawable.setPadding exists.
     */
    private GradientDrawable createRoundedBackground(float radius, int fillColor, int strokeColor, int strokeWidth, int paddingDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        if (fillColor != 0) {
            drawable.setColor(fillColor);
        }
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        if (paddingDp > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setPadding(dpToPx(paddingDp), dpToPx(paddingDp), dpToPx(paddingDp), dpToPx(paddingDp));
        }
        return drawable;
    }

    private void setTextSizeFromRes(TextView view, int dimenRes) {
        // Pixel unit because getDimension has already applied the display density.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimenPx(dimenRes));
    }

    private float getDimenPx(int dimenRes) {
        // getDimension returns a float pixel value already scaled from the resource's own unit.
        return getResources().getDimension(dimenRes);
    }

    private int getColorValue(int colorRes) {
        // ContextCompat resolves the colour against this activity's theme on every API level.
        return ContextCompat.getColor(this, colorRes);
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 2.75, 46dp gives
        // 126.5 + 0.5 = 127 px, and 13dp gives 35.75 + 0.5 = 36.25, truncated to 36 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

}
