/*
 * Holds one set of note-paper style settings: defaults() fills it with the built-in values from
 * NotePalette lookups, and parse() builds it from a remote JSON object. parse() starts from a
 * defaults() instance and reads the sections "paper", "pens", "text", "graphic" and "prop" one at
 * a time. A missing section either copies the matching default values or leaves the field at its
 * initializer. Each number read is clamped, either inline or through the clamp helper of the class
 * that owns that setting, and parseColor turns hex strings into ARGB ints for the tint and the
 * palette.
 */
package cn.pribetra.app.container.note;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 笔记纸样式：内置默认值与远端 JSON 解析结果共用的载体。
 *
 * <p>{@link #defaults()} 给内置默认；{@link #parse(JSONObject)} 解析远端配置。
 * 数值走各自的 clamp，越界夹紧，解析不抛异常。</p>
 */
public final class NoteStyle {

    /** 内置默认样式 id。 */
    public static final String DEFAULT_STYLE_ID = "A3";

    /** 样式 id。 */
    public String styleId = DEFAULT_STYLE_ID;
    /** 纸型。 */
    public String paperKind;
    /**
     * ARGB paper colour. parse() takes it from paper.tint when that parses to a non-zero value,
     * and otherwise from NotePalette for the chosen paper kind.
     */
    public int paperTint;
    /**
     * Paper grain. parse() clamps it through NotePalette.clampGrain.
     */
    public float grain = 0.25f;
    /** 做旧：泛黄/噪点/扫描线强度 0~1。 */
    public float yellow = 0.35f;
    public float noise = 0.35f;
    public float scanline = 0.25f;
    /** 拍照模拟：纹样类型、强度与桌面类型。 */
    public String captureKind;
    /**
     * Stays 0 unless a capture kind is configured. A bare "photo" string gets 0.30 before
     * clamping.
     */
    public float captureStrength = 0.0f;
    /**
     * Only a capture object sets this from its "desk" key. A string capture, or none at all,
     * resets it to "plain".
     */
    public String deskKind = "plain";
    /**
     * Set through NotePalette.jitterKind in defaults(). parse() sets it from text.jitter, or
     * copies the default when there is no text section.
     */
    public String jitterKind;
    /** 笔色。 */
    public int penTitle;
    public int penHeading;
    public int penBody;
    public int penAccent;
    /** 高亮色。 */
    public int highlight;
    /** 全局文字尺寸系数（夹 0.8~1.4）。 */
    public float sizeScale = 1.0f;
    /** 字体 id（"" = 系统字体）。 */
    public String fontId = "";
    /** 凹印强度 0~1，默认 0.55。 */
    public float dentStrength = 0.55f;
    /** 纸面图片路径（"" = 无）。 */
    public String paperImage = "";
    /** 光照类型与强度；强度默认 0。 */
    public String lightKind = "top";
    public float lightStrength = 0.0f;
    /** 图形抖动 0~0.6，默认 0.3。 */
    public float graphicJitter = 0.30f;
    /** 图形线宽（夹 1~6），默认 2.4。 */
    public float lineWidth = 2.4f;
    /** 图形色板。 */
    public int[] palette = new int[]{0xFF1A3F9F, 0xFFA51E1E, 0xFF2F6B3A, 0xFF1A1A1A};
    /** 道具模板 id。 */
    public String propTemplateId = "";
    /** 质量档。 */
    public String tier = "premium";
    /** 来源标记（default/remote）。 */
    public String source = "default";

    /** 内置默认样式（色值取自 {@link NotePalette}）。 */
    public static NoteStyle defaults() {
        // Fields not assigned below keep their initializer values: grain, the aging strengths,
        // sizeScale, graphicJitter, lineWidth, palette, propTemplateId, tier and source.
        NoteStyle s = new NoteStyle();
        s.paperKind = NotePalette.paperKind("lined");
        s.paperTint = NotePalette.paperTint(s.paperKind);
        s.captureKind = NotePalette.captureKind("none");
        s.captureStrength = 0f;
        s.deskKind = "plain";
        s.jitterKind = NotePalette.jitterKind("natural");
        s.fontId = "";
        s.dentStrength = NoteDent.clamp(0.55f);
        s.paperImage = "";
        s.lightKind = "top";
        s.lightStrength = 0f;
        s.penTitle = NotePalette.penColor("red");
        s.penHeading = NotePalette.penColor("blue");
        s.penBody = NotePalette.penColor("blueblack");
        s.penAccent = NotePalette.penColor("red");
        s.highlight = NotePalette.highlightColor("none");
        return s;
    }

    /** null/空/全空白 → 回退 fallback，否则返回 trim 后的结果。 */
    private static String nonEmpty(String v, String fallback) {
        // Whitespace-only input counts as empty. For example, "  " falls back, while " B2 "
        // becomes "B2".
        return (v == null || v.trim().isEmpty()) ? fallback : v.trim();
    }

    /** 解析色数组：最多取前 12 项，丢弃无法解析的项；全部失败时回落 fallback。 */
    private static int[] palette(JSONArray arr, int[] fallback) {
        // A missing or empty array keeps the fallback palette, which parse() passes in as the
        // current field value.
        if (arr == null || arr.length() == 0) {
            return fallback;
        }
        // Entries past the twelfth are ignored without being read.
        int n = Math.min(arr.length(), 12);
        int[] out = new int[n];
        int kept = 0;
        for (int i = 0; i < n; i++) {
            // An entry that is not a string, or not a valid hex colour, yields 0 and is skipped.
            // So does a colour that really parses to 0, such as "#00000000".
            int pc = parseColor(arr.optString(i, ""), 0);
            if (pc != 0) {
                // Kept colours are packed to the front in their original order.
                out[kept++] = pc;
            }
        }
        if (kept == 0) {
            return fallback;
        }
        if (kept == n) {
            return out;
        }
        // Example: ["#f00", "bad", "#0f0"] gives n = 3 and kept = 2, so the result is a
        // two-element array {0xFFFF0000, 0xFF00FF00}.
        int[] trimmed = new int[kept];
        System.arraycopy(out, 0, trimmed, 0, kept);
        return trimmed;
    }

    /**
     * 全量校验：认字段、钳数值、枚举回落默认，不认识的字段忽略。json 为 null 时返回内置默认。
     */
    public static NoteStyle parse(JSONObject json) {
        // The defaults serve both as the result for null input and as the fallback source for
        // pens, text, styleId and tier.
        NoteStyle defaults = defaults();
        if (json == null) {
            return defaults;
        }
        // Starts from field initializers, not from defaults(). Fields that no branch below touches
        // therefore keep their declared values.
        NoteStyle s = new NoteStyle();
        // Marked "remote" even when the JSON object is empty.
        s.source = "remote";
        // "defaultStyleId" is read only when the "styleId" key is absent. A present but blank
        // "styleId" falls straight back to the built-in id.
        s.styleId = nonEmpty(json.optString("styleId", json.optString("defaultStyleId", "")), defaults.styleId);
        JSONObject paper = json.optJSONObject("paper");
        s.paperKind = NotePalette.paperKind(paper == null ? null : paper.optString("kind", null));
        // 0 is the marker for "no usable tint". A missing paper section, a missing key or a bad
        // hex string all lead to the palette tint for the paper kind.
        int tint = paper == null ? 0 : parseColor(paper.optString("tint", ""), 0);
        s.paperTint = tint != 0 ? tint : NotePalette.paperTint(s.paperKind);
        // Each strength uses the same default as its field initializer when the key or the whole
        // paper section is missing. The double is then narrowed to float and clamped.
        s.grain = NotePalette.clampGrain((float) (paper == null ? 0.25 : paper.optDouble("grain", 0.25)));
        s.yellow = NoteTone.clamp((float) (paper == null ? 0.35 : paper.optDouble("yellow", 0.35)));
        s.noise = NoteTone.clamp((float) (paper == null ? 0.35 : paper.optDouble("noise", 0.35)));
        s.scanline = NoteTone.clamp((float) (paper == null ? 0.25 : paper.optDouble("scanline", 0.25)));
        // paper.capture：可为字符串（"photo" 时用默认强度），或 {kind,desk,strength}
        Object cap = paper == null ? null : paper.opt("capture");
        // Object form: the strength defaults to 0.30 before clamping, and the desk comes from the
        // "desk" key.
        if (cap instanceof JSONObject) {
            JSONObject c = (JSONObject) cap;
            s.captureKind = NotePalette.captureKind(c.optString("kind", null));
            s.captureStrength = NoteCapture.clampStrength((float) c.optDouble("strength", 0.30));
            s.deskKind = NoteCapture.deskKind(c.optString("desk", null));
        } else {
            // A non-string, non-object value is treated like a missing capture. Only a kind that
            // resolves to "photo" gets a non-zero strength.
            s.captureKind = NotePalette.captureKind(cap instanceof String ? (String) cap : null);
            s.captureStrength = "photo".equals(s.captureKind)
                    ? NoteCapture.clampStrength(0.30f) : 0f;
            s.deskKind = "plain";
        }
        JSONObject pens = json.optJSONObject("pens");
        // With a pens section, each missing key falls back to a named colour, not to the default
        // field value. The resulting colours still come from NotePalette.
        if (pens != null) {
            s.penTitle = NotePalette.penColor(pens.optString("title", "red"));
            s.penHeading = NotePalette.penColor(pens.optString("heading", "blue"));
            s.penBody = NotePalette.penColor(pens.optString("body", "blueblack"));
            s.penAccent = NotePalette.penColor(pens.optString("accent", "red"));
            s.highlight = NotePalette.highlightColor(pens.optString("highlight", "none"));
        } else {
            s.penTitle = defaults.penTitle;
            s.penHeading = defaults.penHeading;
            s.penBody = defaults.penBody;
            s.penAccent = defaults.penAccent;
            s.highlight = defaults.highlight;
        }
        JSONObject text = json.optJSONObject("text");
        if (text != null) {
            float sizeScale = (float) text.optDouble("sizeScale", 1.0);
            // Example: 2.0 is clamped to 1.4 and 0.5 to 0.8, while 1.1 is kept.
            s.sizeScale = sizeScale < 0.8f ? 0.8f : (sizeScale > 1.4f ? 1.4f : sizeScale);
            s.jitterKind = NotePalette.jitterKind(text.optString("jitter", null));
            // fontId 原样保留（"" = 系统字体）
            s.fontId = text.optString("fontId", "");
            s.dentStrength = NoteDent.clamp((float) text.optDouble("dent", 0.55));
        } else {
            s.sizeScale = defaults.sizeScale;
            s.jitterKind = defaults.jitterKind;
        }
        // 纸面图片：优先 image，为空时读 imagePath
        if (paper != null) {
            // "imagePath" is consulted only when "image" is missing or blank. If both are blank,
            // the path ends up as "".
            String img = paper.optString("image", "");
            if (img.trim().isEmpty()) {
                img = paper.optString("imagePath", "");
            }
            s.paperImage = img == null ? "" : img.trim();
            // 光照：可为字符串（用默认强度 0.35），或 {kind,strength}
            Object light = paper.opt("light");
            // The object form defaults the strength to 0.35. A string uses 0.35 directly. Any
            // other type leaves the initializers "top" and 0.
            if (light instanceof JSONObject) {
                JSONObject lt = (JSONObject) light;
                s.lightKind = NoteLight.kind(lt.optString("kind", null));
                s.lightStrength = NoteLight.clamp((float) lt.optDouble("strength", 0.35));
            } else if (light instanceof String) {
                s.lightKind = NoteLight.kind((String) light);
                s.lightStrength = NoteLight.clamp(0.35f);
            }
        }
        JSONObject graphic = json.optJSONObject("graphic");
        if (graphic != null) {
            float jitter = (float) graphic.optDouble("jitter", 0.30);
            // graphicJitter is clamped to 0~0.6 and lineWidth to 1~6. For example, a lineWidth of
            // 8 becomes 6.
            s.graphicJitter = jitter < 0f ? 0f : (jitter > 0.6f ? 0.6f : jitter);
            float lw = (float) graphic.optDouble("lineWidth", 2.4);
            s.lineWidth = lw < 1f ? 1f : (lw > 6f ? 6f : lw);
            // The fallback is the current field, which is the initializer palette here.
            s.palette = palette(graphic.optJSONArray("palette"), s.palette);
        }
        JSONObject prop = json.optJSONObject("prop");
        if (prop != null) {
            // Kept untrimmed, and it stays "" when the prop section is missing.
            s.propTemplateId = prop.optString("templateId", "");
        }
        // A blank or missing tier falls back to the default tier.
        s.tier = nonEmpty(json.optString("tier", ""), defaults.tier);
        return s;
    }

    /**
     * “#RGB”/“#RRGGBB”/“#AARRGGBB” → ARGB int；其余（null/空/无 # 前缀/其他长度/非法十六进制）回落 fallback。
     * 3 位与 6 位补 FF alpha，8 位按 long 解析后转 int。
     */
    static int parseColor(String hex, int fallback) {
        if (hex == null) {
            return fallback;
        }
        String v = hex.trim();
        // The leading '#' is required, so "ff0000" is rejected.
        if (v.isEmpty() || v.charAt(0) != '#') {
            return fallback;
        }
        String s = v.substring(1);
        try {
            if (s.length() == 3) {                       // #RGB → #RRGGBB
                int r = Integer.parseInt(s.substring(0, 1), 16);
                int g = Integer.parseInt(s.substring(1, 2), 16);
                int b = Integer.parseInt(s.substring(2, 3), 16);
                // Each 3-digit nibble is repeated by multiplying by 17. Example: "#1af" → 0x11,
                // 0xAA, 0xFF → 0xFF11AAFF.
                return 0xFF000000 | (r * 17 << 16) | (g * 17 << 8) | (b * 17);
            }
            if (s.length() == 6) {
                // Six digits fit in 24 bits, so ORing with 0xFF000000 supplies opaque alpha.
                return 0xFF000000 | Integer.parseInt(s, 16);
            }
            if (s.length() == 8) {                       // #AARRGGBB
                // The narrowing cast keeps the low 32 bits, so "#80FF0000" gives the int
                // 0x80FF0000.
                return (int) Long.parseLong(s, 16);      // 超出 int 正数范围，需按 long 解析
            }
            return fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
