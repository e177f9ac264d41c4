/*
 * Custom View that paints a note page in one of two modes and caches the resulting bitmap,
 * rebuilding it only when the view size changes or a setter clears it. Without the photo effect it
 * renders layers straight into a view-sized bitmap; with it, a page sized to a centered paper box
 * is composed onto the full view by NoteCaptureRenderer. register, setStyle and setSeed drop both
 * caches and invalidate, since onDraw's size check alone would miss their changes.
 */
package cn.pribetra.app.container.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 笔记画布 View：未开拍照效果时直接把整页画满控件；
 * 开拍照效果时先渲染纸页，再由 NoteCaptureRenderer 合成到控件尺寸。
 */
public class NoteCanvasView extends View {
    private final NoteCanvasRenderer canvasRenderer = new NoteCanvasRenderer();
    private final NoteCaptureRenderer captureRenderer = new NoteCaptureRenderer();
    private NoteStyle style = NoteStyle.defaults();
    private long seed = 20260912L;
    /**
     * Only set here; nothing in this class changes it, so every render uses the same elapsed time
     * and redraws give the same output.
     */
    private long elapsedMs = 1_000_000L;

    /** 平铺模式的整页缓存 */
    private Bitmap flat;
    /** 拍照模式的合成缓存（尺寸不变时复用） */
    private Bitmap composed;

    public NoteCanvasView(Context c) {
        super(c);
    }

    public NoteCanvasView(Context c, AttributeSet a) {
        super(c, a);
    }

    public NoteCanvasRenderer canvasRenderer() {
        return canvasRenderer;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Strength at or below 0.001 counts as off, so a photo style with near-zero strength takes
        // the flat path.
        boolean capture = "photo".equals(style.captureKind) && style.captureStrength > 0.001f;
        if (!capture) {
            // Each mode clears the other's cache, so switching styles back and forth never reuses
            // a bitmap from the other mode.
            composed = null;
            if (flat == null || flat.getWidth() != w || flat.getHeight() != h) {
                flat = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvasRenderer.render(new Canvas(flat), w, style, elapsedMs);
            }
            c.drawBitmap(flat, 0, 0, null);
            return;
        }
        flat = null;
        if (composed == null || composed.getWidth() != w || composed.getHeight() != h) {
            // 纸框宽高比约 1:√2
            float[] paper = NoteCapture.paperBox(w, h, 0.70711356f, 0.075f);
            // Rounding with a floor of 1 keeps renderNote from getting a panel of 0 and returning
            // null; compose may still return null, which the check below covers.
            int pw = Math.max(1, Math.round(paper[2] - paper[0]));
            Bitmap note = canvasRenderer.renderNote(pw, style, elapsedMs);
            composed = captureRenderer.compose(note, w, h, style, seed);
        }
        if (composed != null) c.drawBitmap(composed, 0, 0, null);
    }

    /** 就绪层数 */
    public int readyLayerCount() {
        return canvasRenderer.readyLayerCount();
    }

    /** 注册可叠加图层（纸样底层始终就位，其他层按 z 合并排序）。 */
    public NoteCanvasView register(NoteCanvasRenderer.NoteLayer layer) {
        canvasRenderer.register(layer);
        composed = null;
        flat = null;
        invalidate();
        return this;
    }

    /** 设置风格（null 取默认）；清缓存并重绘。 */
    public NoteCanvasView setStyle(NoteStyle s) {
        style = s != null ? s : NoteStyle.defaults();
        composed = null;
        flat = null;
        invalidate();
        return this;
    }

    public NoteCanvasView setSeed(long s) {
        // Zero maps back to the default seed, so the capture composition always receives a nonzero
        // seed.
        seed = s != 0 ? s : 20260912L;
        composed = null;
        flat = null;
        invalidate();
        return this;
    }

    public NoteStyle style() {
        return style;
    }
}
