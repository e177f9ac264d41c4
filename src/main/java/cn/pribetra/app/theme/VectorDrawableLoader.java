/*
 * Recolors a vector drawable resource to follow the current theme colors, and hands back the
 * caller's Drawable whenever it cannot decide. applyTint first asks scanBrandColor, memoized per
 * id, whether every color attribute is either transparent or one single color_brand* resource; if
 * so, it tints the given Drawable with that color's current value. Otherwise loadVectorDrawable
 * parses the XML into VectorData, which holds paths already transformed into viewport space
 * together with resolved theme colors. That data is cached per id under a generation-and-dark key
 * and wrapped in a new VectorDrawableImpl, which fits the paths into its bounds on every draw. The
 * static maps are shared by all callers and guarded by synchronized blocks.
 */
package cn.pribetra.app.theme;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.graphics.PathParser;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RuntimePackaging;
import cn.pribetra.app.uilts.ErrorLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按当前主题给矢量 Drawable 重新着色:整图只引用单一品牌色(@color/color_brand*)时直接 setTint;
 * 否则结构化解析 vector XML,把 color_* 颜色换成当前主题值后自绘。
 * 任何异常 / 无法判定 -> 返回原 Drawable。
 */
final class VectorDrawableLoader {

    /**
     * Holds scanBrandColor's result per resource id, including 0, so each id is scanned only once.
     * Nothing in this class clears it, unlike the three caches below.
     */
    private static final Map<Integer, Integer> brandColorIds = new HashMap<Integer, Integer>();
    /**
     * Marks ids whose parse was refused under the current cacheGeneration, so later calls skip
     * parsing them. Its monitor also guards vectorCache, cacheKeys and cacheGeneration.
     */
    private static final Map<Integer, Boolean> failedIds = new HashMap<Integer, Boolean>();

    /**
     * Parsed data per id. An entry is valid only while cacheKeys holds the current key for that
     * same id.
     */
    private static final Map<Integer, VectorData> vectorCache = new HashMap<Integer, VectorData>();
    // 各 vector id 缓存时的代际键(generation * 2 + dark)
    private static final Map<Integer, Integer> cacheKeys = new HashMap<Integer, Integer>();
    // 当前各缓存对应的代际键,变化时清空全部缓存
    private static int cacheGeneration = Integer.MIN_VALUE;

    /**
     * The only attributes that scanBrandColor inspects as colors; it ignores every other
     * attribute.
     */
    private static final String[] colorAttributeNames = new String[]{
            "fillColor", "strokeColor", "startColor", "endColor", "centerColor", "tint"
    };

    /**
     * Returns one of three things: drawable itself, possibly mutated by setTint; a new
     * VectorDrawableImpl; or drawable untouched. Any Throwable inside is logged and the original
     * drawable is returned, so callers get no exception from here.
     */
    static Drawable applyTint(Resources resources, int resId, Drawable drawable, boolean dark) {
        if (drawable == null || resId == 0) {
            return drawable;
        }
        try {
            if (!ThemeColors.hasThemeData()) {
                return drawable;
            }
            int brandColorId = findBrandColorCached(resources, resId);
            // In the single-brand case SRC_IN keeps the drawable's own alpha shape and paints the
            // brand color through it, so no parsing or custom drawing is needed.
            if (brandColorId != 0) {
                Integer color = ThemeColors.resolveColor(brandColorId, dark);
                if (color == null) {
                    // 取不到当前颜色时保持原 Drawable
                    return drawable;
                }
                drawable.setTint(color);
                drawable.setTintMode(PorterDuff.Mode.SRC_IN);
                return drawable;
            }
            // When colors are mixed, a null result means parsing refused the resource, and the
            // original drawable is kept.
            Drawable custom = loadVectorDrawable(resources, resId, dark);
            return custom != null ? custom : drawable;
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
            return drawable;
        }
    }

