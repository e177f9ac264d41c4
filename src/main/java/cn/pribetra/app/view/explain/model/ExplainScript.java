package cn.pribetra.app.view.explain.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A whole explanation: the spoken segments, the board's timed events with the written blocks,
 * annotations and re-circlings they point to, the reading roles and the total length. Built in
 * code from a question, or read from the JSON the explanation service sends (same field names).
 */
public class ExplainScript {
    public List<ExplainSegment> segments = new ArrayList<>();
    public List<ExplainEvent> events;
    public List<WriteBlock> writeBlocks;
    public List<ExplainMark> annots;
    public List<Recircle> recircled;
    public Map<String, RoleMeta> roleMeta;
    public long totalMs;

    public void addSegment(ExplainSegment segment) {
        if (segments == null) segments = new ArrayList<>();
        segments.add(segment);
    }

    public boolean hasEvents() {
        return events != null && !events.isEmpty();
    }

    /** The script in the JSON text, or null when the text is empty or not a script. */
    public static ExplainScript fromJson(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return new Gson().fromJson(json, ExplainScript.class);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
