/*
 * Turns a NoteContent into renderer layers on a NoteCanvasView. bindInternal feeds every line into
 * a NoteTextRenderer and registers it only if it ends up with lines. It then builds graphic and
 * prop renderers only for non-empty lists and registers them. Last, it sets the canvas seed. The
 * two public methods share this path and differ only in what they return.
 */
package cn.pribetra.app.container.note;

import android.content.Context;

/**
 * 把 {@link NoteContent} 绑定到一张 {@link NoteCanvasView}：按内容注册正文、图示、
 * 道具三类渲染层，并设置笔迹种子。
 */
public final class NoteContentBinder {

    private NoteContentBinder() {
    }

    /**
     * 把内容绑定到画布上。
     *
     * @return 画布上就绪的渲染层数；canvas 为 null 时为 0。
     */
    public static int bind(Context context, NoteCanvasView canvas, NoteContent content) {
        bindInternal(context, canvas, content);
        // With a null content nothing is registered, but a non-null canvas still reports its
        // count.
        return canvas == null ? 0 : canvas.readyLayerCount();
    }

    /**
     * 绑定内容并返回正文渲染器。
     *
     * @return 正文渲染器；canvas 或 content 为 null、或没有正文行时为 null。
     */
    public static NoteTextRenderer bindAndGetText(Context context, NoteCanvasView canvas,
            NoteContent content) {
        return bindInternal(context, canvas, content);
    }

    private static NoteTextRenderer bindInternal(Context context, NoteCanvasView canvas,
            NoteContent content) {
        // A null canvas or null content returns before any renderer is created or seed is set.
        if (canvas == null) {
            return null;
        }
        if (content == null) {
            return null;
        }
        // The text renderer and the canvas both get effectiveSeed(0L), so they share one seed,
        // which is never 0.
        NoteTextRenderer text = new NoteTextRenderer(context)
                .setSeed(content.effectiveSeed(0L));
        for (NoteContent.Block block : content.blocks()) {
            float scale = scaleOf(block.type);
            // The line is routed by its range, not its type. A "corrected" line without a valid
            // range is drawn plainly, and a paragraph with a valid range is drawn with the
            // strike-through.
            if (block.correctedFrom >= 0) {
                // 划改块
                text.addCorrected(block.text, block.pen, block.indent, scale, block.restroke,
                        block.correctedFrom, block.correctedTo, block.rewrite);
            } else {
                text.add(block.text, block.pen, block.indent, scale, block.restroke);
            }
        }
        // 没有正文行时不注册正文层，返回 null
        if (text.lineTotal() > 0) {
            canvas.register(text);
        } else {
            text = null;
        }

        // An empty graphics or props list registers no layer at all.
        if (!content.graphics().isEmpty()) {
            NoteGraphicRenderer graphic = new NoteGraphicRenderer();
            for (NoteContent.Graphic item : content.graphics()) {
                graphic.add(item.templateId, item.anchorX1000, item.anchorY1000,
                        item.size1000, item.pen);
            }
            canvas.register(graphic);
        }

        if (!content.props().isEmpty()) {
            NotePropRenderer prop = new NotePropRenderer();
            for (NoteContent.Prop p : content.props()) {
                prop.add(p.templateId, p.anchorX1000, p.anchorY1000, p.size1000,
                        p.rotDeg, p.pen, p.alpha);
            }
            canvas.register(prop);
        }

        // The seed is set after all layers are registered.
        canvas.setSeed(content.effectiveSeed(0L));
        return text;
    }

    /** 字型档位字号倍率：标题最大、重点中、正文正常 */
    public static float scaleOf(String type) {
        // Matching is exact, which works because addBlock stores normalized types. Title gives
        // 1.15, heading 1.05, and everything else, including corrected, gives 1.0.
        if (NoteContent.TYPE_TITLE.equals(type)) {
            return 1.15f;
        }
        if (NoteContent.TYPE_HEADING.equals(type)) {
            return 1.05f;
        }
        return 1.0f;
    }
}
