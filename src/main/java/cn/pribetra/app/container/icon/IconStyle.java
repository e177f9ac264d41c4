/*
 * Turns raw icon style settings into an immutable IconStyle, checking each field on its own. parse
 * lowercases and checks style first, and only a recognised style lets the other fields be read.
 * Each bad tint, stroke, radius, size or palette adds a message to a problem list and falls back
 * to null or UNSET without stopping the parse. paletteOf and colorsOf build the optional day/night
 * palette and its name aliases, and doubleOf lets every numeric field arrive as a Number or a
 * String.
 */
package cn.pribetra.app.container.icon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 图标样式设定的解析与校验。
 *
 * <h3>两轴</h3>
 * <ul>
 *   <li><b>style</b>：{@code line} / {@code filled} / {@code duo}。</li>
 *   <li><b>tint</b>（染色模式）：{@code brand} / {@code mono} / {@code duo} / {@code palette}。</li>
 * </ul>
 *
 * <p>另有描边、圆角、边长与调色板（day/night 两份，可带语义别名）。各字段单独校验，
 * 非法字段回落 {@link #UNSET}（tint 回落 null），并记进 problem。
 *
 * <p>纯 Java 逻辑（不碰 android.*）。
 */
public final class IconStyle {

    public static final String STYLE_LINE   = "line";
    public static final String STYLE_FILLED = "filled";
    public static final String STYLE_DUO    = "duo";

    public static final String TINT_BRAND   = "brand";
    public static final String TINT_MONO    = "mono";
    public static final String TINT_DUO     = "duo";
    public static final String TINT_PALETTE = "palette";

    /** 描边 1.5 的十分位值。 */
    public static final int STROKE_15 = 15;
    /** 描边 2.0 的十分位值。 */
    public static final int STROKE_20 = 20;

    /** 图标圆角安全区（dp）。 */
    public static final int RADIUS_MIN = 8;
    public static final int RADIUS_MAX = 20;

    /** 图标边长安全区（dp）。 */
    public static final int SIZE_MIN = 22;
    public static final int SIZE_MAX = 32;

    /** 调色板条数安全区。 */
    public static final int PALETTE_MIN = 6;
    public static final int PALETTE_MAX = 12;

    /** 「没给」的哨兵值。 */
    public static final int UNSET = -1;

    /** 调色板。 */
    public static final class Palette {
        /** 白天模式颜色。 */
        public final int[] day;
        /** 深色模式颜色；没给 paletteNight 时与 day 相同。 */
        public final int[] night;
        /** 可选语义别名（已转小写）；条数不少于 day。 */
        public final String[] names;

        Palette(int[] day, int[] night, String[] names) {
            this.day = day;
            this.night = night;
            this.names = names;
        }

        /** 按主题返回别名对应的 ARGB；未命中返回 0。 */
        public int colorOf(String name, boolean night) {
            // Returns 0 when nothing matches, and that can't be confused with a real colour
            // because colorsOf gives every palette entry full alpha.
            if (names == null || name == null) return 0;
            // The key is trimmed and lowercased because paletteOf stores names that way.
            String k = name.trim().toLowerCase(Locale.US);
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(k)) {
                    // night is either the day array itself or a checked array of the same length,
                    // so the same index is valid in both.
                    int[] table = night ? this.night : this.day;
                    // paletteOf allows more names than colours, so the index wraps: with 6 colours
                    // and 8 names, the name at index 7 maps to entry 1.
                    return table[i % this.day.length];
                }
            }
            return 0;
        }

        public int size() { return day.length; }
    }

    public final String style;
    public final String tint;
    public final int strokeTenths;
    public final int radiusDp;
    public final int sizeDp;
    public final Palette palette;

    private IconStyle(String style, String tint, int strokeTenths, int radiusDp, int sizeDp,
                      Palette palette) {
        this.style = style;
        this.tint = tint;
        this.strokeTenths = strokeTenths;
        this.radiusDp = radiusDp;
        this.sizeDp = sizeDp;
        this.palette = palette;
    }

    /** 描边 dp；未设返回哨兵。 */
    public double strokeDp() {
        // For example, 15 gives 1.5 and 20 gives 2.0, while UNSET gives -1.0.
        return strokeTenths == UNSET ? UNSET : strokeTenths / 10.0;
    }

    /** 只换染色模式，其余字段沿用。 */
    public IconStyle withTint(String tint) {
        // The palette object is shared with the new instance, not copied.
        return new IconStyle(style, tint, strokeTenths, radiusDp, sizeDp, palette);
    }

    /** 日志/调试用：一行串出 style/tint/stroke/radius/size/palette。 */
    public String describe() {
        // Radius and size are printed raw, so an unset value shows as -1.
        return "icon.style=" + style + " tint=" + (tint == null ? "unset" : tint)
                + " stroke=" + (strokeTenths == UNSET ? "unset" : String.valueOf(strokeDp()))
                + " r=" + radiusDp + " size=" + sizeDp
                + " palette=" + (palette == null ? "unset" : String.valueOf(palette.size()));
    }

    /** 解析结果。 */
    public static final class Parsed {
        /** 非 null = 解析出的样式；null = 没给或未识别 style。 */
        public final IconStyle style;
        /** 非 null = 校验问题，多条用「；」连接。 */
        public final String problem;

        Parsed(IconStyle style, String problem) {
            this.style = style;
            this.problem = problem;
        }
    }

    /** @return 样式码。 */
    public static String[] styleCodes() { return new String[]{STYLE_LINE, STYLE_FILLED, STYLE_DUO}; }
    /** @return 染色码。 */
    public static String[] tintCodes()  { return new String[]{TINT_BRAND, TINT_MONO, TINT_DUO, TINT_PALETTE}; }

    // ---- 解析 ----

    /**
     * 解析图标样式原始值。style 缺省 → {@code style=null,problem=null}；style 未识别 →
     * {@code style=null}、{@code problem} 非空；style 合法但 tint/stroke/radius/size 任一非法 →
     * {@code problem} 非空，style 仍返回，非法字段回落各自哨兵。数值可以是 Number 或 String。
     */
    public static Parsed parse(String styleObj, String tintObj, Object strokeObj,
                               Object radiusObj, Object sizeObj) {
        return parse(styleObj, tintObj, strokeObj, radiusObj, sizeObj, null, null, null);
    }

    /**
     * 带调色板的完整解析：palette 条数须在安全区、paletteNight（若给）须等长、每格合法
     * #RRGGBB；tint=palette 且 palette 缺失/非法 → 标 problem 并把 tint 置空。
     */
    public static Parsed parse(String styleObj, String tintObj, Object strokeObj,
                               Object radiusObj, Object sizeObj,
                               List<String> paletteObj, List<String> paletteNightObj,
                               List<String> paletteNamesObj) {
        String style = trim(styleObj);
        // A blank or whitespace-only style counts as not given, because trim returns null for it.
        if (style == null) return new Parsed(null, null); // 没给样式，不记问题
        style = style.toLowerCase(Locale.US);
        if (!STYLE_LINE.equals(style) && !STYLE_FILLED.equals(style) && !STYLE_DUO.equals(style)) {
            // The message quotes the raw input, before trimming or lowercasing.
            return new Parsed(null, "style=" + styleObj);
        }
        List<String> problems = new ArrayList<>();

        String tint = trim(tintObj);
        if (tint != null) {
            tint = tint.toLowerCase(Locale.US);
            if (!TINT_BRAND.equals(tint) && !TINT_MONO.equals(tint)
                    && !TINT_DUO.equals(tint) && !TINT_PALETTE.equals(tint)) {
                // The raw tintObj is reported, but parsing goes on so the other fields are still
                // checked.
                problems.add("tint=" + tintObj);
                tint = null; // 未识别的 tint 置空，style 本身仍可用
            }
        }
        // style=filled 时不校验描边，保持 UNSET。

        int strokeTenths = UNSET;
        // With style filled, stroke is skipped entirely, so even a bad stroke value gives no
        // problem.
        if (!STYLE_FILLED.equals(style) && strokeObj != null) {
            Integer v = tenthsOf(strokeObj);
            // tenthsOf maps "1.5" to 15 and 2 to 20; 1.75 gives 17.5, which is not a whole tenth,
            // so it is null and counts as a problem.
            if (v != null && (v == STROKE_15 || v == STROKE_20)) {
                strokeTenths = v;
            } else {
                problems.add("stroke=" + strokeObj + "（只认 1.5 / 2.0）");
            }
        }

        Integer radiusDp = null;
        if (radiusObj != null) {
            // intInRange takes only whole numbers inside the bounds: "12" gives 12, while 12.5 or
            // 7 give null.
            radiusDp = intInRange(radiusObj, RADIUS_MIN, RADIUS_MAX);
            if (radiusDp == null) problems.add("radius=" + radiusObj + "（安全区间 8–20dp）");
        }

        Integer sizeDp = null;
        if (sizeObj != null) {
            sizeDp = intInRange(sizeObj, SIZE_MIN, SIZE_MAX);
            if (sizeDp == null) problems.add("size=" + sizeObj + "（安全区间 22–32dp）");
        }

        // The palette is parsed and its problems reported whatever the tint, so a bad palette is
        // flagged even when tint is not palette.
        PaletteResult pr = paletteOf(paletteObj, paletteNightObj, paletteNamesObj);
        if (pr.problem != null) problems.add(pr.problem);
        Palette palette = pr.palette;
        // tint=palette 但 palette 不可用 → 不当作 palette 染。
        if (TINT_PALETTE.equals(tint) && palette == null) {
            problems.add("tint=palette 但没给合法 palette");
            tint = null;
        }

        // A radius or size that was missing or rejected is stored as UNSET.
        IconStyle s = new IconStyle(style, tint, strokeTenths,
                radiusDp == null ? UNSET : radiusDp, sizeDp == null ? UNSET : sizeDp, palette);
        String problem = problems.isEmpty() ? null : joinProblems(problems);
        return new Parsed(s, problem);
    }

    private static String joinProblems(List<String> problems) {
        StringBuilder sb = new StringBuilder();
        for (String p : problems) {
            if (sb.length() > 0) sb.append("；");
            sb.append(p);
        }
        return sb.toString();
    }

    private static final class PaletteResult {
        final Palette palette;
        final String problem;

        PaletteResult(Palette palette, String problem) {
            this.palette = palette;
            this.problem = problem;
        }
    }

    private static PaletteResult paletteOf(List<String> dayArr, List<String> nightArr,
                                           List<String> namesArr) {
        // An empty day list is treated as missing; a night list given alone is then the only
        // problem.
        boolean hasDay = dayArr != null && !dayArr.isEmpty();
        if (!hasDay) {
            return new PaletteResult(null,
                    nightArr != null && !nightArr.isEmpty()
                            ? "给了 paletteNight 但没给 palette" : null);
        }
        // The count is checked before any colour is parsed, so 5 or 13 entries fail whatever their
        // contents.
        if (dayArr.size() < PALETTE_MIN || dayArr.size() > PALETTE_MAX) {
            return new PaletteResult(null, "palette 条数 " + dayArr.size() + " 不在 "
                    + PALETTE_MIN + ".." + PALETTE_MAX);
        }
        int[] day = colorsOf(dayArr);
        if (day == null) return new PaletteResult(null, "palette 存在非 #RRGGBB 色值");

        // Without paletteNight, night points to the same array as day.
        int[] night = day;
        boolean hasNight = nightArr != null && !nightArr.isEmpty();
        if (hasNight) {
            if (nightArr.size() != dayArr.size()) {
                return new PaletteResult(null, "paletteNight 条数与 palette 不一致");
            }
            int[] parsedNight = colorsOf(nightArr);
            if (parsedNight == null) {
                return new PaletteResult(null, "paletteNight 存在非 #RRGGBB 色值");
            }
            night = parsedNight;
        }

        // 调色板内颜色不能重复。
        Set<Integer> seenDay = new HashSet<>();
        // Duplicates are checked only among the day colours; the night list may repeat values.
        for (int c : day) seenDay.add(c);
        if (seenDay.size() != day.length) return new PaletteResult(null, "palette 内有重复色");

        String[] names = null;
        if (namesArr != null && !namesArr.isEmpty()) {
            // 条数不少于 palette；名字去空白、转小写后不能为空或重名。
            if (namesArr.size() < dayArr.size()) {
                return new PaletteResult(null, "paletteNames 只有 " + namesArr.size()
                        + " 条，少于 palette 的 " + dayArr.size() + " 条");
            }
            names = new String[namesArr.size()];
            Set<String> seenName = new HashSet<>();
            for (int i = 0; i < names.length; i++) {
                String a = trim(namesArr.get(i));
                // The index in this message counts from zero.
                if (a == null) return new PaletteResult(null, "paletteNames 第 " + i + " 条为空");
                a = a.toLowerCase(Locale.US);
                if (!seenName.add(a)) return new PaletteResult(null, "paletteNames 有重名：" + a);
                names[i] = a;
            }
        }

        return new PaletteResult(new Palette(day, night, names), null);
    }

    /** #RRGGBB 列表 → ARGB int[]；任一格非法回 null。 */
    private static int[] colorsOf(List<String> arr) {
        int[] out = new int[arr.size()];
        for (int i = 0; i < out.length; i++) {
            String v = trim(arr.get(i));
            // Only '#' followed by exactly six characters passes this check, so shorthand like
            // "#fff" is rejected.
            if (v == null || v.length() != 7 || v.charAt(0) != '#') return null;
            try {
                // Six hex digits always fit in an int, and OR-ing in 0xFF000000 makes the colour
                // opaque, so "#1A2B3C" becomes 0xFF1A2B3C.
                out[i] = 0xFF000000 | Integer.parseInt(v.substring(1), 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    /** 十分位：1.5→15、2.0→20；非数值或不是整十分位返回 null。 */
    private static Integer tenthsOf(Object obj) {
        Double d = doubleOf(obj);
        if (d == null) return null;
        double t = d * 10;
        // The 1e-4 tolerance absorbs binary rounding in d * 10, so values meant as whole tenths
        // still match.
        if (Math.abs(t - Math.round(t)) > 1e-4) return null; // 只认整十分位
        return (int) Math.round(t);
    }

    private static Integer intInRange(Object obj, int minIncl, int maxIncl) {
        Double d = doubleOf(obj);
        if (d == null) return null;
        double r = Math.floor(d);
        // Comparing with the floor rejects any fraction, so 20.0 passes as 20 but 20.5 fails.
        if (r != d) return null; // 只认整数
        int v = (int) r;
        return v >= minIncl && v <= maxIncl ? v : null;
    }

    private static Double doubleOf(Object obj) {
        if (obj instanceof Number) {
            double d = ((Number) obj).doubleValue();
            // NaN and infinite Numbers are rejected here so they never reach the range checks.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        }
        if (obj instanceof String) {
            // Strings are trimmed before parsing; any type other than Number or String gives null.
            try { return Double.parseDouble(((String) obj).trim()); }
            catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    private static String trim(String str) {
        if (str == null) return null;
        String s = str.trim();
        // An empty result becomes null, so callers treat whitespace-only input as absent.
        return s.isEmpty() ? null : s;
    }
}