    /**
     * Matches on the attribute name alone and returns the raw string of the first match, or null
     * when the attribute is absent.
     */
    private static String findAttributeValue(XmlResourceParser parser, String name) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Accepts null and logs instead of throwing, so it can be called on every exit path of a
     * parse.
     */
    private static void closeParser(XmlResourceParser parser) {
        if (parser == null) {
            return;
        }
        try {
            parser.close();
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Maps the five known packaging token attributes to their color resources. Any other attribute
     * yields 0, which resolveColor treats as unsupported.
     */
    private static int resolvePackagingToken(int attr) {
        if (attr == R.attr.packaging_token_brand) {
            return R.color.color_brand;
        }
        if (attr == R.attr.packaging_token_brand_deep) {
            return R.color.color_brand_deep;
        }
        if (attr == R.attr.packaging_token_bg) {
            return R.color.color_page_bg;
        }
        if (attr == R.attr.packaging_token_text_main) {
            return R.color.color_text_main;
        }
        if (attr == R.attr.packaging_token_text_sub) {
            return R.color.color_text_sub;
        }
        return 0;
    }

    /**
     * The lookup and the store sit in separate synchronized blocks, so the XML scan runs without
     * holding the lock. Two threads may scan the same id at once; the last put wins.
     */
    private static int findBrandColorCached(Resources resources, int resId) {
        Map<Integer, Integer> map = brandColorIds;
        synchronized (map) {
            Integer cached = map.get(Integer.valueOf(resId));
            if (cached != null) {
                return cached.intValue();
            }
        }
        int scanned = scanBrandColor(resources, resId);
        synchronized (map) {
            map.put(Integer.valueOf(resId), Integer.valueOf(scanned));
            return scanned;
        }
    }

    /**
     * Takes the leading number of a dimension string and always converts it as dp to rounded
     * pixels, ignoring the unit text. For example, "24.0dip" at density 2.0 gives 48. Null,
     * non-positive or unparsable input gives 0.
     */
    private static int parseDimensionPx(Resources resources, String value) {
        if (value == null) {
            return 0;
        }
        try {
            float valueF = parseFloatPrefix(value, 0.0f);
            if (valueF <= 0.0f) {
                return 0;
            }
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueF, resources.getDisplayMetrics()));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns null when the id cannot be named by these resources; callers treat that as an
     * unsupported color.
     */
    private static String getEntryName(Resources resources, int colorId) {
        try {
            return resources.getResourceEntryName(colorId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the matrix for a group's children and writes to childScale[0] the factor that stroke
     * widths inside the group are multiplied by. Returns null, which rejects the whole vector,
     * when any attribute value is null or any attribute other than name or the seven transform
     * ones appears.
     */
    private static Matrix parseGroupMatrix(XmlResourceParser parser, Matrix parent, float scale, float[] childScale) {
        int count = parser.getAttributeCount();
        float translateX = 0.0f;
        float translateY = 0.0f;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        float rotation = 0.0f;
        float pivotX = 0.0f;
        float pivotY = 0.0f;

        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (value == null) {
                return null;
            }
            if ("name".equals(name)) {
                continue;
            }
            if ("translateX".equals(name)) {
                translateX = parseFloatPrefix(value, 0.0f);
            } else if ("translateY".equals(name)) {
                translateY = parseFloatPrefix(value, 0.0f);
            } else if ("scaleX".equals(name)) {
                scaleX = parseFloatPrefix(value, 1.0f);
            } else if ("scaleY".equals(name)) {
                scaleY = parseFloatPrefix(value, 1.0f);
            } else if ("rotation".equals(name)) {
                rotation = parseFloatPrefix(value, 0.0f);
            } else if ("pivotX".equals(name)) {
                pivotX = parseFloatPrefix(value, 0.0f);
            } else if ("pivotY".equals(name)) {
                pivotY = parseFloatPrefix(value, 0.0f);
            } else {
                return null;
            }
        }

        // The local transform moves the pivot to the origin, scales, rotates, then moves back and
        // adds the translation. Example: with pivot (12,12) and rotation 90, the point (24,12)
        // goes to (12,0), then (0,12), then (12,24).
        Matrix local = new Matrix();
        local.postTranslate(-pivotX, -pivotY);
        local.postScale(scaleX, scaleY);
        local.postRotate(rotation, 0.0f, 0.0f);
        local.postTranslate(translateX + pivotX, translateY + pivotY);

        // Starts from a copy, so the parent matrix that stays on the stack is left unchanged.
        Matrix matrix = new Matrix(parent);
        matrix.postConcat(local);
        // The stroke scale uses the geometric mean of the two scale factors and ignores rotation
        // and translation. Example: inherited scale 1 with scaleX 2 and scaleY 0.5 gives 1, while
        // scaleX 3 and scaleY 3 give 3.
        float matrixScale = scale * (float) Math.sqrt(Math.abs(scaleX * scaleY));
        childScale[0] = matrixScale;
        return matrix;
    }

    /**
     * Exact, case-sensitive match against colorAttributeNames.
     */
    private static boolean isColorAttribute(String name) {
        for (int i = 0; i < colorAttributeNames.length; i++) {
            if (colorAttributeNames[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for null, or for an eight-digit hex value whose alpha byte is 00, with or without a
     * leading '#'. For example, "#00FFFFFF" is true and "#FF000000" is false.
     */
    private static boolean isTransparentHex(String value) {
        if (value == null) {
            return true;
        }
        String v = value.trim();
        if (v.startsWith("#")) {
            v = v.substring(1);
        }
        return v.length() == 8 && v.startsWith("00");
    }

    /**
     * Accepts the id only when it resolves to a string file path ending in .xml, as file-based
     * drawables do. Colors and other value types return false, so no XML parser is opened for
     * them.
     */
    private static boolean isXmlResource(Resources resources, int resId) {
        try {
            TypedValue value = new TypedValue();
            resources.getValue(resId, value, true);
            return value.type == TypedValue.TYPE_STRING
                    && value.string != null
                    && value.string.toString().endsWith(".xml");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Parses the longest leading run of digits, '.' and '-'. For example, "1.5dp" gives 1.5, while
     * "abc" or a lone "-" that Float cannot parse gives fallback.
     */
    private static float parseFloatPrefix(String value, float fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            int count = 0;
            while (count < value.length()) {
                char c = value.charAt(count);
                if (Character.isDigit(c) || c == '.' || c == '-') {
                    count++;
                } else {
                    break;
                }
            }
            if (count == 0) {
                return fallback;
            }
            return Float.parseFloat(value.substring(0, count));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Walks the XML events once and accepts only a vector root with group and path elements and a
     * fixed set of attributes. Anything unrecognized returns null, which the caller records as a
     * failure so the original drawable is kept. Each path is transformed into viewport coordinates
     * as it is read; group matrices and stroke scales are pushed at the group's start tag and
     * popped at its end tag. The data is returned only when at least one path exists and some
     * color resolved to a color_brand* resource.
     */
    private static VectorData parseVectorDrawable(Resources resources, int resId, boolean dark) {
        XmlResourceParser parser = null;
        try {
            if (!isXmlResource(resources, resId)) {
                closeParser(null);
                return null;
            }
            parser = resources.getXml(resId);
            if (parser == null) {
                closeParser(parser);
                return null;
            }

            VectorData data = new VectorData();
            // 是否引用了品牌色(color_brand*);未引用则不自绘
            boolean[] brandSeen = new boolean[1];
            boolean complete = false;
            boolean rootParsed = false;
            int groupDepth = 0;
            float currentScale = 1.0f;
            Matrix currentMatrix = new Matrix();
            ArrayDeque<Matrix> matrixStack = new ArrayDeque<Matrix>();
            ArrayDeque<Float> scaleStack = new ArrayDeque<Float>();

            while (true) {
                int eventType = parser.next();
                if (eventType == XmlResourceParser.END_DOCUMENT) {
                    // An empty document, or one without any path, is rejected.
                    if (!rootParsed || data.paths.isEmpty()) {
                        closeParser(parser);
                        return null;
                    }
                    complete = brandSeen[0];
                    break;
                }
                if (eventType == XmlResourceParser.START_TAG) {
                    String tag = parser.getName();
                    if (!rootParsed) {
                        if (!"vector".equals(tag)) {
                            closeParser(parser);
                            return null;
                        }
                        data.width = parseDimensionPx(resources, findAttributeValue(parser, "width"));
                        data.height = parseDimensionPx(resources, findAttributeValue(parser, "height"));
                        data.viewportWidth = parseFloatPrefix(findAttributeValue(parser, "viewportWidth"), 0.0f);
                        data.viewportHeight = parseFloatPrefix(findAttributeValue(parser, "viewportHeight"), 0.0f);
                        // Both the size and the viewport must be positive, because draw() divides
                        // by the viewport and the intrinsic size comes from width and height.
                        if (data.width <= 0 || data.height <= 0 || data.viewportWidth <= 0.0f || data.viewportHeight <= 0.0f) {
                            closeParser(parser);
                            return null;
                        }
                        // The custom drawing applies neither a root tint nor a root alpha, so a
                        // vector with a tint or an alpha below 0.999 is rejected.
                        if (findAttributeValue(parser, "tint") != null) {
                            closeParser(parser);
                            return null;
                        }
                        float alpha = parseFloatPrefix(findAttributeValue(parser, "alpha"), 1.0f);
                        if (alpha < 0.999f) {
                            closeParser(parser);
                            return null;
                        }
                        rootParsed = true;
                    } else if ("group".equals(tag)) {
                        // Nesting is capped at 8 groups; a ninth nested group rejects the vector.
                        groupDepth++;
                        if (groupDepth > 8) {
                            closeParser(parser);
                            return null;
                        }
                        float[] childScale = new float[1];
                        Matrix childMatrix = parseGroupMatrix(parser, currentMatrix, currentScale, childScale);
                        if (childMatrix == null) {
                            closeParser(parser);
                            return null;
                        }
                        // Saves the parent's matrix and scale so this group's end tag can restore
                        // them.
                        matrixStack.addLast(currentMatrix);
                        scaleStack.addLast(Float.valueOf(currentScale));
                        currentMatrix = childMatrix;
                        currentScale = childScale[0];
                    } else if ("path".equals(tag)) {
                        VectorPath vectorPath = new VectorPath();
                        String pathData = findAttributeValue(parser, "pathData");
                        vectorPath.path = PathParser.createPathFromPathData(pathData);
                        if (vectorPath.path == null) {
                            closeParser(parser);
                            return null;
                        }
                        float pathAlpha = 1.0f;
                        int attrCount = parser.getAttributeCount();
                        int k = 0;
                        // Every path attribute must be known, and each color must resolve to a
                        // theme value or to no color. An unknown attribute or an unresolvable
                        // color rejects the whole vector.
                        while (k < attrCount) {
                            String attrName = parser.getAttributeName(k);
                            String attrValue = parser.getAttributeValue(k);
                            if (attrValue == null) {
                                closeParser(parser);
                                return null;
                            }
                            if ("fillColor".equals(attrName)) {
                                vectorPath.fillColor = resolveColor(resources, parser, k, attrValue, dark, brandSeen);
                                // Integer.MIN_VALUE is resolveColor's failure marker, while 0
                                // means no color.
                                if (vectorPath.fillColor == Integer.MIN_VALUE) {
                                    closeParser(parser);
                                    return null;
                                }
                            } else if ("strokeColor".equals(attrName)) {
                                vectorPath.strokeColor = resolveColor(resources, parser, k, attrValue, dark, brandSeen);
                                if (vectorPath.strokeColor == Integer.MIN_VALUE) {
                                    closeParser(parser);
                                    return null;
                                }
                            } else if ("fillType".equals(attrName)) {
                                // The compiled enum value 1 is taken as even-odd; any other value
                                // means non-zero winding.
                                vectorPath.fillType = parser.getAttributeIntValue(k, 0) == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING;
                            } else if ("strokeWidth".equals(attrName)) {
                                // The width is scaled here by the enclosing groups' stroke scale,
                                // and draw() later multiplies it by the viewport-to-bounds scale.
                                // Example: width 2 inside a group with scaleX and scaleY of 3 is
                                // stored as 6.
                                vectorPath.strokeWidth = parseFloatPrefix(attrValue, 0.0f) * currentScale;
                            } else if ("strokeLineCap".equals(attrName)) {
                                int cap = parser.getAttributeIntValue(k, 0);
                                vectorPath.strokeCap = cap == 1 ? Paint.Cap.ROUND : cap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT;
                            } else if ("strokeLineJoin".equals(attrName)) {
                                int join = parser.getAttributeIntValue(k, 0);
                                vectorPath.strokeJoin = join == 1 ? Paint.Join.ROUND : join == 2 ? Paint.Join.BEVEL : Paint.Join.MITER;
                            } else if ("strokeMiterLimit".equals(attrName)) {
                                vectorPath.strokeMiterLimit = parseFloatPrefix(attrValue, 4.0f);
                            } else if ("fillAlpha".equals(attrName) || "strokeAlpha".equals(attrName) || "alpha".equals(attrName)) {
                                // fillAlpha, strokeAlpha and alpha all multiply into one factor
                                // that is applied to both colors. For example, fillAlpha 0.5 with
                                // alpha 0.5 gives 0.25. A value outside 0..1 rejects the vector,
                                // and a value of 0.999 or more counts as 1.
                                float alphaValue = parseFloatPrefix(attrValue, 1.0f);
                                if (alphaValue < 0.0f || alphaValue > 1.0f) {
                                    closeParser(parser);
                                    return null;
                                }
                                if (alphaValue < 0.999f) {
                                    pathAlpha *= alphaValue;
                                }
                            } else if (!"name".equals(attrName) && !"pathData".equals(attrName)) {
                                closeParser(parser);
                                return null;
                            }
                            k++;
                        }
                        // A path with neither a fill nor a stroke, including one whose colors were
                        // both transparent, rejects the vector.
                        if (vectorPath.fillColor == 0 && vectorPath.strokeColor == 0) {
                            closeParser(parser);
                            return null;
                        }
                        if (pathAlpha < 0.999f) {
                            // Example: a fill of 0xFF102030 with factor 0.25 gets alpha round(255
                            // * 0.25) = 64, giving 0x40102030.
                            vectorPath.fillColor = scaleAlpha(vectorPath.fillColor, pathAlpha);
                            vectorPath.strokeColor = scaleAlpha(vectorPath.strokeColor, pathAlpha);
                        }
                        vectorPath.path.setFillType(vectorPath.fillType);
                        // The path is transformed once here into viewport coordinates, so draw()
                        // only has to apply the viewport-to-bounds matrix.
                        vectorPath.path.transform(currentMatrix);
                        data.paths.add(vectorPath);
                    } else {
                        closeParser(parser);
                        return null;
                    }
                } else if (eventType == XmlResourceParser.END_TAG) {
                    // 只有 group 结束时出栈,其余结束标签忽略
                    if (rootParsed && groupDepth > 0 && "group".equals(parser.getName())) {
                        groupDepth--;
                        Matrix parent = matrixStack.pollLast();
                        Float parentScale = scaleStack.pollLast();
                        // A missing stack entry means the group tags are unbalanced, and the
                        // vector is rejected.
                        if (parent == null || parentScale == null) {
                            closeParser(parser);
                            return null;
                        }
                        currentMatrix = parent;
                        currentScale = parentScale.floatValue();
                    }
                }
            }

            closeParser(parser);
            // A vector that parsed but referenced no brand color gives null, so the caller marks
            // it as failed.
            return complete ? data : null;
        } catch (Throwable ignored) {
            closeParser(parser);
            return null;
        }
    }

    /**
     * Returns a fresh VectorDrawableImpl over cached or newly parsed data, or null when parsing
     * refuses the resource. Colors are resolved at parse time, so the cache must follow both the
     * generation and the dark flag.
     */
    private static Drawable loadVectorDrawable(Resources resources, int resId, boolean dark) {
        try {
            // 缓存键 = generation * 2 + dark,键变化时清空全部缓存
            int darkKey = (RuntimePackaging.generation() * 2) + (dark ? 1 : 0);
            VectorData data;
            Map<Integer, Boolean> map = failedIds;
            Map<Integer, Integer> keys = cacheKeys;
            // failedIds' monitor guards all three maps and cacheGeneration together.
            synchronized (map) {
                if (cacheGeneration != darkKey) {
                    cacheGeneration = darkKey;
                    map.clear();
                    keys.clear();
                    vectorCache.clear();
                }
                if (Boolean.TRUE.equals(map.get(Integer.valueOf(resId)))) {
                    return null;
                }
                Integer idKey = keys.get(Integer.valueOf(resId));
                // A cached entry is used only when it was stored under the current key.
                if (idKey == null || idKey.intValue() != darkKey) {
                    data = null;
                } else {
                    data = vectorCache.get(Integer.valueOf(resId));
                }
            }
            if (data == null) {
                // Parsing runs outside the lock, so concurrent callers may parse the same id; the
                // last put is kept.
                data = parseVectorDrawable(resources, resId, dark);
                if (data == null) {
                    synchronized (map) {
                        map.put(Integer.valueOf(resId), Boolean.TRUE);
                    }
                    return null;
                }
                synchronized (map) {
                    // Bounds the cache: once more than 64 ids are stored, all cached data is
                    // dropped before the new entry is added, while failure marks are kept.
                    if (keys.size() > 64) {
                        keys.clear();
                        vectorCache.clear();
                    }
                    keys.put(Integer.valueOf(resId), Integer.valueOf(darkKey));
                    vectorCache.put(Integer.valueOf(resId), data);
                }
            }
            // Each call gets its own drawable, so alpha, bounds and color filter are per instance,
            // while VectorData and its paths are shared; draw() only reads them.
            return new VectorDrawableImpl(data);
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
            return null;
        }
    }

    /**
     * Turns one color attribute into a current-theme ARGB value. It returns 0 for a transparent or
     * absent color and Integer.MIN_VALUE when the color cannot come from the theme. It accepts a
     * "?" attribute among the packaging tokens, or a reference to a color resource whose entry
     * name is transparent or starts with color_. It sets brandSeen[0] when the entry name starts
     * with color_brand.
     */
    private static int resolveColor(Resources resources, XmlResourceParser parser, int index, String value, boolean dark, boolean[] brandSeen) {
        int colorId = 0;
        if (value.startsWith("?")) {
            int token;
            try {
                // The text after "?" is parsed as a decimal attribute id; non-numeric text is a
                // failure.
                token = Integer.parseInt(value.substring(1));
            } catch (Throwable ignored) {
                return Integer.MIN_VALUE;
            }
            colorId = resolvePackagingToken(token);
            if (colorId == 0) {
                return Integer.MIN_VALUE;
            }
        } else {
            try {
                colorId = parser.getAttributeResourceValue(index, 0);
            } catch (Throwable ignored) {
            }
            // This is not a resource reference but an inline color. A transparent literal counts
            // as no color, and any visible literal rejects the vector because it would not follow
            // the theme; for example, "#FFFF0000" gives Integer.MIN_VALUE.
            if (colorId == 0) {
                if (isTransparentHex(value)) {
                    return 0;
                }
                int rawColor = parser.getAttributeIntValue(index, 0);
                if ((rawColor >>> 24) == 0) {
                    return 0;
                }
                return Integer.MIN_VALUE;
            }
        }

        String entryName = getEntryName(resources, colorId);
        if (entryName == null) {
            return Integer.MIN_VALUE;
        }
        if ("transparent".equals(entryName)) {
            return 0;
        }
        // 只接受 color_* 颜色资源
        if (!entryName.startsWith("color_")) {
            return Integer.MIN_VALUE;
        }
        Integer resolved = ThemeColors.resolveColor(colorId, dark);
        if (resolved == null) {
            // 取不到当前值时放弃整图自绘
            return Integer.MIN_VALUE;
        }
        if (entryName.startsWith("color_brand")) {
            brandSeen[0] = true;
        }
        return resolved.intValue();
    }

    /**
     * Scales only the alpha byte, clamped to 0..255, and keeps RGB unchanged. A color of 0 stays 0
     * so "no color" is preserved. Example: 0x80FF0000 with 0.5 gets alpha 64, giving 0x40FF0000.
     */
    private static int scaleAlpha(int color, float alphaScale) {
        if (color == 0) {
            return 0;
        }
        int alpha = (int) Math.round(((color >>> 24) & 255) * alphaScale);
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        return (alpha << 24) | (color & 16777215);
    }

    /**
     * Returns the one color_brand* resource id used by every visible color attribute, or 0. It
     * returns 0 for a non-vector root, no brand color, two different brand colors, an unnamed or
     * non-brand color resource, or a visible inline color. Transparent colors are skipped. Unlike
     * parseVectorDrawable, it accepts any tags and attributes and looks only at
     * colorAttributeNames.
     */
    private static int scanBrandColor(Resources resources, int resId) {
        XmlResourceParser parser = null;
        try {
            if (!isXmlResource(resources, resId)) {
                return 0;
            }
            parser = resources.getXml(resId);
            if (parser == null) {
                return 0;
            }
            boolean rootParsed = false;
            int unsupportedColor = 0;
            int brandRef = 0;
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlResourceParser.END_DOCUMENT) {
                    break;
                }
                if (eventType != XmlResourceParser.START_TAG) {
                    continue;
                }
                if (!rootParsed) {
                    if (!"vector".equals(parser.getName())) {
                        // Only the first start tag is checked for the vector root.
                        return 0;
                    }
                    rootParsed = true;
                }
                int count = parser.getAttributeCount();
                for (int i = 0; i < count; i++) {
                    String attrName = parser.getAttributeName(i);
                    if (!isColorAttribute(attrName)) {
                        continue;
                    }
                    // The value is non-zero when the attribute references a resource.
                    int colorId = parser.getAttributeResourceValue(i, 0);
                    if (colorId != 0) {
                        String entryName = getEntryName(resources, colorId);
                        if (entryName == null) {
                            unsupportedColor = 1;
                        } else if ("transparent".equals(entryName)) {
                            continue;
                        } else if (entryName.startsWith("color_brand")) {
                            if (brandRef == 0) {
                                brandRef = colorId;
                            } else if (brandRef != colorId) {
                                // A second, different brand color cannot be reproduced with one
                                // tint, so the scan gives up.
                                return 0;
                            }
                        } else {
                            unsupportedColor = 1;
                        }
                    } else {
                        String value = parser.getAttributeValue(i);
                        int colorValue = parser.getAttributeIntValue(i, 0);
                        if (isTransparentHex(value) || (colorValue >>> 24) == 0) {
                            continue;
                        }
                        unsupportedColor = 1;
                    }
                }
            }

            // Example: two paths that both use color_brand return that id, but color_brand
            // alongside color_text_main returns 0.
            if (!rootParsed || unsupportedColor != 0 || brandRef == 0) {
                return 0;
            }
            return brandRef;
        } catch (Throwable ignored) {
            return 0;
        } finally {
            if (parser != null) {
                try {
                    parser.close();
                } catch (Throwable ignored) {
                    ErrorLogger.logIgnored(ignored);
                }
            }
        }
    }

    /**
     * Holds the paths in viewport coordinates, the intrinsic size in pixels, and the viewport size
     * that draw() uses to fit the paths.
     */
    private static final class VectorData {
        final List<VectorPath> paths = new ArrayList<VectorPath>();
        int width;
        int height;
        float viewportWidth;
        float viewportHeight;
    }

    /**
     * Holds one path with its resolved colors, where 0 means no fill or no stroke, plus its stroke
     * style. The constructor supplies the values used when the XML omits an attribute; strokeWidth
     * stays 0, so no stroke is drawn.
     */
    private static final class VectorPath {
        Path path;
        int fillColor;
        int strokeColor;
        float strokeWidth;
        Path.FillType fillType;
        Paint.Cap strokeCap;
        Paint.Join strokeJoin;
        float strokeMiterLimit;

        VectorPath() {
            fillType = Path.FillType.WINDING;
            strokeMiterLimit = 4.0f;
            strokeCap = Paint.Cap.BUTT;
            strokeJoin = Paint.Join.MITER;
        }
    }

    /**
     * Draws the shared paths scaled uniformly to fit its bounds and centred, applying its own
     * alpha and color filter through one reused Paint.
     */
    private static final class VectorDrawableImpl extends Drawable {
        private final VectorData vectorData;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final Matrix matrix = new Matrix();
        // Applied over each path color in draw(), since setColor replaces the paint's alpha.
        private int alpha = 255;

        VectorDrawableImpl(VectorData vectorData) {
            this.vectorData = vectorData;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty() || vectorData.viewportWidth <= 0.0f || vectorData.viewportHeight <= 0.0f) {
                return;
            }
            // Example: a 24x24 viewport in bounds (0,0,48,96) gives scale 2 and a vertical offset
            // of (96 - 48) / 2 = 24.
            float scale = Math.min(bounds.width() / vectorData.viewportWidth, bounds.height() / vectorData.viewportHeight);
            matrix.reset();
            matrix.setScale(scale, scale);
            matrix.postTranslate(bounds.left + (bounds.width() - vectorData.viewportWidth * scale) / 2.0f,
                    bounds.top + (bounds.height() - vectorData.viewportHeight * scale) / 2.0f);
            for (VectorPath item : vectorData.paths) {
                path.reset();
                item.path.transform(matrix, path);
                // Fill is drawn before stroke, as the platform does, and stroke only when its width
                // is positive. A color of 0 means none.
                if (item.fillColor != 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(scaleAlpha(item.fillColor, alpha / 255.0f));
                    canvas.drawPath(path, paint);
                }
                if (item.strokeColor != 0 && item.strokeWidth > 0.0f) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(scaleAlpha(item.strokeColor, alpha / 255.0f));
                    // The stored width is in viewport units, so it is scaled along with the
                    // geometry.
                    paint.setStrokeWidth(item.strokeWidth * scale);
                    paint.setStrokeCap(item.strokeCap);
                    paint.setStrokeJoin(item.strokeJoin);
                    paint.setStrokeMiter(item.strokeMiterLimit);
                    canvas.drawPath(path, paint);
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
            // The value is not clamped here; draw() turns it into a factor and scaleAlpha clamps
            // the result.
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // -3 is PixelFormat.TRANSLUCENT, since the paths may leave parts of the bounds
            // uncovered or carry partial alpha.
            return -3;
        }

        @Override
        public int getIntrinsicWidth() {
            // Pixel size computed from the vector's width and height in dp at parse time.
            return vectorData.width;
        }

        @Override
        public int getIntrinsicHeight() {
            return vectorData.height;
        }
    }
}
