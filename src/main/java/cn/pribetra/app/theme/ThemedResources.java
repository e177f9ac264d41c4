/*
 * Wraps an Android Resources object and overrides color, color-state-list, dimension, value and
 * drawable lookups so that values supplied by ThemeColors replace the base values. Strings,
 * arrays, identifiers, XML and raw streams pass straight to the base. wrap() hands out one wrapper
 * per base, cached weakly, and returns the base itself when it is null, already wrapped, or
 * construction fails. Color lookups try a rebuilt selector first, then a single resolved color,
 * then the base. Drawable lookups try IconStyleApplier first, then load from the base and pass the
 * result through VectorDrawableLoader.applyTint and StrokeDrawables.applyStroke. The night flag is
 * read from the base configuration on every call.
 */
package cn.pribetra.app.theme;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import cn.pribetra.app.container.RuntimePackaging;
import cn.pribetra.app.container.icon.IconStyleApplier;
import cn.pribetra.app.uilts.LogUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ThemedResources extends Resources {
    /**
     * Keys are held weakly by the WeakHashMap and values through WeakReference; the wrapper holds
     * its base, so a strong value would keep the key reachable and the entry would never clear.
     */
    private static final Map<Resources, WeakReference<Resources>> wrapperCache =
            Collections.synchronizedMap(new WeakHashMap<Resources, WeakReference<Resources>>());

    /**
     * Maps selector XML attribute names to framework attribute ids; a state_ name missing here
     * makes parseColorStateList give up on the whole selector.
     */
    private static final Map<String, Integer> stateAttributeIds = buildStateAttributeMap();

    /**
     * Shared by all wrappers; each value is a two-element array of generation and parsed list.
     * Null parse results are stored too, so a selector that failed is not parsed again until the
     * generation changes. Entries are never evicted, at most two per id (day and night).
     */
    private static final Map<Integer, Object[]> colorStateCache =
            Collections.synchronizedMap(new HashMap<Integer, Object[]>());

    private final Resources base;

    /**
     * The true third argument makes the map access-ordered, so even get reorders entries; that is
     * why reads as well as writes are done under synchronized(drawableCache).
     */
    private final Map<Long, Drawable.ConstantState> drawableCache =
            new LinkedHashMap<Long, Drawable.ConstantState>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<Long, Drawable.ConstantState> eldest) {
                    // Putting a 49th entry removes the least recently read or written one.
                    return size() > 48;
                }
            };

    /**
     * The super call copies the base's assets, metrics and configuration; getConfiguration and
     * getDisplayMetrics below still read the base directly. A thrown exception is caught in wrap,
     * which then returns the base.
     */
    private ThemedResources(Resources base) throws Exception {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.base = base;
    }

    /**
     * Same check that gates selector rebuilding in getCachedColorStateList.
     */
    public static boolean isSkinEnabled() {
        return ThemeColors.hasThemeData();
    }

    /**
     * Returns null, so callers fall back, when there is no theme data or ThemeTokens does not mark
     * the id as a text color selector. For example id 0x10 in night mode uses key 0x21, day mode
     * 0x20.
     */
    private ColorStateList getCachedColorStateList(int id) {
        if (!ThemeColors.hasThemeData() || !ThemeTokens.isTextColorSelector(id)) return null;
        boolean night = isNightMode();
        // Lowest bit of the key marks night mode; entries are valid only for the current packaging generation.
        int versionedKey = (id << 1) | (night ? 1 : 0);
        // A new generation makes every stored entry stale; it is replaced on its next read.
        int generation = RuntimePackaging.generation();
        Map<Integer, Object[]> cache = colorStateCache;
        Object[] entry = cache.get(versionedKey);
        if (entry != null && ((Integer) entry[0]).intValue() == generation) {
            return (ColorStateList) entry[1];
        }
        ColorStateList parsed = parseColorStateList(base, id, night);
        cache.put(versionedKey, new Object[]{generation, parsed});
        return parsed;
    }

    /**
     * Walks the item tags in document order, building parallel lists of state sets and colors. Any
     * input it cannot handle (no color, an unparseable literal, an unknown state name, or an
     * exception) yields null so the caller uses its other paths.
     */
    private static ColorStateList parseColorStateList(
            Resources resources, int id, boolean night) {
        XmlResourceParser parser = null;
        try {
            parser = resources.getXml(id);
            List<int[]> states = new ArrayList<int[]>();
            List<Integer> colors = new ArrayList<Integer>();
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    List<Integer> stateSet = new ArrayList<Integer>();
                    boolean hasColorAttr = false;
                    int colorAttrId = 0;
                    int colorLiteral = 0;
                    // Attributes other than color and state_* are ignored, so an item's alpha
                    // attribute has no effect here.
                    for (int index = 0; index < parser.getAttributeCount(); index++) {
                        String name = parser.getAttributeName(index);
                        if (name == null) {
                            continue;
                        }
                        if ("color".equals(name)) {
                            // Returns the default 0 when the value is not a resource reference,
                            // which marks it as a literal to be parsed instead.
                            colorAttrId = parser.getAttributeResourceValue(index, 0);
                            if (colorAttrId == 0) {
                                Integer literal = ThemeTokens.parseHexColor(
                                        parser.getAttributeValue(index));
                                if (literal == null) {
                                    return null;
                                }
                                colorLiteral = literal.intValue();
                            }
                            hasColorAttr = true;
                        } else if (name.startsWith("state_")) {
                            Integer stateId = stateAttributeIds.get(name);
                            if (stateId == null) {
                                return null;
                            }
                            // Only "true" or "1" keep the id positive; any other value stores the
                            // negated id, which ColorStateList treats as a state that must be
                            // absent, e.g. state_pressed="false" becomes -state_pressed.
                            boolean enabled = "true".equals(parser.getAttributeValue(index))
                                    || "1".equals(parser.getAttributeValue(index));
                            stateSet.add(enabled ? stateId.intValue() : -stateId.intValue());
                        }
                    }
                    if (!hasColorAttr) {
                        return null;
                    }
                    int[] states2 = new int[stateSet.size()];
                    for (int index = 0; index < states2.length; index++) {
                        states2[index] = stateSet.get(index).intValue();
                    }
                    states.add(states2);
                    Integer color;
                    // Referenced colors take the themed value for the night flag if one exists;
                    // the fallback uses the resources passed in, which is the base, so it does not
                    // re-enter this wrapper.
                    if (colorAttrId != 0) {
                        Integer resolved = ThemeColors.resolveColor(colorAttrId, night);
                        color = resolved != null ? resolved : Integer.valueOf(
                                resources.getColor(colorAttrId));
                    } else {
                        color = Integer.valueOf(colorLiteral);
                    }
                    colors.add(color);
                }
                event = parser.next();
            }
            if (states.isEmpty()) {
                return null;
            }
            int[] colorValues = new int[colors.size()];
            for (int index = 0; index < colorValues.length; index++) {
                colorValues[index] = colors.get(index).intValue();
            }
            // ColorStateList takes the first state set that matches and an empty set matches
            // everything, so a catch-all is appended when the last item has states. Items
            // [pressed→A, checked→B] become [pressed→A, checked→B, {}→base default]; if the base
            // returns null, B is repeated. Only the last item is checked.
            boolean hasDefaultState = states.get(states.size() - 1).length == 0;
            if (!hasDefaultState) {
                ColorStateList original = resources.getColorStateList(id);
                states.add(new int[0]);
                int[] expanded = new int[colorValues.length + 1];
                System.arraycopy(colorValues, 0, expanded, 0, colorValues.length);
                expanded[expanded.length - 1] = original == null
                        ? colorValues[colorValues.length - 1]
                        : original.getDefaultColor();
                colorValues = expanded;
            }
            int[][] stateSets = new int[states.size()][];
            for (int index = 0; index < stateSets.length; index++) {
                stateSets[index] = states.get(index);
            }
            Log.i("SkinResources", "品牌双态色重建：" + id + " -> " + colorValues.length + " 档");
            return new ColorStateList(stateSets, colorValues);
        } catch (Throwable throwable) {
            LogUtils.logIgnored(throwable);
            return null;
        } finally {
            // Errors from close are swallowed so they cannot replace the value returned from the
            // try block.
            if (parser != null) {
                try {
                    parser.close();
                } catch (Throwable throwable) {
                }
            }
        }
    }

    /**
     * Twelve framework state names; any other state_ attribute in a selector is unsupported.
     */
    private static Map<String, Integer> buildStateAttributeMap() {
        Map<String, Integer> ids = new HashMap<String, Integer>();
        ids.put("state_checked", android.R.attr.state_checked);
        ids.put("state_pressed", android.R.attr.state_pressed);
        ids.put("state_enabled", android.R.attr.state_enabled);
        ids.put("state_selected", android.R.attr.state_selected);
        ids.put("state_focused", android.R.attr.state_focused);
        ids.put("state_hovered", android.R.attr.state_hovered);
        ids.put("state_activated", android.R.attr.state_activated);
        ids.put("state_window_focused", android.R.attr.state_window_focused);
        ids.put("state_accelerated", android.R.attr.state_accelerated);
        ids.put("state_checkable", android.R.attr.state_checkable);
        ids.put("state_drag_can_accept", android.R.attr.state_drag_can_accept);
        ids.put("state_drag_hovered", android.R.attr.state_drag_hovered);
        return ids;
    }

    /**
     * Caches ConstantState rather than Drawable so each call gets a fresh instance via newDrawable
     * instead of sharing one mutable drawable. The key holds only the id and night flag, so plain
     * and density-specific loads of one id share an entry.
     */
    private Drawable loadDrawable(int id, boolean useDensity, int density) {
        long key = (((long) id) << 1) | (isNightMode() ? 1L : 0L);
        Drawable.ConstantState cached;
        synchronized (drawableCache) {
            cached = drawableCache.get(key);
        }
        // The lookup and the store are separate synchronized blocks, so two threads may both load
        // the drawable; the later put replaces the earlier one.
        if (cached == null) {
            Drawable source = useDensity
                    ? base.getDrawableForDensity(id, density)
                    : base.getDrawable(id);
            if (source == null) {
                return null;
            }
            cached = source.getConstantState();
            // Drawables without a constant state are returned uncached and loaded from the base
            // again on each call.
            if (cached == null) {
                return source;
            }
            synchronized (drawableCache) {
                drawableCache.put(key, cached);
            }
        }
        // Builds the instance against the base resources, falling back to the no-argument form if
        // that yields null.
        Drawable drawable = cached.newDrawable(base);
        return drawable == null ? cached.newDrawable() : drawable;
    }

    /**
     * Passes this wrapper, not the base, along with display density and the night flag. Null means
     * no styled result and also covers any thrown error, so callers go on to normal loading.
     */
    private Drawable getStyledDrawable(int id, Resources.Theme theme) {
        try {
            float density = getDisplayMetrics().density;
            return IconStyleApplier.styledFor(this, theme, id, density, isNightMode());
        } catch (Throwable throwable) {
            LogUtils.logIgnored(throwable);
            return null;
        }
    }

    /**
     * Read on each call rather than stored, so a configuration change is seen by the next lookup;
     * any error counts as day mode.
     */
    private boolean isNightMode() {
        try {
            return (base.getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Design pixels are multiplied through scaledDensity, which includes the user's font scale.
     */
    private float scaleDimension(float designPx) {
        return ThemeTokens.scaleBy(designPx, base.getDisplayMetrics().scaledDensity);
    }

    /**
     * Returns the cached wrapper while it is still reachable; a cleared reference is simply
     * replaced by a new wrapper.
     */
    public static Resources wrap(Resources base) {
        if (base == null || base instanceof ThemedResources) {
            return base;
        }
        Map<Resources, WeakReference<Resources>> cache = wrapperCache;
        WeakReference<Resources> reference = cache.get(base);
        if (reference != null) {
            Resources cached = reference.get();
            if (cached != null) {
                return cached;
            }
        }
        try {
            ThemedResources wrapped = new ThemedResources(base);
            cache.put(base, new WeakReference<Resources>(wrapped));
            return wrapped;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return base;
        }
    }

    /**
     * Package-private access to the wrapped instance.
     */
    Resources getBase() {
        return base;
    }

    /**
     * This and the other plain overrides below forward to the base without any theme override.
     */
    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        return base.getBoolean(id);
    }

    /**
     * A themed color wins; otherwise the base value is returned unchanged.
     */
    @Override
    public int getColor(int id) {
        Integer color = ThemeColors.resolveColor(id, isNightMode());
        return color != null ? color.intValue() : base.getColor(id);
    }

    /**
     * The theme argument is only used on the fallback path.
     */
    @Override
    public int getColor(int id, Theme theme) {
        Integer color = ThemeColors.resolveColor(id, isNightMode());

        return color != null ? color.intValue() : base.getColor(id, theme);
    }

    /**
     * Order: rebuilt selector, then a single themed color, then the base list.
     */
    @Override
    public ColorStateList getColorStateList(int id) {
        ColorStateList cached = getCachedColorStateList(id);

        if (cached != null) {
            return cached;
        }

        // A themed plain color becomes a one-color list via valueOf, used for every state.
        Integer color = ThemeColors.resolveColor(id, isNightMode());
        return color != null ? ColorStateList.valueOf(color.intValue()) : base.getColorStateList(id);
    }

    @Override
    public ColorStateList getColorStateList(int id, Theme theme) {
        ColorStateList cached = getCachedColorStateList(id);

        if (cached != null) {
            return cached;
        }

        Integer color = ThemeColors.resolveColor(id, isNightMode());
        return color != null
                ? ColorStateList.valueOf(color.intValue())
                : base.getColorStateList(id, theme);
    }

    @Override
    public android.content.res.Configuration getConfiguration() {
        return base.getConfiguration();
    }

    /**
     * Themed font sizes replace the base dimension and are scaled before returning.
     */
    @Override
    public float getDimension(int id) {
        Float size = ThemeColors.resolveFontSize(id);
        return size != null ? scaleDimension(size.floatValue()) : base.getDimension(id);
    }

    @Override
    public int getDimensionPixelOffset(int id) {
        Float size = ThemeColors.resolveFontSize(id);
        // The cast truncates toward zero, e.g. 13.7 becomes 13 and -2.6 becomes -2.
        return size != null ? (int) scaleDimension(size.floatValue()) : base.getDimensionPixelOffset(id);
    }

    @Override
    public int getDimensionPixelSize(int id) {
        Float size = ThemeColors.resolveFontSize(id);
        if (size == null) {
            return base.getDimensionPixelSize(id);
        }

        float scaled = scaleDimension(size.floatValue());
        // Rounds half away from zero: 13.5 gives 14, -2.5 gives -3.
        int rounded = (int) (scaled + (scaled >= 0 ? 0.5f : -0.5f));

        // A nonzero size that rounds to 0 becomes 1 or -1, e.g. 0.3 gives 1 and -0.2 gives -1;
        // only an exact 0 stays 0.
        if (rounded == 0) {
            rounded = scaled == 0 ? 0 : (scaled > 0 ? 1 : -1);
        }

        return rounded;
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        return base.getDisplayMetrics();
    }

    /**
     * Without a theme the drawable comes through the cache; tint is applied first and stroke is
     * applied to the tinted result.
     */
    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        Drawable styled = getStyledDrawable(id, null);
        if (styled != null) {
            return styled;
        }
        Drawable decorated = StrokeDrawables.applyStroke(base, id,
                VectorDrawableLoader.applyTint(base, id, loadDrawable(id, false, 0), isNightMode()), isNightMode());
        return decorated;
    }

    /**
     * With a theme the base is asked directly and the cache is bypassed; only if that throws does
     * it fall back to the themeless cached load.
     */
    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        Drawable styled = getStyledDrawable(id, theme);
        if (styled != null) {
            return styled;
        }
        Drawable drawable = null;
        try {
            drawable = base.getDrawable(id, theme);
        } catch (Throwable t) {
            drawable = loadDrawable(id, false, 0);
        }
        drawable = StrokeDrawables.applyStroke(base, id,
                VectorDrawableLoader.applyTint(base, id, drawable, isNightMode()), isNightMode());
        return drawable;
    }

    /**
     * Same order as getDrawable, with the density forwarded to the base load.
     */
    @Override
    public Drawable getDrawableForDensity(int id, int density) throws NotFoundException {
        Drawable styled = getStyledDrawable(id, null);
        if (styled != null) {
            return styled;
        }
        Drawable decorated = StrokeDrawables.applyStroke(base, id,
                VectorDrawableLoader.applyTint(base, id, loadDrawable(id, true, density), isNightMode()), isNightMode());
        return decorated;
    }

    /**
     * Same as the themed getDrawable but for a given density; the fallback also drops the theme.
     */
    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        Drawable styled = getStyledDrawable(id, theme);
        if (styled != null) {
            return styled;
        }
        Drawable drawable = null;
        try {
            drawable = base.getDrawableForDensity(id, density, theme);
        } catch (Throwable t) {
            drawable = loadDrawable(id, true, density);
        }
        drawable = StrokeDrawables.applyStroke(base, id,
                VectorDrawableLoader.applyTint(base, id, drawable, isNightMode()), isNightMode());
        return drawable;
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        return base.getIdentifier(name, defType, defPackage);
    }

    @Override
    public int[] getIntArray(int id) throws NotFoundException {
        return base.getIntArray(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        return base.getInteger(id);
    }

    @Override
    public String getResourceEntryName(int id) throws NotFoundException {
        return base.getResourceEntryName(id);
    }

    @Override
    public String getResourceName(int id) throws NotFoundException {
        return base.getResourceName(id);
    }

    @Override
    public String getResourcePackageName(int id) throws NotFoundException {
        return base.getResourcePackageName(id);
    }

    @Override
    public String getResourceTypeName(int id) throws NotFoundException {
        return base.getResourceTypeName(id);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return base.getString(id);
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        return base.getString(id, formatArgs);
    }

    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        return base.getStringArray(id);
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return base.getText(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        return base.getText(id, def);
    }

    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        return base.getTextArray(id);
    }

    /**
     * Builds a TypedValue for themed colors and font sizes, so readers of getValue see the same
     * overrides as getColor and getDimension. Every field is reset so nothing left in a reused
     * outValue survives.
     */
    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) {
        Integer color = ThemeColors.resolveColor(id, isNightMode());
        if (color != null) {
            outValue.type = TypedValue.TYPE_INT_COLOR_ARGB8;
            outValue.data = color;
            outValue.string = null;
            outValue.assetCookie = 0;
            outValue.resourceId = id;
            outValue.changingConfigurations = 0;
            outValue.density = TypedValue.DENSITY_DEFAULT;
            return;
        }

        // The already scaled pixel value is packed by ThemeTokens.toComplexDimension; any size not
        // themed is read from the base.
        Float size = ThemeColors.resolveFontSize(id);
        if (size != null) {
            outValue.type = TypedValue.TYPE_DIMENSION;
            outValue.data = ThemeTokens.toComplexDimension(
                    scaleDimension(size.floatValue()), 0);
            outValue.string = null;
            outValue.assetCookie = 0;
            outValue.resourceId = id;
            outValue.changingConfigurations = 0;
            outValue.density = TypedValue.DENSITY_DEFAULT;
            return;
        }

        base.getValue(id, outValue, resolveRefs);
    }

    @Override
    public XmlResourceParser getXml(int id) throws NotFoundException {
        return base.getXml(id);
    }

    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        return base.obtainAttributes(set, attrs);
    }

    @Override
    public TypedArray obtainTypedArray(int id) throws NotFoundException {
        return base.obtainTypedArray(id);
    }

    @Override
    public InputStream openRawResource(int id) throws NotFoundException {
        return base.openRawResource(id);
    }

    @Override
    public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
        return base.openRawResource(id, value);
    }

    @Override
    public android.content.res.AssetFileDescriptor openRawResourceFd(int id) throws NotFoundException {
        return base.openRawResourceFd(id);
    }

    /**
     * isNightMode reads the base configuration, so lookups after this call use the new night flag.
     */
    @Override
    public void updateConfiguration(android.content.res.Configuration config, DisplayMetrics metrics) {
        base.updateConfiguration(config, metrics);
    }
}
