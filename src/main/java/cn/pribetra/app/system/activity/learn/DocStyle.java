/*
 * Holds eight rendering choices for a document (paper, font size, density, accent, numbering,
 * separator, signature, watermark) as int codes, and turns them into text keys, colors, labels and
 * dimensions. A style is built in layers. First come the compiled field defaults. Next come the
 * packaging.docStyle block of the render config (its defaults object, then the per-scene object).
 * Last come user values in SharedPreferences, once the user_set flag is stored. parseQuery and
 * toQueryString carry the same keys through a query string, and save writes them back. Each nested
 * style class maps codes to keys, localized names and a cycle order.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.SharedPreferences;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.RuntimePackaging;

import java.util.Locale;

import org.json.JSONObject;

public final class DocStyle {
    /**
     * Key order matters. parseQuery, fromPreferencesForScene, save and toQueryString address these
     * keys by index 0..7 in field order, and applyJsonStyle uses the same literals. The strings
     * are therefore also the stored preference names and the JSON member names, and renaming one
     * orphans values that were saved earlier.
     */
    public static final String[] STYLE_KEYS = {
            "paper", "fs", "density", "accent", "num", "sep", "sign", "wm"
    };

    /**
     * Compiled defaults. Every loader starts from these and overwrites a field only when a later
     * layer supplies a recognized value; for example, a config with no density entry leaves
     * DENSITY_TIGHT.
     */
    public int paper = PaperStyle.PAPER_WHITE;
    public int fontSize = FontSizeStyle.FONT_SIZE_M;
    public int density = DensityStyle.DENSITY_TIGHT;
    public int accent = AccentStyle.ACCENT_BRAND;
    public int number = NumberStyle.NUMBER_CIRCLE;
    public int separator = SeparatorStyle.SEPARATOR_LINE;
    public int signature = SignatureStyle.SIGNATURE_ON;
    public int watermark = WatermarkStyle.WATERMARK_NONE;

    /**
     * Private, so instances come only from create, the loaders, parseQuery or copy.
     */
    private DocStyle() {
    }

    /**
     * 无 Context 时的创建入口，默认主题风格
     */
    public static DocStyle create() {
        return new DocStyle();
    }

    public static DocStyle load(Context context) {
        // Same as loadForScene with no scene, so only the config's defaults object is applied.
        return loadForScene(context, null);
    }

    /**
     * The scene string is used exactly as given, as a member name inside byScene.
     */
    public static DocStyle loadForScene(Context context, String scene) {
        DocStyle style = new DocStyle();

        // A null context, an empty config or a parse failure gives null here, and the caller then
        // gets plain compiled defaults.
        JSONObject docStyleObject = readDocStyleJson(context);
        if (docStyleObject == null) return style;

        return resolveScene(style, docStyleObject, scene);
    }

    public static DocStyle resolveScene(DocStyle base, JSONObject docStyleObject, String scene) {
        // Copies base so the caller's instance is never changed; applyJsonStyle below writes into
        // this copy in place.
        DocStyle style = base == null ? create() : base.copy();
        if (docStyleObject == null) return style;

        // Both objects are optional; optJSONObject gives null for a member that is missing or is
        // not an object.
        JSONObject defaults = docStyleObject.optJSONObject("defaults");
        JSONObject byScene = docStyleObject.optJSONObject("byScene");
        JSONObject sceneStyle = null;
        // A null scene, or a scene absent from byScene, leaves sceneStyle null, which
        // applyJsonStyle treats as a no-op.
        if (byScene != null && scene != null) {
            sceneStyle = byScene.optJSONObject(scene);
        }

        // Order matters: scene values override defaults field by field. For example, defaults
        // {paper:eye, fs:l} with scene {fs:s} give paper EYE and font S.
        style = applyJsonStyle(style, defaults);
        style = applyJsonStyle(style, sceneStyle);
        return style;
    }

    private static JSONObject readDocStyleJson(Context context) {
        if (context == null) return null;

        try {
            // The config is read and parsed again on each call, and only root.packaging.docStyle
            // is used.
            String json = RenderConfigProvider.rawConfigJson(context);
            if (json == null || json.trim().isEmpty()) return null;
            JSONObject root = new JSONObject(json);
            JSONObject packaging = root.optJSONObject("packaging");
            return packaging == null ? null : packaging.optJSONObject("docStyle");
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static DocStyle applyJsonStyle(DocStyle style, JSONObject object) {
        // A null object means the layer is absent, and style is returned untouched.
        if (object == null) return style;

        // Each parser returns the current value when the string is null or not recognized, so a
        // bad entry such as "paper":"blue" keeps whatever the earlier layer set.
        style.paper = PaperStyle.parsePaper(optNonBlankString(object, "paper"), style.paper);
        style.fontSize = FontSizeStyle.parseFontSize(optNonBlankString(object, "fs"), style.fontSize);
        style.density = DensityStyle.parseDensity(optNonBlankString(object, "density"), style.density);
        style.accent = AccentStyle.parseAccent(optNonBlankString(object, "accent"), style.accent);
        style.number = NumberStyle.parseNumber(optNonBlankString(object, "num"), style.number);
        style.separator = SeparatorStyle.parseSeparator(optNonBlankString(object, "sep"), style.separator);
        style.signature = SignatureStyle.parseSignature(optNonBlankString(object, "sign"), style.signature);
        style.watermark = WatermarkStyle.parseWatermark(optNonBlankString(object, "wm"), style.watermark);
        return style;
    }

    private static String optNonBlankString(JSONObject object, String name) {
        try {
            // A missing member comes back as the null fallback, and whitespace-only values are
            // also turned into null, so both count as absent.
            String value = object.optString(name, null);
            if (value == null || value.trim().isEmpty()) return null;
            return value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 从 query 串解析风格，容错：坏值/缺值保留原值
     */
    public static DocStyle parseQuery(String query, DocStyle base) {
        // Works on a copy of base; when base is null, parsing starts from compiled defaults.
        DocStyle style = base == null ? create() : base.copy();
        if (query == null || query.trim().isEmpty()) return style;
        // Values are only trimmed, then matched case-insensitively by each parser.
        String[] pairs = query.split("&");
        for (String p : pairs) {
            if (p == null) continue;
            int eq = p.indexOf('=');
            // Skips pieces with no '=' (indexOf gives -1) and pieces with an empty key such as
            // "=l" (index 0).
            if (eq <= 0) continue;
            String k = p.substring(0, eq).trim();
            String v = p.substring(eq + 1).trim();
            // Keys are compared case-sensitively, so "FS=l" is ignored, as is any unknown key.
            // Pairs apply left to right. With "fs=l&fs=bogus" the second value is not recognized
            // and L stays, while "fs=l&fs=s" ends at S.
            if (STYLE_KEYS[0].equals(k)) {
                style.paper = PaperStyle.parsePaper(v, style.paper);
            } else if (STYLE_KEYS[1].equals(k)) {
                style.fontSize = FontSizeStyle.parseFontSize(v, style.fontSize);
            } else if (STYLE_KEYS[2].equals(k)) {
                style.density = DensityStyle.parseDensity(v, style.density);
            } else if (STYLE_KEYS[3].equals(k)) {
                style.accent = AccentStyle.parseAccent(v, style.accent);
            } else if (STYLE_KEYS[4].equals(k)) {
                style.number = NumberStyle.parseNumber(v, style.number);
            } else if (STYLE_KEYS[5].equals(k)) {
                style.separator = SeparatorStyle.parseSeparator(v, style.separator);
            } else if (STYLE_KEYS[6].equals(k)) {
                style.signature = SignatureStyle.parseSignature(v, style.signature);
            } else if (STYLE_KEYS[7].equals(k)) {
                style.watermark = WatermarkStyle.parseWatermark(v, style.watermark);
            }
        }
        return style;
    }

    public static DocStyle fromPreferences(Context context) {
        return fromPreferencesForScene(context, null);
    }

    public static DocStyle fromPreferencesForScene(Context context, String scene) {
        // Starts from the config (defaults, then scene) and lays saved user choices on top.
        DocStyle style = loadForScene(context, scene);
        // With a null context the preferences are skipped, and loadForScene has already returned
        // compiled defaults.
        if (context == null) return style;
        try {
            SharedPreferences sp = sp(context);
            // Until save has written the user_set flag, stored values are ignored entirely and the
            // config style is returned.
            if (!sp.getBoolean("user_set", false)) return style;
            // A missing preference reads as null, which keeps the config value for that field.
            style.paper = PaperStyle.parsePaper(sp.getString(STYLE_KEYS[0], null), style.paper);
            style.fontSize = FontSizeStyle.parseFontSize(sp.getString(STYLE_KEYS[1], null), style.fontSize);
            style.density = DensityStyle.parseDensity(sp.getString(STYLE_KEYS[2], null), style.density);
            style.accent = AccentStyle.parseAccent(sp.getString(STYLE_KEYS[3], null), style.accent);
            style.number = NumberStyle.parseNumber(sp.getString(STYLE_KEYS[4], null), style.number);
            style.separator = SeparatorStyle.parseSeparator(sp.getString(STYLE_KEYS[5], null), style.separator);
            style.signature = SignatureStyle.parseSignature(sp.getString(STYLE_KEYS[6], null), style.signature);
            style.watermark = WatermarkStyle.parseWatermark(sp.getString(STYLE_KEYS[7], null), style.watermark);
        } catch (Throwable ignored) {
        }
        return style;
    }

    private static SharedPreferences sp(Context context) {
        // One private preferences file serves every scene, so saving in one scene changes the user
        // layer for all scenes.
        return context.getSharedPreferences("analyze_doc_scene_style", Context.MODE_PRIVATE);
    }

    public String toQueryString() {
        // Always emits all eight keys in STYLE_KEYS order, and each known code parses back to
        // itself through parseQuery. Compiled defaults give
        // paper=white&fs=m&density=tight&accent=brand&num=circle&sep=line&sign=on&wm=none.
        return STYLE_KEYS[0] + "=" + PaperStyle.paperToKey(paper)
                + "&" + STYLE_KEYS[1] + "=" + FontSizeStyle.fontSizeToKey(fontSize)
                + "&" + STYLE_KEYS[2] + "=" + DensityStyle.densityToKey(density)
                + "&" + STYLE_KEYS[3] + "=" + AccentStyle.accentToKey(accent)
                + "&" + STYLE_KEYS[4] + "=" + NumberStyle.numberToKey(number)
                + "&" + STYLE_KEYS[5] + "=" + SeparatorStyle.separatorToKey(separator)
                + "&" + STYLE_KEYS[6] + "=" + SignatureStyle.signatureToKey(signature)
                + "&" + STYLE_KEYS[7] + "=" + WatermarkStyle.watermarkToKey(watermark);
    }

    public void save(Context context) {
        if (context == null) return;
        try {
            // Writes user_set together with the values so that fromPreferencesForScene starts
            // using them. apply writes to disk asynchronously, and any failure is silently
            // dropped.
            sp(context).edit()
                    .putBoolean("user_set", true)
                    .putString(STYLE_KEYS[0], PaperStyle.paperToKey(paper))
                    .putString(STYLE_KEYS[1], FontSizeStyle.fontSizeToKey(fontSize))
                    .putString(STYLE_KEYS[2], DensityStyle.densityToKey(density))
                    .putString(STYLE_KEYS[3], AccentStyle.accentToKey(accent))
                    .putString(STYLE_KEYS[4], NumberStyle.numberToKey(number))
                    .putString(STYLE_KEYS[5], SeparatorStyle.separatorToKey(separator))
                    .putString(STYLE_KEYS[6], SignatureStyle.signatureToKey(signature))
                    .putString(STYLE_KEYS[7], WatermarkStyle.watermarkToKey(watermark))
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each cycle method steps through its type's values array and wraps around. A code that is not
     * in the array jumps to that type's fallback instead of advancing.
     */
    public void cyclePaper() { paper = PaperStyle.nextPaper(paper); }

    public void cycleFontSize() { fontSize = FontSizeStyle.nextFontSize(fontSize); }

    public void cycleDensity() { density = DensityStyle.nextDensity(density); }

    public void cycleAccent() { accent = AccentStyle.nextAccent(accent); }

    public void cycleNumber() { number = NumberStyle.nextNumber(number); }

    public void cycleSeparator() {
        separator = SeparatorStyle.nextSeparator(separator);
    }

    public void cycleSignature() {
        signature = SignatureStyle.nextSignature(signature);
    }

    public void cycleWatermark() {
        watermark = WatermarkStyle.nextWatermark(watermark);
    }

    public DocStyle copy() {
        // Copies the eight ints field by field. A new style field must be added here too, or
        // resolveScene and parseQuery will drop it.
        DocStyle out = new DocStyle();
        out.paper = paper;
        out.fontSize = fontSize;
        out.density = density;
        out.accent = accent;
        out.number = number;
        out.separator = separator;
        out.signature = signature;
        out.watermark = watermark;
        return out;
    }

    public String getNumberLabel(Context context) { return NumberStyle.getNumberName(context, number); }

    /**
     * 序号标签：circle ①②③；dot "1."；zero 01
     */
    public String formatIndex(int zeroBased) {
        // Negative indexes are clamped to 0, so -1 shows as the first label.
        int display = Math.max(0, zeroBased);
        if (number == NumberStyle.NUMBER_CIRCLE) {
            // The circled set has ten characters, so indexes 0..9 give ① to ⑩; for example,
            // zeroBased 3 gives ④. From 10 on it falls back to a plain number with no dot, so 10
            // gives "11".
            if (display < 10) {
                return String.valueOf("①②③④⑤⑥⑦⑧⑨⑩".charAt(display));
            }
            return String.valueOf(display + 1);
        }
        if (number == NumberStyle.NUMBER_ZERO) {
            // Pads to two digits: index 4 gives "05". The width is a minimum, so index 99 gives
            // "100".
            return String.format(Locale.US, "%02d", display + 1);
        }
        // NUMBER_DOT and any unrecognized code end here; for example, index 0 gives "1.".
        return (display + 1) + ".";
    }

    public boolean isSignatureOn() { return signature == SignatureStyle.SIGNATURE_ON; }

    /**
     * BRAND is also the result for any unknown accent code, and a null context gives color 0.
     */
    public int getAccentColor(Context c) {
        if (accent == AccentStyle.ACCENT_GOLD) return getColorOrZero(c, R.color.color_gold_deep);
        if (accent == AccentStyle.ACCENT_INK) return getColorOrZero(c, R.color.color_surface_ink);
        return getColorOrZero(c, R.color.color_brand);
    }

    /**
     * WHITE and unknown paper codes share the plain background. The text, aux text and hairline
     * getters below branch on the same papers, so their colors stay paired with this background.
     */
    public int getPaperBackgroundColor(Context c) {
        if (paper == PaperStyle.PAPER_EYE) return getColorOrZero(c, R.color.color_eye_bg);
        if (paper == PaperStyle.PAPER_NIGHT) return getColorOrZero(c, R.color.color_night_bg);
        if (paper == PaperStyle.PAPER_KRAFT) return getColorOrZero(c, R.color.color_yellow_light);
        return getColorOrZero(c, R.color.color_bg);
    }

    public int getPaperTextColor(Context c) {
        if (paper == PaperStyle.PAPER_EYE) return getColorOrZero(c, R.color.color_eye_text);
        if (paper == PaperStyle.PAPER_NIGHT) return getColorOrZero(c, R.color.color_night_text);
        if (paper == PaperStyle.PAPER_KRAFT) return getColorOrZero(c, R.color.c_4A3F35);
        return getColorOrZero(c, R.color.color_text_main);
    }

    public int getPaperAuxTextColor(Context c) {
        if (paper == PaperStyle.PAPER_EYE) return getColorOrZero(c, R.color.color_text_muted);
        if (paper == PaperStyle.PAPER_NIGHT) return getColorOrZero(c, R.color.color_on_dark_sub);
        if (paper == PaperStyle.PAPER_KRAFT) return getColorOrZero(c, R.color.color_text_sub);
        return getColorOrZero(c, R.color.color_text_aux);
    }

    /**
     * Only NIGHT gets a different hairline; all other papers share the standard one.
     */
    public int getHairlineColor(Context c) {
        if (paper == PaperStyle.PAPER_NIGHT) return getColorOrZero(c, R.color.color_white_14);
        return getColorOrZero(c, R.color.color_hairline);
    }

    /**
     * Differs from getAccentColor only in two cases. INK uses the main text color here instead of
     * the ink surface color, and BRAND uses its solid variant.
     */
    public int getAccentSolidColor(Context c) {
        if (accent == AccentStyle.ACCENT_GOLD) return getColorOrZero(c, R.color.color_gold_deep);
        if (accent == AccentStyle.ACCENT_INK) return getColorOrZero(c, R.color.color_text_main);
        return getColorOrZero(c, R.color.color_brand_solid);
    }

    /**
     * Returns a dimension resource id, not pixels; callers must resolve it through Resources.
     */
    public int getDensityGap() { return DensityStyle.getDensityGapDimen(density); }

    public float getDensityLineSpacing() { return DensityStyle.getDensityLineSpacing(density); }

    public String getDensityName(Context c) { return DensityStyle.getDensityName(c, density); }

    public String getSeparatorName(Context c) { return SeparatorStyle.getSeparatorName(c, separator); }

    /**
     * SEPARATOR_NONE makes both isSeparatorLine and isSeparatorGap false.
     */
    public boolean isSeparatorLine() { return separator == SeparatorStyle.SEPARATOR_LINE; }

    public boolean isSeparatorGap() { return separator == SeparatorStyle.SEPARATOR_GAP; }

    public String getSignatureLabel(Context c) { return SignatureStyle.getSignatureName(c, signature); }

    public String getWatermarkName(Context c) { return WatermarkStyle.getWatermarkName(c, watermark); }

    /**
     * 水印正文；无水印时返回 null
     */
    public String getWatermarkText(Context c) {
        // Unknown watermark codes also give null, like WATERMARK_NONE. With a null context the two
        // text watermarks give "" rather than null.
        if (watermark == WatermarkStyle.WATERMARK_LIGHT) return getStringOrEmpty(c, R.string.doc_style_watermark_light_text);
        if (watermark == WatermarkStyle.WATERMARK_QR) return getStringOrEmpty(c, R.string.doc_style_watermark_qr_text);
        return null;
    }

    public String getFontSizeName(Context c) { return FontSizeStyle.getFontSizeName(c, fontSize); }

    /**
     * Returns a text style class name, not a resource; M and unknown codes map to "body".
     */
    public String getFontClass() { return FontSizeStyle.fontSizeToClass(fontSize); }

    public String getAccentName(Context c) { return AccentStyle.getAccentName(c, accent); }

    public String getPaperName(Context c) { return PaperStyle.getPaperName(c, paper); }

    /**
     * Each code equals its index in values, and the array fixes the cycle order white, eye, night,
     * kraft.
     */
    public static final class PaperStyle {
        public static final int PAPER_WHITE = 0;
        public static final int PAPER_EYE = 1;
        public static final int PAPER_NIGHT = 2;
        public static final int PAPER_KRAFT = 3;
        public static final int[] values = {PAPER_WHITE, PAPER_EYE, PAPER_NIGHT, PAPER_KRAFT};

        public static int nextPaper(int current) { return nextInCycle(values, current, PAPER_WHITE); }

        public static int parsePaper(String v, int fallback) {
            // Parsing ignores case and surrounding spaces, so " Night " gives PAPER_NIGHT.
            // Unrecognized text returns fallback, so callers keep their earlier value.
            if (v == null) return fallback;
            String s = v.trim().toLowerCase(Locale.US);
            if ("white".equals(s)) return PAPER_WHITE;
            if ("eye".equals(s)) return PAPER_EYE;
            if ("night".equals(s)) return PAPER_NIGHT;
            if ("kraft".equals(s)) return PAPER_KRAFT;
            return fallback;
        }

        public static String getPaperName(Context c, int paper) {
            if (paper == PAPER_EYE) return getStringOrEmpty(c, R.string.doc_style_paper_eye);
            if (paper == PAPER_NIGHT) return getStringOrEmpty(c, R.string.doc_style_paper_night);
            if (paper == PAPER_KRAFT) return getStringOrEmpty(c, R.string.doc_style_paper_kraft);
            return getStringOrEmpty(c, R.string.doc_style_paper_white);
        }

        /**
         * Inverse of parsePaper for known codes; unknown codes are written as "white".
         */
        public static String paperToKey(int paper) {
            if (paper == PAPER_EYE) return "eye";
            if (paper == PAPER_NIGHT) return "night";
            if (paper == PAPER_KRAFT) return "kraft";
            return "white";
        }
    }

    public static final class FontSizeStyle {
        public static final int FONT_SIZE_S = 0;
        public static final int FONT_SIZE_M = 1;
        public static final int FONT_SIZE_L = 2;
        public static final int[] values = {FONT_SIZE_S, FONT_SIZE_M, FONT_SIZE_L};

        /**
         * Cycles S, M, L, then back to S. An unknown code resets to M, the compiled default, not
         * to the first entry.
         */
        public static int nextFontSize(int current) { return nextInCycle(values, current, FONT_SIZE_M); }

        public static int parseFontSize(String v, int fallback) {
            if (v == null) return fallback;
            String s = v.trim().toLowerCase(Locale.US);
            if ("s".equals(s)) return FONT_SIZE_S;
            if ("m".equals(s)) return FONT_SIZE_M;
            if ("l".equals(s)) return FONT_SIZE_L;
            return fallback;
        }

        public static String getFontSizeName(Context c, int fontSize) {
            if (fontSize == FONT_SIZE_S) return getStringOrEmpty(c, R.string.doc_style_font_s);
            if (fontSize == FONT_SIZE_L) return getStringOrEmpty(c, R.string.doc_style_font_l);
            return getStringOrEmpty(c, R.string.doc_style_font_m);
        }

        public static String fontSizeToKey(int fontSize) {
            if (fontSize == FONT_SIZE_S) return "s";
            if (fontSize == FONT_SIZE_L) return "l";
            return "m";
        }

        public static String fontSizeToClass(int fontSize) {
            if (fontSize == FONT_SIZE_S) return "body_s";
            if (fontSize == FONT_SIZE_L) return "body_l";
            return "body";
        }
    }

    public static final class DensityStyle {
        public static final int DENSITY_TIGHT = 0;
        public static final int DENSITY_NORMAL = 1;
        public static final int DENSITY_LOOSE = 2;
        public static final int[] values = {DENSITY_TIGHT, DENSITY_NORMAL, DENSITY_LOOSE};

        public static int nextDensity(int current) { return nextInCycle(values, current, DENSITY_TIGHT); }

        public static int parseDensity(String v, int fallback) {
            if (v == null) return fallback;
            String s = v.trim().toLowerCase(Locale.US);
            if ("tight".equals(s)) return DENSITY_TIGHT;
            if ("normal".equals(s)) return DENSITY_NORMAL;
            if ("loose".equals(s)) return DENSITY_LOOSE;
            return fallback;
        }

        public static String densityToKey(int density) {
            if (density == DENSITY_NORMAL) return "normal";
            if (density == DENSITY_LOOSE) return "loose";
            return "tight";
        }

        /**
         * Maps tight, normal and loose to the gap_4, gap_8 and gap_16 resource ids; unknown codes
         * get the tight gap.
         */
        public static int getDensityGapDimen(int density) {
            if (density == DENSITY_NORMAL) return R.dimen.gap_8;
            if (density == DENSITY_LOOSE) return R.dimen.gap_16;
            return R.dimen.gap_4;
        }

        /**
         * Line spacing multipliers: normal 1.95, loose (code 2) 2.25, and 1.75 for tight and any
         * unknown code.
         */
        public static float getDensityLineSpacing(int density) {
            if (density == DENSITY_NORMAL) return 1.95f;
            if (density == 2) return 2.25f;
            return 1.75f;
        }

        public static String getDensityName(Context c, int density) {
            if (density == DENSITY_NORMAL) return getStringOrEmpty(c, R.string.doc_style_density_normal);
            if (density == 2) return getStringOrEmpty(c, R.string.doc_style_density_loose);
            return getStringOrEmpty(c, R.string.doc_style_density_tight);
        }
    }

    public static final class AccentStyle {
        public static final int ACCENT_BRAND = 0;
        public static final int ACCENT_GOLD = 1;
        public static final int ACCENT_INK = 2;
        public static final int[] values = {ACCENT_BRAND, ACCENT_GOLD, ACCENT_INK};

        public static int nextAccent(int current) { return nextInCycle(values, current, ACCENT_BRAND); }

        public static int parseAccent(String v, int fallback) {
            if (v == null) return fallback;
            String s = v.trim().toLowerCase(Locale.US);
            if ("brand".equals(s)) return ACCENT_BRAND;
            if ("gold".equals(s)) return ACCENT_GOLD;
            if ("ink".equals(s)) return ACCENT_INK;
            return fallback;
        }

        public static String accentToKey(int a) {
            if (a == ACCENT_GOLD) return "gold";
            if (a == ACCENT_INK) return "ink";
            return "brand";
        }

        public static String getAccentName(Context c, int a) {
            if (a == ACCENT_GOLD) return getStringOrEmpty(c, R.string.doc_style_accent_gold);
            if (a == ACCENT_INK) return getStringOrEmpty(c, R.string.doc_style_accent_ink);
            return getStringOrEmpty(c, R.string.doc_style_accent_brand);
        }
    }

    public static final class NumberStyle {
        public static final int NUMBER_CIRCLE = 0;
        public static final int NUMBER_DOT = 1;
        public static final int NUMBER_ZERO = 2;
        public static final int[] values = {NUMBER_CIRCLE, NUMBER_DOT, NUMBER_ZERO};

        public static int nextNumber(int current) { return nextInCycle(values, current, NUMBER_CIRCLE); }

        public static int parseNumber(String v, int fallback) {
            if (v == null) return fallback;
            String s = v.trim().toLowerCase(Locale.US);
            if ("circle".equals(s)) return NUMBER_CIRCLE;
            if ("dot".equals(s)) return NUMBER_DOT;
            if ("zero".equals(s)) return NUMBER_ZERO;
            return fallback;
        }

        /**
         * Unknown codes are written as "dot", matching formatIndex, which also renders them in the
         * dotted form.
         */
        public static String numberToKey(int n) {
            if (n == NUMBER_CIRCLE) return "circle";
            if (n == NUMBER_ZERO) return "zero";
            return "dot";
        }

        public static String getNumberName(Context c, int n) {
            if (n == NUMBER_CIRCLE) return getStringOrEmpty(c, R.string.doc_style_number_circle);
            if (n == NUMBER_ZERO) return getStringOrEmpty(c, R.string.doc_style_number_zero);
            return getStringOrEmpty(c, R.string.doc_style_number_dot);
        }
    }

    /**
     * 默认 line
     */
    public static final class SeparatorStyle {
        /**
         * The order gap, line, none sets the cycle, so from the default LINE the next choice is
         * NONE, then GAP.
         */
        public static final int SEPARATOR_GAP = 0;
        public static final int SEPARATOR_LINE = 1;
        public static final int SEPARATOR_NONE = 2;
        public static final int[] values = {SEPARATOR_GAP, SEPARATOR_LINE, SEPARATOR_NONE};

        public static int nextSeparator(int current) {
            // An unknown code resets to LINE, the compiled default, rather than to the first entry
            // GAP.
            return nextInCycle(values, current, SEPARATOR_LINE);
        }

        public static int parseSeparator(String v, int fallback) {
            if (v == null) return fallback;
            String s = v.trim().toLowerCase(Locale.US);
            if ("gap".equals(s)) return SEPARATOR_GAP;
            if ("line".equals(s)) return SEPARATOR_LINE;
            if ("none".equals(s)) return SEPARATOR_NONE;
            return fallback;
        }

        public static String separatorToKey(int separator) {
            if (separator == SEPARATOR_GAP) return "gap";
            if (separator == SEPARATOR_NONE) return "none";
            return "line";
        }

        public static String getSeparatorName(Context c, int separator) {
            if (separator == SEPARATOR_GAP) return getStringOrEmpty(c, R.string.doc_style_separator_gap);
            if (separator == SEPARATOR_NONE) return getStringOrEmpty(c, R.string.doc_style_separator_none);
            return getStringOrEmpty(c, R.string.doc_style_separator_line);
        }
    }

    public static final class SignatureStyle {
        /**
         * Only two codes, so nextInCycle toggles between them: ON, OFF, ON.
         */
        public static final int SIGNATURE_ON = 0;
        public static final int SIGNATURE_OFF = 1;
        public static final int[] values = {SIGNATURE_ON, SIGNATURE_OFF};

        public static int nextSignature(int current) {
            return nextInCycle(values, current, SIGNATURE_ON);
        }

        public static int parseSignature(String v, int fallback) {
            if (v == null) return fallback;
            String s = v.trim().toLowerCase(Locale.US);
            if ("on".equals(s)) return SIGNATURE_ON;
            if ("off".equals(s)) return SIGNATURE_OFF;
            return fallback;
        }

        public static String signatureToKey(int signature) {
            // Any code other than ON, including unknown ones, is written as "off".
            return signature == SIGNATURE_ON ? "on" : "off";
        }

        public static String getSignatureName(Context c, int signature) {
            if (signature == SIGNATURE_ON) return getStringOrEmpty(c, R.string.doc_style_signature_on);
            return getStringOrEmpty(c, R.string.doc_style_signature_off);
        }
    }

    /**
     * 默认「无」
     */
    public static final class WatermarkStyle {
        public static final int WATERMARK_NONE = 0;
        public static final int WATERMARK_LIGHT = 1;
        public static final int WATERMARK_QR = 2;
        public static final int[] values = {WATERMARK_NONE, WATERMARK_LIGHT, WATERMARK_QR};

        public static int nextWatermark(int current) {
            return nextInCycle(values, current, WATERMARK_NONE);
        }

        public static int parseWatermark(String v, int fallback) {
            if (v == null) return fallback;
            String s = v.trim().toLowerCase(Locale.US);
            if ("none".equals(s)) return WATERMARK_NONE;
            if ("light".equals(s)) return WATERMARK_LIGHT;
            if ("qr".equals(s)) return WATERMARK_QR;
            return fallback;
        }

        public static String watermarkToKey(int watermark) {
            if (watermark == WATERMARK_LIGHT) return "light";
            if (watermark == WATERMARK_QR) return "qr";
            return "none";
        }

        public static String getWatermarkName(Context c, int watermark) {
            if (watermark == WATERMARK_LIGHT) return getStringOrEmpty(c, R.string.doc_style_watermark_light);
            if (watermark == WATERMARK_QR) return getStringOrEmpty(c, R.string.doc_style_watermark_qr);
            return getStringOrEmpty(c, R.string.doc_style_watermark_none);
        }
    }

    /**
     * Searches for current, then returns the next entry, wrapping with modulo. For {0,1,2} with
     * current 2, (2+1)%3 is 0, so the result is 0. The first match is used, and a code that is not
     * found returns fallback.
     */
    private static int nextInCycle(int[] values, int current, int fallback) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) return values[(i + 1) % values.length];
        }
        return fallback;
    }

    private static int getColorOrZero(Context c, int resId) {
        // A null context gives 0, which callers receive as a fully transparent color int.
        return c == null ? 0 : c.getResources().getColor(resId);
    }

    private static String getStringOrEmpty(Context c, int resId) {
        // A null context gives "", so labels render empty instead of throwing.
        return c == null ? "" : c.getString(resId);
    }

    /**
     * Converts a dimension resource to sp, but a positive override from RuntimePackaging for
     * platformKey takes priority.
     */
    public static float toSp(Context c, String platformKey, int dimenRes) {
        Float overriddenSp = RuntimePackaging.sp(platformKey);
        // A null, zero or negative override is ignored, and the resource value is used instead.
        if (overriddenSp != null && overriddenSp > 0) return overriddenSp;
        if (c == null) return 0f;
        float scaled = c.getResources().getDisplayMetrics().scaledDensity;
        // A non-positive scaledDensity returns 0 instead of dividing by it.
        if (scaled <= 0) return 0f;
        // getDimension returns pixels, so dividing by scaledDensity gives sp; for example, 42px at
        // scaledDensity 3.0 gives 14sp.
        return c.getResources().getDimension(dimenRes) / scaled;
    }
}
