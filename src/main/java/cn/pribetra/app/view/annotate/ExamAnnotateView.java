/*
 * A drawing layer that records freehand strokes by touch, keeps a separate stroke list per key,
 * and supports undo, redo and JSON drafts in app preferences. A touch-down starts currentMark,
 * each move appends an x,y pair to it, and up or cancel commits it to marks when it has at least
 * two points. marks is the current key's list, and marksByKey stores the lists of other keys by
 * reference; setKey swaps between them. saveDraft and loadDraft serialize the whole map. The first
 * touch initializes a sound player, which then plays a sample on each touch-down and is released
 * when the view detaches.
 */
package cn.pribetra.app.view.annotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.explain.model.ExplainMark;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.explain.MarkPaths;
import app.explain.ScratchSoundPlayer;

public class ExamAnnotateView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path path = new Path();
    /**
     * Initialized lazily on the first touch; recording is true only after initTrack succeeded, and
     * it gates both playback and release.
     */
    private final ScratchSoundPlayer recorder = new ScratchSoundPlayer();
    /**
     * Lists are shared by reference with marks, so changes to marks after setKey or saveDraft also
     * show up in the stored entry.
     */
    private final Map<String, List<ExplainMark>> marksByKey = new LinkedHashMap<>();
    /**
     * Redo stack; it is cleared by a new stroke and by a key change.
     */
    private final List<ExplainMark> undoneMarks = new ArrayList<>();
    private boolean recording;
    private int defaultColor;
    private float defaultStrokeWidth;

    /**
     * setKey maps a null key to this same starting value.
     */
    private String key = "";
    private ExplainMark currentMark;
    private List<ExplainMark> marks = new ArrayList<>();

    public ExamAnnotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultColor = ContextCompat.getColor(context, R.color.color_text_main);
        // Default width is 2.4 dp in pixels; at density 3 that is 7.2 px.
        defaultStrokeWidth = getResources().getDisplayMetrics().density * 2.4f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Points are a flat x,y array; appending (15,25) to [10,20] yields [10,20,15,25].
     */
    private static float[] appendPoint(float[] points, float x, float y) {
        float[] next = new float[points.length + 2];
        System.arraycopy(points, 0, next, 0, points.length);
        next[points.length] = x;
        next[points.length + 1] = y;
        return next;
    }

    private void drawMark(Canvas canvas, ExplainMark mark, float density) {
        // Fewer than 4 floats is under two points, which gives no line to stroke.
        if (mark == null || mark.points == null || mark.points.length < 4) {
            return;
        }
        path.reset();
        Path markPath = MarkPaths.buildPath(mark, bounds, density);
        if (markPath == null) {
            return;
        }
        paint.setColor(mark.color);
        // A non-positive width, for example a loaded draft with w of 0, falls back to the default.
        paint.setStrokeWidth(mark.strokeWidth > 0 ? mark.strokeWidth : defaultStrokeWidth);

        canvas.drawPath(markPath, paint);
    }

    private void startRecording() {
        if (recording) {
            return;
        }
        // If init throws, recording stays false and the next touch-down tries again.
        try {
            recorder.initTrack();
            recording = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Because marks may be the list stored in marksByKey, clearing it also empties that key's
     * stored entry.
     */
    public void clear() {
        marks.clear();
        undoneMarks.clear();
        invalidate();
    }

    public boolean canUndo() {
        return !marks.isEmpty();
    }

    public void redo() {
        if (undoneMarks.isEmpty()) {
            return;
        }
        // Undo and redo work last-in first-out: the most recently undone mark goes back to the
        // end.
        marks.add(undoneMarks.remove(undoneMarks.size() - 1));
        invalidate();
    }

    public void loadDraft() {
        try {
            String raw = AppPreferences.getInstance().getStringOrDefault("exam_annotate_draft", "");
            // A missing or empty draft leaves the current in-memory strokes unchanged.
            if (raw == null || raw.isEmpty()) {
                return;
            }
            JSONObject root = new JSONObject(raw);
            // The map is cleared only after the JSON parses, so malformed text throws earlier and
            // keeps the old state.
            marksByKey.clear();
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray array = root.optJSONArray(key);
                List<ExplainMark> list = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    JSONArray pointArray = item.optJSONArray("p");
                    // Entries with under two points are skipped, matching the commit rule in
                    // onTouchEvent.
                    if (pointArray == null || pointArray.length() < 4) {
                        continue;
                    }
                    float[] points = new float[pointArray.length()];
                    for (int j = 0; j < pointArray.length(); j++) {
                        points[j] = (float) pointArray.optDouble(j);
                    }
                    ExplainMark mark = new ExplainMark();
                    // Type is not saved, so every loaded mark becomes FREEHAND.
                    mark.type = ExplainMark.Type.FREEHAND;
                    // Missing color or width fall back to the view defaults.
                    mark.color = item.optInt("c", defaultColor);
                    mark.strokeWidth = (float) item.optDouble("w", defaultStrokeWidth);
                    mark.points = points;
                    list.add(mark);
                }
                // Keys without any valid stroke are left out of the map.
                if (!list.isEmpty()) {
                    marksByKey.put(key, list);
                }
            }
            // key here is the field, since the loop variable exists only inside the while body;
            // undoneMarks is kept as is.
            List<ExplainMark> current = marksByKey.get(key);
            marks = current == null ? new ArrayList<>() : current;
            invalidate();
        } catch (Exception ignored) {
        }
    }

    // Stored as { key: [ { "c": color, "w": strokeWidth, "p": [x0, y0, x1, y1, ...] } ] }
    public void saveDraft() {
        // The current list is stored first so the serialized map includes strokes drawn under the
        // current key.
        marksByKey.put(key, marks);
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<String, List<ExplainMark>> entry : marksByKey.entrySet()) {
                List<ExplainMark> list = entry.getValue();
                // Empty lists are skipped, so a key whose strokes were all undone or cleared drops
                // out of the stored draft.
                if (list == null || list.isEmpty()) {
                    continue;
                }
                JSONArray array = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    ExplainMark mark = list.get(i);
                    JSONArray points = new JSONArray();
                    for (int j = 0; j < mark.points.length; j++) {
                        points.put(mark.points[j]);
                    }
                    JSONObject item = new JSONObject();
                    item.put("c", mark.color);
                    item.put("w", mark.strokeWidth);
                    item.put("p", points);
                    array.put(item);
                }
                root.put(entry.getKey(), array);
            }
            // The whole draft is replaced in one write; an exception before this leaves the
            // previously stored draft.
            AppPreferences.getInstance().putString("exam_annotate_draft", root.toString());
        } catch (Exception ignored) {
        }
    }

    public void setKey(String key) {
        if (key == null) {
            key = "";
        }
        if (key.equals(this.key)) {
            return;
        }
        // The outgoing list is stashed under the old key before switching.
        marksByKey.put(this.key, marks);
        this.key = key;
        List<ExplainMark> current = marksByKey.get(key);
        marks = current == null ? new ArrayList<>() : current;
        // Redo history is not kept per key, so it is dropped to stop redo bringing back a stroke
        // from another key.
        undoneMarks.clear();
        invalidate();
    }

    public void undo() {
        if (marks.isEmpty()) {
            return;
        }
        undoneMarks.add(marks.remove(marks.size() - 1));
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release runs only after a successful init; resetting the flag lets a later touch
        // reinitialize after reattach.
        if (recording) {
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recording = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds cover the full view each frame and are passed to MarkPaths.buildPath.
        bounds.set(0, 0, getWidth(), getHeight());
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < marks.size(); i++) {
            drawMark(canvas, marks.get(i), density);
        }
        // The stroke in progress is drawn last, above the committed ones.
        if (currentMark != null) {
            drawMark(canvas, currentMark, density);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentMark = new ExplainMark();
                currentMark.type = ExplainMark.Type.FREEHAND;
                currentMark.color = defaultColor;
                currentMark.strokeWidth = defaultStrokeWidth;
                currentMark.points = new float[] {event.getX(), event.getY()};
                // Starting a new stroke discards redo history.
                undoneMarks.clear();
                startRecording();
                if (recording) {
                    try {
                        // The sample argument is x+y truncated; a touch at (120.7, 80.4) passes
                        // 201.
                        recorder.playSample((int) (event.getX() + event.getY()));
                    } catch (Exception ignored) {
                    }
                }
                invalidate();
                // Returning true on down is what makes the view receive the following move and up
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no stroke in progress is consumed and ignored.
                if (currentMark == null) {
                    return true;
                }
                currentMark.points = appendPoint(currentMark.points, event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap without movement holds only 2 floats and is discarded.
                if (currentMark != null && currentMark.points != null && currentMark.points.length >= 4) {
                    marks.add(currentMark);
                }
                currentMark = null;
                invalidate();
                return true;
            default:
                // Other actions, such as extra pointers, get the default View handling.
                return super.onTouchEvent(event);
        }
    }
}
