/*
 * Builds Android Path outlines for explanation marks around a target rectangle, with one private
 * shape builder per mark type and buildPath choosing among them by the mark's type. Each rectangle
 * builder takes the scale s as a multiplier for every pixel offset, so the same shapes grow with
 * s; freehand marks ignore the rectangle and trace the mark's own point list. Every builder
 * appends to the Path it is given rather than creating one, and none of them strokes or paints
 * anything.
 */
package app.explain;

import android.graphics.Path;
import android.graphics.RectF;

import cn.pribetra.app.view.explain.model.ExplainMark;

//圈画生成
public final class MarkPaths {

    /**
     * Draws an upward arrow: the shaft runs from 14s below the rectangle up to 6s under the tip,
     * which sits 10s above the rectangle, and two separate strokes form the 7s-wide head.
     */
    private static void drawArrow(Path p, RectF r, float s) {
        float cx = r.centerX();
        float top = r.top - 10 * s;
        p.moveTo(cx, r.bottom + 14 * s);
        p.lineTo(cx, top + 6 * s);
        p.moveTo(cx, top);
        p.lineTo(cx - 7 * s, top + 7 * s);
        p.moveTo(cx, top);
        p.lineTo(cx + 7 * s, top + 7 * s);
    }

    /**
     * Draws a three-point tick from near the left middle down to near the bottom centre, then up
     * to the top right.
     */
    private static void drawCheck(Path p, RectF r, float s) {
        float cx = r.centerX();
        float cy = r.centerY();
        p.moveTo(r.left + 2 * s, cy + 4 * s);
        p.lineTo(cx - 2 * s, r.bottom - 3 * s);
        p.lineTo(r.right - 2 * s, r.top + 6 * s);
    }

    private static void drawCircle(Path p, RectF r, float s) {
        // Grows the rectangle by 8s on each side so the ellipse encloses the target instead of
        // cutting through it.
        float pad = 8 * s;
        RectF target = new RectF(r.left - pad, r.top - pad, r.right + pad, r.bottom + pad);

        float cx = target.centerX();
        float cy = target.centerY();
        float rx = target.width() / 2;
        float ry = target.height() / 2;
        // Using 0.5523 of each radius as the control-point distance lets four cubic Bezier curves,
        // one per quadrant, closely approximate an ellipse.
        float k = 0.5523f;

        p.moveTo(target.left, cy);
        p.cubicTo(target.left, cy - ry * k, cx - rx * k, target.top, cx, target.top);
        p.cubicTo(cx + rx * k, target.top, target.right, cy - ry * k, target.right, cy);
        p.cubicTo(target.right, cy + ry * k, cx + rx * k, target.bottom, cx, target.bottom);
        p.cubicTo(cx - rx * k, target.bottom, target.left, cy + ry * k, target.left, cy);
    }

    private static void drawCross(Path p, RectF r, float s) {
        // The inset is capped at a quarter of the width so that narrow rectangles keep some room
        // between the diagonals' ends.
        float pad = Math.min(6 * s, r.width() / 4);
        float l = r.left + pad;
        float t = r.top + pad;
        float ri = r.right - pad;
        float b = r.bottom - pad;

        // When the inset box is under 4s wide, both diagonals instead span a square with side
        // equal to the rectangle's height, centred on it; for example, with s=1 and width 6, pad
        // is 1.5 and the inset width is 3, so the square is used.
        if (ri - l < 4 * s) {
            float cx = r.centerX();
            float cy = r.centerY();
            float half = r.height() / 2;
            p.moveTo(cx - half, cy - half);
            p.lineTo(cx + half, cy + half);
            p.moveTo(cx + half, cy - half);
            p.lineTo(cx - half, cy + half);
        } else {
            p.moveTo(l, t);
            p.lineTo(ri, b);
            p.moveTo(ri, t);
            p.lineTo(l, b);
        }
    }

    private static void drawFreehand(Path p, ExplainMark mark) {
        float[] pts = mark.points;
        // Fewer than four floats is less than two x,y pairs, so no segment can be drawn and the
        // path stays empty.
        if (pts == null || pts.length < 4) {
            return;
        }
        p.moveTo(pts[0], pts[1]);
        // Reads the floats as x,y pairs, and i + 1 < length stops before a trailing unpaired
        // value.
        for (int i = 2; i + 1 < mark.points.length; i += 2) {
            p.lineTo(mark.points[i], mark.points[i + 1]);
        }
    }

    private static void drawHighlight(Path p, RectF r, float s) {
        float ext = 2 * s;
        // A flat line through the vertical centre, extended 2s past both sides.
        p.moveTo(r.left - ext, r.centerY());
        p.lineTo(r.right + ext, r.centerY());
    }

    private static void drawPoint(Path p, RectF r, float s) {
        float cx = r.centerX();
        // A small downward chevron 6s below the rectangle, 14s wide and 8s deep.
        float y = r.bottom + 6 * s;
        p.moveTo(cx - 7 * s, y);
        p.lineTo(cx, y + 8 * s);
        p.lineTo(cx + 7 * s, y);
    }

    private static void drawUnderline(Path p, RectF r, float s) {
        float baseY = r.bottom + 5 * s;
        float wave = 3 * s;
        // Span is at least 24 px, unscaled, so very narrow targets still get a visible wave that
        // runs past their right edge.
        float span = Math.max(r.width(), 24f);
        // Segment count is the span divided by about 14 s-scaled pixels, at least 2; for example,
        // width 100 and s=2 give (int)3.57 = 3 segments of about 33.3 px.
        int segs = Math.max(2, (int) (span / 14f / s));
        float segW = span / segs;

        p.moveTo(r.left, baseY);
        for (int i = 0; i < segs; i++) {
            float x1 = r.left + (i + 0.5f) * segW;
            // Control points alternate 3s below and above the baseline while every segment ends on
            // it, which produces the wavy line.
            float y1 = ((i % 2) == 0) ? baseY + wave : baseY - wave;
            float x2 = r.left + (i + 1f) * segW;
            p.quadTo(x1, y1, x2, baseY);
        }
    }

    public static Path buildPath(ExplainMark mark, RectF r, float s) {
        Path p = new Path();
        // A missing mark, type or rectangle yields an empty path instead of null, so callers can
        // always draw the result.
        if (mark == null || mark.type == null || r == null) {
            return p;
        }

        switch (mark.type) {
            case UNDERLINE:
                drawUnderline(p, r, s);
                break;
            case CIRCLE:
                drawCircle(p, r, s);
                break;
            case POINT:
                drawPoint(p, r, s);
                break;
            case CHECK:
                drawCheck(p, r, s);
                break;
            case HIGHLIGHT:
                drawHighlight(p, r, s);
                break;
            case CROSS:
                drawCross(p, r, s);
                break;
            case ARROW:
                drawArrow(p, r, s);
                break;
            case FREEHAND:
                drawFreehand(p, mark);
                break;
        }

        return p;
    }
}
