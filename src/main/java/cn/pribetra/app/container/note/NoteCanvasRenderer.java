/*
 * Draws a note page by stacking layers onto an Android Canvas in ascending z order, with a paper
 * layer registered first at z 0 and other layers added through register. render builds a
 * NoteLayout from the panel width and the style's paper kind, clips to that page size, sorts a
 * copy of the layer list and draws each ready layer. renderNote does the same into a new ARGB_8888
 * bitmap sized to the page. The layer list only grows, and sorting a copy leaves registration
 * order intact.
 */
package cn.pribetra.app.container.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 笔记画布渲染器：纸样底层 + 按 z 升序叠加的可注册图层。
 *
 * 层序：PAPER 0 → TEXT 40 → GRAPHIC 50 → PROP 90（上层盖下层）。
 * 纯 Canvas 自绘。
 */
public final class NoteCanvasRenderer {
    public static final int Z_PAPER = 0;
    public static final int Z_TEXT = 40;
    public static final int Z_GRAPHIC = 50;
    public static final int Z_PROP = 90;

    /** 可叠加图层：每层自带 z，渲染器统一升序绘制。 */
    public interface NoteLayer {
        /** 在给定版面上绘制本层。 */
        void draw(Canvas canvas, NoteLayout layout, NoteStyle style, long elapsedMs);

        /** 本层是否就绪；未就绪的层不绘制。 */
        boolean ready();

        /** 层序：数值升序 = 由下至上。 */
        int z();
    }

    /** 纸样图层恒为底层；注册的其他层按 z 与之合并排序。 */
    private final class PaperLayer implements NoteLayer {
        @Override
        public boolean ready() { return true; }

        @Override
        public void draw(Canvas c, NoteLayout l, NoteStyle s, long t) {
            // As an inner class it reads the renderer's paperRenderer field; the page geometry and
            // paper look come from the layout and style that render passes in.
            paperRenderer.drawPaper(c, l, s);
        }

        @Override
        public int z() { return Z_PAPER; }
    }

    /** 默认纸样绘制器 */
    private final NotePaperRenderer paperRenderer = new NotePaperRenderer();

    /** 已注册图层（绘制时按 z 升序排序）。 */
    private final List<NoteLayer> layers = new ArrayList<>();
    /** 抗锯齿 Paint，经 clipper() 暴露。 */
    private final Paint clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NoteCanvasRenderer() {
        /* 默认注册纸样底图 */
        layers.add(new PaperLayer());
    }

    /** 裁切用 Paint。 */
    public Paint clipper() { return clipPaint; }

    /** 内缩守卫：由 NoteLayout 校验墨迹右边界。 */
    public static void assertInk(NoteLayout layout, int inkRight) {
        layout.assertInkFitsRight(inkRight);
    }

    /** 已注册图层数（含默认纸样，启动即 ≥ 1）。 */
    public int layerCount() {
        return layers.size();
    }

    /** 就绪图层数。 */
    public int readyLayerCount() {
        int n = 0;
        for (NoteLayer l : layers) {
            if (l != null && l.ready()) n++;
        }
        return n;
    }

    /** 注册可叠加图层（null 忽略）。 */
    public NoteCanvasRenderer register(NoteLayer layer) {
        if (layer != null) layers.add(layer);
        return this;
    }

    /** 按 z 升序绘制各就绪图层，裁到页面范围内；返回绘制的层数。 */
    public int render(Canvas canvas, int panel, NoteStyle style, long elapsedMs) {
        if (canvas == null) return 0;
        NoteStyle s = style != null ? style : NoteStyle.defaults();
        NoteLayout l = NoteLayout.of(panel, s.paperKind);
        List<NoteLayer> ordered = new ArrayList<>(layers);
        // The list sort is stable, so layers with equal z keep registration order, and a layer
        // registered later at z 0 still draws above the paper.
        Collections.sort(ordered, BY_Z);
        int n = 0;
        /* 裁到页面范围，不画出页外 */
        int sc = canvas.save();
        canvas.clipRect(0, 0, l.pageW, l.pageH);
        for (NoteLayer layer : ordered) {
            if (layer != null && layer.ready()) {
                layer.draw(canvas, l, s, elapsedMs);
                n++;
            }
        }
        canvas.restoreToCount(sc);
        return n;
    }

    /** 按版面尺寸生成整页位图；panel ≤ 0 时返回 null。 */
    public Bitmap renderNote(int panel, NoteStyle style, long elapsedMs) {
        if (panel <= 0) return null;
        NoteStyle s = style != null ? style : NoteStyle.defaults();
        NoteLayout l = NoteLayout.of(panel, s.paperKind);
        // The bitmap takes exactly the page width and height that NoteLayout gives for this panel,
        // so the clip in render covers the whole bitmap.
        Bitmap b = Bitmap.createBitmap(l.pageW, l.pageH, Bitmap.Config.ARGB_8888);
        render(new Canvas(b), panel, s, elapsedMs);
        return b;
    }

    private static final Comparator<NoteLayer> BY_Z = new Comparator<NoteLayer>() {
        @Override
        public int compare(NoteLayer a, NoteLayer b) {
            return a.z() - b.z();
        }
    };
}
