/*
 * Reads the optional title and seed, then the blocks, graphics and props arrays in order, using
 * org.json opt accessors so missing or mistyped fields take defaults. Entries that are not objects
 * are skipped. Each entry is passed with its defaults to the matching NoteContent add method,
 * which does the clamping and rejects blank text or ids. A null input yields an empty content.
 */
package cn.pribetra.app.container.note;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内容 JSON → {@link NoteContent} 对象的解析点。解析宽容、不抛异常：
 * 缺失或非法的条目跳过或取默认值。
 */
public final class NoteContentParser {

    private NoteContentParser() {
    }

    /** title?、seed?；blocks[]：{type?,text,pen?,indent?,restroke?,rewrite?,from?,to?}；graphics[]；props[] */
    public static NoteContent parse(JSONObject json) {
        NoteContent content = NoteContent.empty();
        if (json == null) {
            return content;
        }
        content.title = json.optString("title", "");
        // A missing seed reads as 0, which makes effectiveSeed derive one from the text.
        content.seed = json.optLong("seed", 0L);

        JSONArray blocks = json.optJSONArray("blocks");
        if (blocks != null) {
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject b = blocks.optJSONObject(i);
                // A non-object element such as a string or number is skipped, and later entries
                // keep their order.
                if (b == null) {
                    continue;
                }
                // By default from and to are -1, so a correction needs both keys with a valid
                // range. A missing or blank text gives no line.
                content.addBlock(
                        b.optString("type", NoteContent.TYPE_PARAGRAPH),
                        b.optString("text", ""),
                        b.optString("pen", "black"),
                        b.optInt("indent", 0),
                        b.optInt("restroke", 1),
                        b.optInt("from", -1),
                        b.optInt("to", -1),
                        b.optString("rewrite", ""));
            }
        }

        JSONArray graphics = json.optJSONArray("graphics");
        if (graphics != null) {
            for (int i = 0; i < graphics.length(); i++) {
                JSONObject g = graphics.optJSONObject(i);
                if (g == null) {
                    continue;
                }
                // Graphics default to the page centre (500,500), size 200 and pen blue.
                int[] a = anchor(g, 500, 500);
                content.addGraphic(g.optString("templateId", ""), a[0], a[1],
                        g.optInt("size", 200), g.optString("pen", "blue"));
            }
        }

        JSONArray props = json.optJSONArray("props");
        if (props != null) {
            for (int i = 0; i < props.length(); i++) {
                JSONObject p = props.optJSONObject(i);
                if (p == null) {
                    continue;
                }
                // Props default to size 400, pen graphite and alpha 220.
                int[] a = anchor(p, 820, 880); // 道具默认落纸角
                content.addProp(p.optString("templateId", ""), a[0], a[1],
                        p.optInt("size", 400), (float) p.optDouble("rot", 0), p.optString("pen",
                                "graphite"), p.optInt("alpha", 220));
            }
        }
        return content;
    }

    /** anchor:[x,y] → int[2]；缺省落 defX/defY */
    private static int[] anchor(JSONObject o, int defX, int defY) {
        JSONArray a = o.optJSONArray("anchor");
        // A missing anchor, or one with fewer than two elements, uses both defaults; extra
        // elements are ignored.
        if (a == null || a.length() < 2) {
            return new int[]{defX, defY};
        }
        // Each coordinate is rounded on its own, and an element that cannot be read as a number
        // falls back to its default. For example, [412.6,"x"] gives 413 and defY. Range clamping
        // happens later in NoteContent.
        return new int[]{(int) Math.round(a.optDouble(0, defX)), (int) Math.round(a.optDouble(1, defY))};
    }
}
