/*
 * Walks a view tree and rewrites colors, text sizes, fonts, line spacing, tints and the status bar
 * wherever a view still shows a built-in theme value, replacing it with an override from
 * ThemeColors, RuntimePackaging or the global LayoutSpec. applyTheme builds maps from resource id
 * to built-in value, cached statically per Resources, night mode and scaled density, and
 * recolorTree runs every step on each view. Each step records what it wrote in a view tag keyed by
 * a resource id, so a later pass can still find a rewritten value and update or restore it. A
 * generation number from RuntimePackaging separates current records from stale ones. attachWatch
 * re-runs the pass on global layout, debounced to 400 ms with one trailing run, and a config
 * listener refreshes the most recently watched root.
 */
package cn.pribetra.app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.RuntimePackaging;
import cn.pribetra.app.container.layout.LayoutSpec;
import cn.pribetra.app.container.layout.LayoutStore;
import cn.pribetra.app.uilts.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ThemeApplier {
    private static final String TAG = "ThemeApplier";
    /**
     * State set that matches only a view that is not enabled; it is used both to read the disabled
     * color and as the first entry of every two-state ColorStateList rebuilt by
     * recolorStatefulText.
     */
    private static final int[] disabledStateSet = {-android.R.attr.state_enabled};
    /**
     * Each entry pairs enabled with one interaction state; recolorStatefulText gives up when any
     * of these maps to a color other than the default, so only lists that differ solely in their
     * disabled color get rebuilt.
     */
    private static final int[][] pressedStateSets = {
            {android.R.attr.state_enabled, android.R.attr.state_pressed},
            {android.R.attr.state_enabled, android.R.attr.state_selected},
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, android.R.attr.state_focused},
            {android.R.attr.state_enabled, android.R.attr.state_activated},
            {android.R.attr.state_enabled, android.R.attr.state_hovered},
    };
    /**
     * Tag slots for recolorAttrFields, indexed like the field-name arrays in classAttrNames; field
     * i records its ColorTag under tagIds[i], and any field past the sixth is ignored because that
     * loop stops at this array's length.
     */
    private static final int[] tagIds = {
            R.id.skin_tag_selfdraw_0, R.id.skin_tag_selfdraw_1,
            R.id.skin_tag_selfdraw_2, R.id.skin_tag_selfdraw_3,
            R.id.skin_tag_selfdraw_4, R.id.skin_tag_selfdraw_5,
    };
    /**
     * Fully qualified view class name to the names of fields that hold either a Paint or an int
     * color; findAttrNames walks superclasses, so a subclass of a listed class uses its parent's
     * entry.
     */
    private static final Map<String, String[]> classAttrNames = new HashMap<>();

    static {
        classAttrNames.put("cn.pribetra.app.view.TextRoundProgress",
                new String[]{"numColor", "progressColor", "roundColor", "textColor"});
        classAttrNames.put("cn.pribetra.app.view.RingProgressView",
                new String[]{"track", "bar"});
        classAttrNames.put("cn.pribetra.app.view.PomodoroRingView",
                new String[]{"trackPaint", "arcPaint", "neutralColor"});
        classAttrNames.put("cn.pribetra.app.view.CircularProgressView",
                new String[]{"outRoundColor", "inRoundColor", "progressBarColor", "textColor", "mPaint", "mProgressPaint"});
        classAttrNames.put("cn.pribetra.app.view.ScoringScaleView",
                new String[]{"mScaleColor", "mArcPaint", "mCPaint", "mScalePaint", "mCenterPaint", "mCenterCorePaint"});
        classAttrNames.put("cn.pribetra.app.view.calendarview.view.CalendarView",
                new String[]{"mSelectCircleColor", "mPointColor", "mHollowCircleColor", "mSolarselectTextColor", "mSolarTextColor", "mHintColor"});
    }

    /**
     * Single-entry cache for resolveThemeMaps, keyed by Resources identity, night flag and scaled
     * density; the -1 start value never equals a real density, so the first call always builds the
     * maps.
     */
    private static float cachedScaledDensity = -1f;
    private static boolean cachedNightMode;
    private static Map<Integer, Integer> cachedBackgroundColors;
    private static Map<Integer, Integer> cachedTextColors;
    private static Map<Integer, Integer> cachedSizes;
    private static Map<Integer, Integer> cachedColors;
    /**
     * Held weakly so the cache does not keep a Resources alive; once it is collected, get() yields
     * null, the identity check fails and the maps are rebuilt.
     */
    private static WeakReference<Resources> cachedResources;
    /**
     * Set before registering, so repeated attachWatch calls add at most one config listener per
     * process.
     */
    private static volatile boolean listenerRegistered;
    /**
     * Last override color written into the status bar, zero when none is outstanding; applyTheme
     * uses it to recognise a bar still showing its own earlier write.
     */
    private static volatile int savedStatusBarColor = 0;
    /**
     * Most recent root given to attachWatch; the config listener refreshes only this one view.
     */
    private static volatile WeakReference<View> watchedView = new WeakReference<>(null);
    /**
     * Change count from the most recent applyTheme call, set to zero when a pass is skipped.
     */
    private static volatile int lastAppliedCount;
    /**
     * String resources naming the font family for each type role; index i must line up with
     * ThemeTokens.TYPE_ROLE_NAMES[i], which findFontIndex and fontNameOfView assume.
     */
    private static final int[] fontNameResIds = {
            R.string.font_display, R.string.font_title, R.string.font_body,
            R.string.font_aux, R.string.font_rhyme, R.string.font_digit,
    };

    /**
     * Flattens state lists and layers into their leaf drawables in depth-first order, skipping
     * null entries and anything nested more than three levels down. The order must be the same on
     * every pass because recolorStateList stores per-leaf state by position; for example a state
     * list holding a plain shape and a two-layer drawable yields three leaves at indices 0, 1, 2.
     */
    private static void collectLeafDrawables(Drawable d, List<Drawable> out, int depth) {
        if (d == null || depth > 3) return;
        if (d instanceof StateListDrawable) {
            Drawable[] states = getStateDrawables((StateListDrawable) d);
            if (states != null) {
                for (Drawable inner : states) {
                    collectLeafDrawables(inner, out, depth + 1);
                }
            }
        } else if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            for (int i = 0, n = ld.getNumberOfLayers(); i < n; i++) {
                collectLeafDrawables(ld.getDrawable(i), out, depth + 1);
            }
        } else {
            out.add(d);
        }
    }

    /**
     * Synchronized because it reads and writes the shared static cache. Returns null when any
     * lookup throws, leaving the previous cache untouched, and applyTheme then skips the whole
     * pass.
     */
    private static synchronized ThemeMaps resolveThemeMaps(Resources res, boolean night) {
        Resources cachedRes = cachedResources == null ? null : cachedResources.get();
        // Scaled density is part of the cache key because the pixel sizes in the sizes map change
        // with the font scale.
        float density = res.getDisplayMetrics().scaledDensity;
        if (cachedRes == res && cachedNightMode == night
                && cachedBackgroundColors != null && cachedScaledDensity == density) {
            // Wraps the cached map instances directly; callers only read these maps.
            return new ThemeMaps(cachedBackgroundColors, cachedTextColors, cachedSizes, cachedColors);
        }
        // Four maps from resource id to the value read from these Resources: page background
        // colors, text colors, every theme color, and typography sizes in whole pixels.
        Map<Integer, Integer> bg = new HashMap<>();
        Map<Integer, Integer> text = new HashMap<>();
        Map<Integer, Integer> sizes = new HashMap<>();
        Map<Integer, Integer> colors = new HashMap<>();
        try {
            for (int id : ThemeTokens.getPageColorIds()) {
                bg.put(id, res.getColor(id));
            }
            for (int id : ThemeTokens.getTextColorIds()) {
                text.put(id, res.getColor(id));
            }
            for (int id : ThemeTokens.getAllThemeColorIds()) {
                colors.put(id, res.getColor(id));
            }
            for (int id : ThemeTokens.getTypographyDimenIds()) {
                sizes.put(id, res.getDimensionPixelSize(id));
            }
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
            return null;
        }
        // The cache is replaced only after all four maps are filled, so a failure midway never
        // leaves a partial set behind.
        cachedResources = new WeakReference<>(res);
        cachedNightMode = night;
        cachedScaledDensity = density;
        cachedBackgroundColors = bg;
        cachedTextColors = text;
        cachedSizes = sizes;
        cachedColors = colors;
        return new ThemeMaps(bg, text, sizes, colors);
    }

    private static boolean equalsNullable(String a, String b) {
        // Two nulls count as equal, which lets applyFont compare a missing font or weight against
        // a missing one.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Looks only at the class itself, not its superclasses; any failure, including a refused
     * setAccessible, gives null.
     */
    private static Field getDeclaredFieldOrNull(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Walks up the superclass chain while the field is missing; any other failure stops the search
     * and returns null.
     */
    private static Field findField(Class<?> cls, String name) {
        Class<?> c = cls;
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
                c = c.getSuperclass();
            } catch (Throwable ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Finds the type role whose configured family, created in the typeface's own style, is the
     * very same Typeface instance the view holds; returns -1 when none matches. Empty names and
     * "sans-serif" are skipped because the default family cannot tell roles apart.
     */
    private static int findFontIndex(Resources res, Typeface clicked) {
        if (clicked == null || res == null) return -1;
        int style = clicked.getStyle();
        // Bounded by both arrays, so a role with no family resource, or a family with no role
        // name, is never probed.
        for (int i = 0; i < fontNameResIds.length && i < ThemeTokens.TYPE_ROLE_NAMES.length; i++) {
            String name = getFontName(res, i);
            if (name == null || name.isEmpty() || "sans-serif".equals(name)) continue;
            try {
                if (clicked == Typeface.create(name, style)) return i;
            } catch (Throwable ex) {
                LogUtils.logIgnored(ex);
            }
        }
        return -1;
    }

    private static String fontNameOfView(TextView tv, Resources res) {
        int i = findFontIndex(res, tv.getTypeface());
        // Null when the typeface matches no role family; otherwise the role name at the same
        // index.
        return i < 0 ? null : ThemeTokens.TYPE_ROLE_NAMES[i];
    }

    private static String getFontName(Resources res, int i) {
        // Null for an index outside the array or a string resource that cannot be read.
        if (res == null || i < 0 || i >= fontNameResIds.length) return null;
        try {
            return res.getString(fontNameResIds[i]);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Tries three sources in turn: the typeface identity, the typography dimension recorded by an
     * earlier size change, and finally the current pixel size compared against every typography
     * dimension. Returns null when none names a role.
     */
    private static String resolveFontName(TextView tv, Resources res, ThemeMaps maps) {
        String byTypeface = fontNameOfView(tv, res);
        if (byTypeface != null) return byTypeface;
        // A size applied by an earlier step records its typography dimension, which names the role.
        ColorTag sizeTag = getColorTag(tv, R.id.skin_tag_size);
        if (sizeTag != null) {
            String role = ThemeTokens.normalizeTypeRole(
                    ThemeTokens.dimenToTypographyName(sizeTag.key));
            if (role != null) return role;
        }
        // Example: a 42 px text size where one typography dimension resolves to 42 px gives that
        // dimension's role. The first entry with a non-null role wins, in HashMap order, so two
        // dimensions of equal pixel size are chosen between by that order.
        float value = tv.getTextSize();
        for (Map.Entry<Integer, Integer> e : maps.sizes.entrySet()) {
            if (ThemeTokens.nearlyEqual(value, e.getValue())) {
                String role = ThemeTokens.normalizeTypeRole(
                        ThemeTokens.dimenToTypographyName(e.getKey()));
                if (role != null) return role;
            }
        }
        return null;
    }

    /**
     * The flag is set before the call, so a failed registration is logged and not tried again.
     */
    private static void registerConfigListener() {
        if (listenerRegistered) return;
        listenerRegistered = true;
        try {
            RenderConfigProvider.addConfigListener(new RenderConfigProvider.OnConfigChanged() {
                @Override
                public void onConfigChanged() {
                    // Re-applies the theme only to the last watched root, not to every root that
                    // was ever watched.
                    refreshWatchedView();
                }
            });
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
    }

    /**
     * A view tagged Boolean.TRUE under skin_tag_keep skips its own steps in recolorTree, but its
     * children are still visited.
     */
    public static boolean isSkinKept(View v) {
        return v != null && Boolean.TRUE.equals(v.getTag(R.id.skin_tag_keep));
    }

    /**
     * Reads the night bits of uiMode; any failure counts as day.
     */
    private static boolean isNightMode(Resources res) {
        try {
            return (res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Compares each class name in the hierarchy as a string, so the check needs no compile-time
     * reference to those classes. A match makes recolorTree skip the view and its whole subtree;
     * any failure counts as no match.
     */
    private static boolean isVideoPlayer(View v) {
        try {
            for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
                String name = c.getName();
                if (name.startsWith("com.shuyu.gsyvideoplayer")) return true;
                if (name.equals("cn.pribetra.app.view.video.DIYVideoPlayer")) return true;
                if (name.equals("cn.pribetra.app.view.video.GFVideoPlayer")) return true;
            }
        } catch (Throwable ex) {
        }
        return false;
    }

    private static boolean matchesTag(ColorTag tag, int id, int current, int baseline) {
        // An entry applies when the view's tag already recorded this resource id, or when the
        // current value still equals the entry's built-in value. The tag route is what lets a
        // value rewritten by an earlier pass, which no longer equals any built-in, still be found.
        return (tag != null && tag.key == id) || current == baseline;
    }

    /**
     * Replaces each color in the array that equals some theme color's built-in value with that
     * color's override, working on a clone so the input is never changed. If several entries share
     * a value, each non-null override is written in turn and the last one in map order stays.
     * Example: {X, Y} where X is the built-in value of id K with override X' and Y matches nothing
     * gives {X', Y} with key K.
     */
    private static RemapResult remapColors(int[] colors, ThemeMaps maps, boolean night) {
        int[] oldColors = colors;
        int[] result = oldColors.clone();
        int resultKey = 0;
        boolean matched = false;
        for (int i = 0; i < oldColors.length; i++) {
            for (Map.Entry<Integer, Integer> e : maps.colors.entrySet()) {
                if (oldColors[i] == e.getValue()) {
                    // Resource ids are never zero, so zero marks the key as not yet set; only the
                    // first matching id is kept.
                    if (resultKey == 0) resultKey = e.getKey();
                    matched = true;
                    Integer mapped = ThemeColors.resolveColor(e.getKey(), night);
                    if (mapped != null && mapped != oldColors[i]) {
                        result[i] = mapped;
                    }
                }
            }
        }
        // Returns a result whenever any color matched, even when no override existed and the array
        // is unchanged; callers compare arrays themselves to decide whether to write.
        return matched ? new RemapResult(resultKey, result) : null;
    }

    /**
     * Result of remapColors: the first matched resource id and the new color array.
     */
    private static final class RemapResult {
        final int key;
        final int[] colors;

        RemapResult(int key, int[] colors) {
            this.key = key;
            this.colors = colors;
        }
    }

    /**
     * On API 29 and later reads each state's drawable through the public accessors; on older
     * versions, or if that path throws, reads the container state's drawable array by reflection,
     * searching up the state object's class chain. Returns null when neither path works;
     * collectLeafDrawables skips null entries.
     */
    private static Drawable[] getStateDrawables(StateListDrawable sld) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int n = sld.getStateCount();
                Drawable[] out = new Drawable[n];
                for (int i = 0; i < n; i++) {
                    out[i] = sld.getStateDrawable(i);
                }
                return out;
            }
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        try {
            Field f = DrawableContainer.class.getDeclaredField("mDrawableContainerState");
            f.setAccessible(true);
            Object ds = f.get(sld);
            for (Class<?> c = ds.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field fd = c.getDeclaredField("mDrawables");
                    fd.setAccessible(true);
                    Object r = fd.get(ds);
                    if (r instanceof Drawable[]) return (Drawable[]) r;
                } catch (NoSuchFieldException ignore) {
                }
            }
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return null;
    }

    private static boolean arraysEqualNullable(int[] a, int[] b) {
        // Only the second argument may be null, which counts as different; the first is always a
        // freshly built array here.
        if (b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    /**
     * Dispatches by drawable type: layer and state-list drawables go to the per-leaf paths; a
     * GradientDrawable has its stroke handled first and then its fill; a gradient with a color
     * array or a stateful fill goes to recolorGradientColors; a solid fill or ShapeDrawable goes
     * through the single ColorTag under skin_tag_drawable. Any other type, or any failure, returns
     * false.
     */
    private static boolean recolorDrawable(View v, Drawable d, ThemeMaps maps, boolean night, int generation) {
        try {
            if (d instanceof LayerDrawable) {
                return recolorLayerDrawable(v, (LayerDrawable) d, maps, night, generation);
            }
            if (d instanceof StateListDrawable) {
                return recolorStateList(v, (StateListDrawable) d, maps, night, generation,
                        R.id.skin_tag_drawable);
            }
            int current;
            boolean changed = false;
            if (d instanceof GradientDrawable) {
                GradientDrawable gd = (GradientDrawable) d;
                changed = recolorStroke(v, gd, maps, night, generation);
                ColorStateList cs = gd.getColor();
                // A gradient that has a color array is treated as a gradient even if getColor also
                // returns a list.
                if (gd.getColors() != null && gd.getColors().length > 0) cs = null;
                if (cs == null || cs.isStateful()) {
                    return recolorGradientColors(v, gd, maps, night, generation) || changed;
                }
                current = cs.getDefaultColor();
            } else if (d instanceof ShapeDrawable) {
                current = ((ShapeDrawable) d).getPaint().getColor();
            } else {
                return false;
            }
            ColorTag tag = getColorTag(v, R.id.skin_tag_drawable);
            // For each candidate, resolveIntOverride receives the current color, the built-in
            // value, the override, the recorded baseline and its generation, and the pass
            // generation; null means this entry asks for no change and the next entry is tried.
            for (Map.Entry<Integer, Integer> e : entriesPreferringTag(maps.colors, tag)) {
                if (!matchesTag(tag, e.getKey(), current, e.getValue())) continue;
                Integer own = ThemeColors.resolveColor(e.getKey(), night);
                Integer baseline = tag != null && tag.key == e.getKey()
                        ? Integer.valueOf(tag.value) : null;
                int baselineGeneration = tag != null && tag.key == e.getKey() ? tag.generation : 0;
                Integer target = ThemeTokens.resolveIntOverride(
                        current, e.getValue(), own, baseline, baselineGeneration, generation);
                if (target == null) continue;
                // Mutates before writing so the change does not reach other views sharing the same
                // drawable state from resources.
                d.mutate();
                if (d instanceof GradientDrawable) {
                    ((GradientDrawable) d).setColor(target);
                } else {
                    ((ShapeDrawable) d).getPaint().setColor(target);
                    v.invalidate();
                }
                // When the written color equals the built-in value and no override exists, the
                // view is back at its default and the tag is dropped; otherwise the tag records
                // the resource id, the color just written and this generation, which become the
                // baseline next pass.
                v.setTag(R.id.skin_tag_drawable, target.intValue() == e.getValue().intValue() && own == null
                        ? null
                        : new ColorTag(e.getKey(), target, 0f, generation));
                return true;
            }
            return changed;
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
            return false;
        }
    }

    // GradientDrawable keeps its stroke paint in a hidden field, either on the drawable itself or on its state.
    private static boolean resolveStrokeFields() {
        // Resolution runs once per process; later calls just report whether a stroke paint field
        // was found.
        if (strokeResolved) return strokePaintField != null;
        strokeResolved = true;
        try {
            // When the paint field sits on the drawable itself, getStrokeState returns the
            // drawable and the state field is not needed.
            strokePaintField = getDeclaredFieldOrNull(GradientDrawable.class, "mStrokePaint");
            if (strokePaintField != null) {
                strokeDirect = true;
                return true;
            }
            // Otherwise the paint, width and colors fields are looked up on the state class that
            // mGradientState holds.
            gradientStateField = getDeclaredFieldOrNull(GradientDrawable.class, "mGradientState");
            if (gradientStateField != null) {
                Class<?> st = gradientStateField.getType();
                strokePaintField = getDeclaredFieldOrNull(st, "mStrokePaint");
                strokeWidthField = getDeclaredFieldOrNull(st, "mStrokeWidth");
                strokeColorsField = getDeclaredFieldOrNull(st, "mStrokeColors");
            }
        } catch (Throwable ex) {
            strokePaintField = null;
        }
        // Logged only on the first call, since every later call returns early above.
        if (strokePaintField == null) {
            Log.w(TAG, "描边通道不可用：GradientDrawable 的描边 Paint 读不到（本机型隐藏 API 名单），"
                    + "布局里直接挂的品牌描边会停在编译期默认色");
        }
        return strokePaintField != null;
    }

    /**
     * Returns the object that owns the stroke fields: the drawable itself, its state, or null when
     * neither field was resolved.
     */
    private static Object getStrokeState(GradientDrawable gd) throws Exception {
        if (strokeDirect) return gd;
        return gradientStateField == null ? null : gradientStateField.get(gd);
    }

    /**
     * Returns the stroke color only when a stroke is actually drawn: a width of zero or less, in
     * the state or on the paint, gives null, so a fill-only gradient is never treated as stroked.
     */
    private static Integer readStrokeColor(GradientDrawable gd) {
        if (!resolveStrokeFields()) return null;
        try {
            Object st = getStrokeState(gd);
            if (st == null) return null;
            Object p = strokePaintField.get(st);
            if (!(p instanceof Paint)) return null;
            Paint paint = (Paint) p;
            if (strokeWidthField != null) {
                Object w = strokeWidthField.get(st);
                if (w instanceof Number && ((Number) w).floatValue() <= 0f) return null;
            }
            return paint.getStrokeWidth() > 0f ? paint.getColor() : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Rewrites the stroke through the public setStroke with the existing width rounded to whole
     * pixels and at least 1; for example 1.5 becomes 2 and 0.4 becomes 1. Returns false when there
     * is no stroke or reflection is unavailable.
     */
    private static boolean setStrokeColor(GradientDrawable gd, int color) {
        if (!resolveStrokeFields()) return false;
        try {
            float w = readStrokeWidth(gd);
            if (w <= 0f) return false;
            gd.setStroke(Math.max(1, Math.round(w)), color);
            gd.invalidateSelf();
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Prefers the width stored in the state and falls back to the paint's stroke width; any
     * failure gives 0, which setStrokeColor treats as no stroke.
     */
    private static float readStrokeWidth(GradientDrawable gd) {
        try {
            Object st = getStrokeState(gd);
            if (st == null) return 0f;
            if (strokeWidthField != null) {
                Object w = strokeWidthField.get(st);
                if (w instanceof Number) return ((Number) w).floatValue();
            }
            Object p = strokePaintField.get(st);
            if (p instanceof Paint) return ((Paint) p).getStrokeWidth();
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return 0f;
    }

    /**
     * Same matching loop as a solid fill but with its own tag under skin_tag_stroke, so a
     * gradient's stroke and fill are tracked and restored separately. If setStroke cannot be
     * applied, the method returns false and leaves the tag as it was.
     */
    private static boolean recolorStroke(View v, GradientDrawable gd, ThemeMaps maps, boolean night, int generation) {
        try {
            Integer c = readStrokeColor(gd);
            if (c == null) return false;
            int current = c;
            ColorTag tag = getColorTag(v, R.id.skin_tag_stroke);
            for (Map.Entry<Integer, Integer> e : entriesPreferringTag(maps.colors, tag)) {
                if (!matchesTag(tag, e.getKey(), current, e.getValue())) continue;
                Integer own = ThemeColors.resolveColor(e.getKey(), night);
                Integer baseline = tag != null && tag.key == e.getKey()
                        ? Integer.valueOf(tag.value) : null;
                int baselineGeneration = tag != null && tag.key == e.getKey() ? tag.generation : 0;
                Integer target = ThemeTokens.resolveIntOverride(
                        current, e.getValue(), own, baseline, baselineGeneration, generation);
                if (target == null) continue;
                gd.mutate();
                if (!setStrokeColor(gd, target)) return false;
                v.setTag(R.id.skin_tag_stroke,
                        target.intValue() == e.getValue().intValue() && own == null
                                ? null
                                : new ColorTag(e.getKey(), target, 0f, generation));
                return true;
            }
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return false;
    }

    /**
     * The tag keeps the gradient's original color array, and every pass remaps from that array
     * rather than from the colors now shown. Otherwise an override written earlier would match no
     * token and could never be updated or reverted.
     */
    private static boolean recolorGradientColors(View v, GradientDrawable gd, ThemeMaps maps, boolean night, int generation) {
        try {
            ColorTag tag = getColorTag(v, R.id.skin_tag_drawable);
            int[] refOld = tag != null && tag.colors != null ? tag.colors : gd.getColors();
            if (refOld == null || refOld.length == 0) return false;
            RemapResult result = remapColors(refOld, maps, night);
            if (result == null) return false;
            int[] next = result.colors;
            // Already showing exactly these colors, so nothing is written and the tag is left
            // alone.
            if (arraysEqualNullable(next, gd.getColors())) return false;
            gd.mutate();
            gd.setColors(next);
            v.invalidate();
            // Dropped when the remap gives back the original array; otherwise the tag stores the
            // first matched key, the first new color as its value, and the original array.
            v.setTag(R.id.skin_tag_drawable, Arrays.equals(next, refOld)
                    ? null
                    : new ColorTag(result.key, next[0], 0f, generation, refOld));
            return true;
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return false;
    }

    /**
     * Per-leaf version of the drawable paths. It keeps its record in the parallel arrays of
     * LayerState at the given index instead of in a view tag. Nested LayerDrawables are ignored
     * here, solid fills, ShapeDrawables and ColorDrawables go through findColorMatch, and gradient
     * arrays remap from the saved originalColors.
     */
    private static boolean recolorLayer(Drawable layer, LayerState state, int index, ThemeMaps maps, boolean night, int generation) {
        if (layer == null || layer instanceof LayerDrawable) return false;
        try {
            if (layer instanceof GradientDrawable) {
                GradientDrawable gd = (GradientDrawable) layer;
                ColorStateList cs = gd.getColor();
                if (gd.getColors() != null && gd.getColors().length > 0) cs = null;
                if (cs != null && !cs.isStateful()) {
                    int[] match = findColorMatch(state.keys[index], state.values[index],
                            state.generations[index], cs.getDefaultColor(), maps.colors, night, generation);
                    if (match == null) return false;
                    gd.mutate();
                    gd.setColor(match[1]);
                    // match[1] is the target and match[2] the built-in value; when they are equal
                    // the slot is cleared so isCleared can let the whole state go.
                    if (match[1] == match[2]) {
                        state.keys[index] = 0;
                        state.values[index] = 0;
                        state.generations[index] = 0;
                    } else {
                        state.keys[index] = match[0];
                        state.values[index] = match[1];
                        state.generations[index] = generation;
                    }
                    return true;
                }
                int[] cur = gd.getColors();
                if (cur == null || cur.length == 0) return false;
                // The original array is saved only on the first successful remap, and cleared
                // below once the remap gives the original back, for example after an override is
                // withdrawn.
                int[] refOld = state.originalColors[index] != null
                        ? state.originalColors[index] : cur;
                RemapResult result = remapColors(refOld, maps, night);
                if (result == null) return false;
                if (state.originalColors[index] == null) {
                    state.originalColors[index] = refOld;
                }
                boolean changed = false;
                if (!arraysEqualNullable(result.colors, cur)) {
                    gd.mutate();
                    gd.setColors(result.colors);
                    changed = true;
                }
                if (Arrays.equals(result.colors, refOld)) {
                    state.originalColors[index] = null;
                }
                return changed;
            }
            if (layer instanceof ShapeDrawable || layer instanceof ColorDrawable) {
                int current = layer instanceof ColorDrawable
                        ? ((ColorDrawable) layer).getColor()
                        : ((ShapeDrawable) layer).getPaint().getColor();
                int[] match = findColorMatch(state.keys[index], state.values[index],
                        state.generations[index], current, maps.colors, night, generation);
                if (match == null) return false;
                if (layer instanceof ColorDrawable) {
                    layer.mutate();
                    ((ColorDrawable) layer).setColor(match[1]);
                } else {
                    layer.mutate();
                    ((ShapeDrawable) layer).getPaint().setColor(match[1]);
                }
                // Same rule as above: a slot back at its built-in value is cleared, otherwise it
                // records the id, the written color and this generation.
                if (match[1] == match[2]) {
                    state.keys[index] = 0;
                    state.values[index] = 0;
                    state.generations[index] = 0;
                } else {
                    state.keys[index] = match[0];
                    state.values[index] = match[1];
                    state.generations[index] = generation;
                }
                return true;
            }
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return false;
    }

    /**
     * Returns {resource id, target color, built-in value} for the first entry that applies, or
     * null. The recorded key, where nonzero, is tried first and is the only entry given the
     * recorded baseline and generation; every other entry must match the current color directly.
     */
    private static int[] findColorMatch(int key, int baseline, int baselineGeneration, int current, Map<Integer, Integer> targets, boolean night, int generation) {
        boolean hasTagMatch;
        for (Map.Entry<Integer, Integer> e : entriesPreferringColor(targets, key)) {
            hasTagMatch = key != 0 && key == e.getKey();
            if (!hasTagMatch && current != e.getValue()) continue;
            Integer own = ThemeColors.resolveColor(e.getKey(), night);
            Integer target = ThemeTokens.resolveIntOverride(
                    current, e.getValue(), own, hasTagMatch ? baseline : null,
                    hasTagMatch ? baselineGeneration : 0, generation);
            if (target == null) continue;
            return new int[]{e.getKey(), target, e.getValue()};
        }
        return null;
    }

    /**
     * Moves the recorded entry to the front of a copy so its override wins over other entries
     * sharing the same built-in value; when there is nothing to move, the map's own entry set is
     * returned and no copy is made.
     */
    private static Iterable<Map.Entry<Integer, Integer>> entriesPreferringColor(Map<Integer, Integer> targets, int recordedKey) {
        if (recordedKey == 0 || !targets.containsKey(recordedKey)) {
            return targets.entrySet();
        }
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(targets.entrySet());
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getKey() == recordedKey) {
                if (i != 0) Collections.swap(entries, 0, i);
                break;
            }
        }
        return entries;
    }

    /**
     * LayerState lives in the skin_tag_drawable tag and is rebuilt when the layer count changes or
     * the background is a different drawable instance, because stored indices would no longer line
     * up. The tag is dropped once every slot is cleared.
     */
    private static boolean recolorLayerDrawable(View v, LayerDrawable ld, ThemeMaps maps, boolean night, int generation) {
        try {
            int n = ld.getNumberOfLayers();
            if (n <= 0) return false;
            Object saved = v.getTag(R.id.skin_tag_drawable);
            LayerState state = saved instanceof LayerState ? (LayerState) saved : null;
            if (state == null || state.keys.length != n || state.drawable != ld) {
                state = new LayerState(n, generation);
                state.drawable = ld;
            }
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                if (recolorLayer(ld.getDrawable(i), state, i, maps, night, generation)) {
                    changed = true;
                }
            }
            v.setTag(R.id.skin_tag_drawable, state.isCleared() ? null : state);
            if (changed) v.invalidate();
            return changed;
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return false;
    }

    /**
     * The tagId parameter lets a background state list and a compound button's state list keep
     * separate records. The container is mutated before its leaves are collected, so the leaves
     * recolored are those of the drawable after mutation, and the state is reset when the leaf
     * count or instance changes.
     */
    private static boolean recolorStateList(View v, StateListDrawable sd, ThemeMaps maps, boolean night, int generation, int tagId) {
        try {
            sd.mutate();
            List<Drawable> leaves = new ArrayList<>();
            collectLeafDrawables(sd, leaves, 0);
            int n = leaves.size();
            if (n == 0) return false;
            Object saved = v.getTag(tagId);
            LayerState state = saved instanceof LayerState ? (LayerState) saved : null;
            if (state == null || state.keys.length != n || state.drawable != sd) {
                state = new LayerState(n, generation);
                state.drawable = sd;
            }
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                if (recolorLayer(leaves.get(i), state, i, maps, night, generation)) {
                    changed = true;
                }
            }
            v.setTag(tagId, state.isCleared() ? null : state);
            if (changed) v.invalidate();
            return changed;
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return false;
    }

    /**
     * One slot per layer or leaf: keys holds the resource id (0 for none), values the color last
     * written, generations when it was written, and originalColors the source array of a
     * multi-color gradient. drawable identifies which drawable these slots describe.
     */
    private static final class LayerState {
        final int[] keys;
        final int[] values;
        final int[][] originalColors;
        final int[] generations;
        Drawable drawable;

        LayerState(int n, int generation) {
            keys = new int[n];
            values = new int[n];
            originalColors = new int[n][];
            generations = new int[n];
            for (int i = 0; i < n; i++) {
                generations[i] = generation;
            }
        }

        boolean isCleared() {
            // True only when no slot holds a key or a saved gradient array, meaning every leaf is
            // back at its built-in values.
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != 0 || originalColors[i] != null) return false;
            }
            return true;
        }
    }

    /**
     * Null when the tag is missing or of another type; skin_tag_drawable can hold either a
     * ColorTag or a LayerState, and this check tells them apart.
     */
    private static ColorTag getColorTag(View v, int tag) {
        try {
            Object tagValue = v.getTag(tag);
            return tagValue instanceof ColorTag ? (ColorTag) tagValue : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    private static FontTag getFontTag(View v) {
        try {
            Object tag = v.getTag(R.id.skin_tag_font);
            return tag instanceof FontTag ? (FontTag) tag : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    private static LineTag getLineTag(View v) {
        try {
            Object tag = v.getTag(R.id.skin_tag_line);
            return tag instanceof LineTag ? (LineTag) tag : null;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Record of one value this class wrote: key is the resource id, value the color written (for
     * stateful text, the original default color), textSize the written pixel size for size tags,
     * and colors the original array for gradients.
     */
    private static final class ColorTag {
        final int key;
        final int value;
        final float textSize;
        final int generation;
        final int[] colors;

        ColorTag(int key, int value, float textSize, int generation) {
            this(key, value, textSize, generation, null);
        }

        ColorTag(int key, int value, float textSize, int generation, int[] colors) {
            this.key = key;
            this.value = value;
            this.textSize = textSize;
            this.generation = generation;
            this.colors = colors;
        }
    }

    /**
     * The first three fields are the view's own spacing before any change, used for restoring;
     * lineHeight and effectiveLetterSpacing are the spec values last applied, NaN when unset, used
     * to detect a pass with nothing new.
     */
    private static final class LineTag {
        final float lineSpacingExtra;
        final float lineSpacingMultiplier;
        final float letterSpacing;
        final float lineHeight;
        final float effectiveLetterSpacing;
        final int generation;

        LineTag(float lineSpacingExtra, float lineSpacingMultiplier, float letterSpacing,
                float lineHeight, float effectiveLetterSpacing, int generation) {
            this.lineSpacingExtra = lineSpacingExtra;
            this.lineSpacingMultiplier = lineSpacingMultiplier;
            this.letterSpacing = letterSpacing;
            this.lineHeight = lineHeight;
            this.effectiveLetterSpacing = effectiveLetterSpacing;
            this.generation = generation;
        }

        /**
         * Snapshot of the view's current spacing, taken on the first change so it can be restored
         * later.
         */
        LineTag(TextView tv, int generation) {
            this(tv.getLineSpacingExtra(), tv.getLineSpacingMultiplier(),
                    tv.getLetterSpacing(), Float.NaN, Float.NaN, generation);
        }
    }

    /**
     * Keeps the typeface the view had before any override, plus the font and weight names applied,
     * so a later pass can restore the original or skip an unchanged one.
     */
    private static final class FontTag {
        final Typeface typeface;
        final String fontName;
        final String weightName;
        final int generation;

        FontTag(Typeface typeface, String fontName, String weightName, int generation) {
            this.typeface = typeface;
            this.fontName = fontName;
            this.weightName = weightName;
            this.generation = generation;
        }
    }

    /**
     * Built-in values read from the base Resources, each keyed by resource id: page background
     * colors, text colors, typography sizes in pixels, and all theme colors.
     */
    private static final class ThemeMaps {
        final Map<Integer, Integer> backgroundColors;
        final Map<Integer, Integer> textColors;
        final Map<Integer, Integer> sizes;
        final Map<Integer, Integer> colors;

        ThemeMaps(Map<Integer, Integer> backgroundColors, Map<Integer, Integer> textColors,
                  Map<Integer, Integer> sizes, Map<Integer, Integer> colors) {
            this.backgroundColors = backgroundColors;
            this.textColors = textColors;
            this.sizes = sizes;
            this.colors = colors;
        }
    }

    /**
     * Records the generation just applied on the root's watch state; isWatchStale compares against
     * it, so a generation bump makes the next applyTheme run even with no theme data, letting old
     * overrides be reverted.
     */
    private static void setWatchGeneration(View v, int generation) {
        try {
            Object watch = v.getTag(R.id.skin_tag_watch);
            if (watch instanceof WatchState) {
                ((WatchState) watch).generation = generation;
            }
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
    }

    /**
     * Re-applies to the last watched root and requests a layout so size and spacing changes are
     * measured again; does nothing when no root is watched or it has been collected.
     */
    public static void refreshWatchedView() {
        View v = watchedView == null ? null : watchedView.get();
        if (v == null) return;
        try {
            applyTheme(v);
            v.requestLayout();
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
    }

    /**
     * Moves the entry recorded in the tag to the front of a copy so it is tried first; with no
     * tag, or a key no longer in the map, the map's own entry set is returned.
     */
    private static Iterable<Map.Entry<Integer, Integer>> entriesPreferringTag(Map<Integer, Integer> targets, ColorTag tag) {
        if (tag == null || !targets.containsKey(tag.key)) return targets.entrySet();
        List<Map.Entry<Integer, Integer>> out = new ArrayList<>(targets.entrySet());
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).getKey() == tag.key) {
                if (i != 0) Collections.swap(out, 0, i);
                break;
            }
        }
        return out;
    }

    /**
     * A plain color background is matched against the page background map with its own skin_tag_bg
     * record; any other background drawable goes through recolorDrawable and the full theme color
     * map. Example: a page color P with built-in white and an override dark gray gets dark gray
     * and a tag (P, dark gray); next pass the color no longer equals white, but the tag key still
     * selects P with dark gray as baseline.
     */
    private static boolean recolorBackground(View v, ThemeMaps maps, boolean night, int generation) {
        Drawable bg = v.getBackground();
        if (bg == null) return false;
        if (!(bg instanceof ColorDrawable)) return recolorDrawable(v, bg, maps, night, generation);
        int current = ((ColorDrawable) bg).getColor();
        ColorTag tag = getColorTag(v, R.id.skin_tag_bg);
        for (Map.Entry<Integer, Integer> e : entriesPreferringTag(maps.backgroundColors, tag)) {
            if (!matchesTag(tag, e.getKey(), current, e.getValue())) continue;
            Integer own = ThemeColors.resolveColor(e.getKey(), night);
            Integer baseline = tag != null && tag.key == e.getKey() ? tag.value : null;
            int baselineGeneration = tag != null && tag.key == e.getKey() ? tag.generation : 0;
            Integer target = ThemeTokens.resolveIntOverride(
                    current, e.getValue(), own, baseline, baselineGeneration, generation);
            if (target != null) {
                v.setBackgroundColor(target);
                v.setTag(R.id.skin_tag_bg,
                        target.intValue() == e.getValue().intValue() && own == null
                                ? null
                                : new ColorTag(e.getKey(), target, 0f, generation));
                return true;
            }
        }
        return false;
    }

    /**
     * Stateful color lists go to recolorStatefulText. Unlike the other steps, this one writes a
     * tag whenever it changes the color, even when the result equals the built-in value.
     */
    private static boolean recolorTextColor(TextView tv, ThemeMaps maps, boolean night, int generation) {
        ColorStateList cs = tv.getTextColors();
        if (cs == null) return false;
        if (cs.isStateful()) return recolorStatefulText(tv, cs, maps, night, generation);
        int current = cs.getDefaultColor();
        ColorTag tag = getColorTag(tv, R.id.skin_tag_text);
        for (Map.Entry<Integer, Integer> e : entriesPreferringTag(maps.textColors, tag)) {
            if (!matchesTag(tag, e.getKey(), current, e.getValue())) continue;
            Integer own = ThemeColors.resolveColor(e.getKey(), night);
            Integer baseline = tag != null && tag.key == e.getKey() ? tag.value : null;
            int baselineGeneration = tag != null && tag.key == e.getKey() ? tag.generation : 0;
            Integer target = ThemeTokens.resolveIntOverride(
                    current, e.getValue(), own, baseline, baselineGeneration, generation);
            if (target != null) {
                tv.setTextColor(target);
                tv.setTag(R.id.skin_tag_text, new ColorTag(e.getKey(), target, 0f, generation));
                return true;
            }
        }
        return false;
    }

    /**
     * Reverse lookup in the text color map; returns 0 when the color is not the built-in value of
     * any text color.
     */
    private static int findColorKey(int color, ThemeMaps maps) {
        for (Map.Entry<Integer, Integer> e : maps.textColors.entrySet()) {
            if (e.getValue() == color) return e.getKey();
        }
        return 0;
    }

    /**
     * Handles only lists whose enabled interaction states all show the default and whose disabled
     * color differs, rebuilding them as a two-entry list: disabled, then everything else. The
     * first branch reverts: the record is from another generation, the default no longer equals
     * the recorded original, and that key has lost its override, so the original default comes
     * back next to the current disabled color.
     */
    private static boolean recolorStatefulText(TextView tv, ColorStateList cs, ThemeMaps maps, boolean night, int generation) {
        try {
            ColorTag tag = getColorTag(tv, R.id.skin_tag_text);
            int defaultColor = cs.getDefaultColor();
            int disabledColor = cs.getColorForState(disabledStateSet, defaultColor);
            if (tag != null && tag.generation != generation
                    && tag.key != 0 && defaultColor != tag.value && ThemeColors.resolveColor(tag.key, night) == null) {
                tv.setTextColor(new ColorStateList(
                        new int[][]{disabledStateSet, new int[0]},
                        new int[]{disabledColor, tag.value}));
                tv.setTag(R.id.skin_tag_text, null);
                return true;
            }
            // A list whose disabled color equals its default is left as it is.
            if (disabledColor == defaultColor) return false;
            for (int[] state : pressedStateSets) {
                if (cs.getColorForState(state, defaultColor) != defaultColor) return false;
            }
            // A default rewritten by an earlier pass matches no token, so the recorded original
            // is looked up instead.
            int baseDefault = tag != null && tag.key != 0 && findColorKey(defaultColor, maps) == 0
                    ? tag.value : defaultColor;
            int defaultKey = findColorKey(baseDefault, maps);
            int disabledKey = findColorKey(disabledColor, maps);
            // Neither the default nor the disabled color is a built-in text color, so there is
            // nothing to override.
            if (defaultKey == 0 && disabledKey == 0) return false;
            Integer defaultOwn = defaultKey != 0 ? ThemeColors.resolveColor(defaultKey, night) : null;
            Integer disabledOwn = disabledKey != 0 ? ThemeColors.resolveColor(disabledKey, night) : null;
            // A color with no override keeps its current value; when both stay the same nothing is
            // written.
            int defaultTarget = defaultOwn != null ? defaultOwn : defaultColor;
            int disabledTarget = disabledOwn != null ? disabledOwn : disabledColor;
            if (defaultTarget == defaultColor && disabledTarget == disabledColor) return false;
            tv.setTextColor(new ColorStateList(
                    new int[][]{disabledStateSet, new int[0]},
                    new int[]{disabledTarget, defaultTarget}));
            // The tag stores the original default rather than the target, which is what the revert
            // branch above restores; its key is the default's id, or the disabled color's id when
            // the default matched none.
            tv.setTag(R.id.skin_tag_text, new ColorTag(
                    defaultKey != 0 ? defaultKey : disabledKey, baseDefault, 0f, generation));
            return true;
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return false;
    }

    /**
     * Matches the current pixel size against each typography dimension, or follows the recorded
     * dimension. The override from resolveFontSize is converted through ThemeTokens.scaleBy with
     * the scaled density before resolveFloatOverride compares it, and the baseline is the pixel
     * size written last time, NaN when nothing was recorded.
     */
    private static boolean recolorTextSize(TextView tv, Resources res, ThemeMaps maps, int generation) {
        float textSize = tv.getTextSize();
        float scale = res.getDisplayMetrics().scaledDensity;
        ColorTag tag = getColorTag(tv, R.id.skin_tag_size);
        for (Map.Entry<Integer, Integer> e : entriesPreferringTag(maps.sizes, tag)) {
            if ((tag != null && tag.key == e.getKey())
                    || ThemeTokens.nearlyEqual(textSize, e.getValue())) {
                Float own = ThemeColors.resolveFontSize(e.getKey());
                Float scaledOwn = own == null ? null : ThemeTokens.scaleBy(own, scale);
                float baseline = tag != null && tag.key == e.getKey() ? tag.textSize : Float.NaN;
                int baselineGeneration = tag != null && tag.key == e.getKey() ? tag.generation : 0;
                Float target = ThemeTokens.resolveFloatOverride(
                        textSize, e.getValue(), scaledOwn, baseline, baselineGeneration, generation);
                if (target != null) {
                    // Set in pixels because the target is already scaled, so the size is not
                    // scaled a second time.
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
                    tv.setTag(R.id.skin_tag_size,
                            new ColorTag(e.getKey(), 0, target, generation));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fonts are looked up by role and weights by the role's weight class. When neither map has
     * anything, or neither names a value for this view's role, the typeface saved in FontTag is
     * restored and the tag dropped. A view with no role skips to that restore path.
     */
    private static boolean applyFont(TextView tv, Resources res, ThemeMaps maps, int generation) {
        Map<String, String> fonts = RuntimePackaging.fonts();
        Map<String, String> weights = RuntimePackaging.weights();
        FontTag current = getFontTag(tv);
        if (fonts.isEmpty() && weights.isEmpty()) {
            if (current == null) return false;
            tv.setTypeface(current.typeface);
            tv.setTag(R.id.skin_tag_font, null);
            return true;
        }
        String role = resolveFontName(tv, res, maps);
        String targetFont = role == null ? null : fonts.get(role);
        String weight = role == null ? null : weights.get(ThemeTokens.weightForRole(role));
        if (targetFont == null && weight == null) {
            if (current == null) return false;
            tv.setTypeface(current.typeface);
            tv.setTag(R.id.skin_tag_font, null);
            return true;
        }
        // Nothing to do when this generation already applied the same font and weight.
        if (current != null && current.generation == generation
                && equalsNullable(current.fontName, targetFont)
                && equalsNullable(current.weightName, weight)) {
            return false;
        }
        // Style and family are derived from the original typeface kept in the tag, not from the
        // override now showing, so repeated passes do not stack.
        Typeface base = current == null ? tv.getTypeface() : current.typeface;
        int style = base == null ? 0 : base.getStyle();
        // Only "bold" maps to a bold style; any other weight name gives normal.
        if (weight != null) {
            style = "bold".equals(weight) ? Typeface.BOLD : Typeface.NORMAL;
        }
        String family = targetFont;
        // With only a weight to change, the role's own family is recovered from the original
        // typeface when it matches one; otherwise the new style is applied to the original
        // typeface itself.
        if (family == null) {
            int idx = findFontIndex(res, base);
            if (idx >= 0) family = getFontName(res, idx);
        }
        Typeface created;
        try {
            created = family != null
                    ? Typeface.create(family, style)
                    : Typeface.create(base, style);
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
            return false;
        }
        // No change when creation fails or returns the typeface already shown.
        if (created == null || created == tv.getTypeface()) return false;
        tv.setTypeface(created);
        tv.setTag(R.id.skin_tag_font, new FontTag(base, targetFont, weight, generation));
        return true;
    }

    /**
     * The spec's line height acts as a multiple of the text size and becomes extra spacing at
     * multiplier 1: extra = max(0, (lineHeight − 1) × textSize); for example 1.5 at 40 px gives 20
     * px, and 0.9 gives 0. Letter spacing is set directly. When the spec gives neither value, the
     * spacing saved on the first change is restored.
     */
    private static boolean applyLineSpacing(TextView tv, Resources res, ThemeMaps maps, int generation) {
        LayoutSpec spec = LayoutStore.global();
        LineTag current = getLineTag(tv);
        float lineHeight = Float.NaN;
        float letterSpacing = Float.NaN;
        if (spec != null && spec.hasLineMetrics()) {
            String role = resolveFontName(tv, res, maps);
            lineHeight = role != null ? spec.effectiveLineHeight(role) : Float.NaN;
            letterSpacing = spec.effectiveLetterSpacing();
        }
        if (Float.isNaN(lineHeight) && Float.isNaN(letterSpacing)) {
            if (current == null) return false;
            restoreLineSpacing(tv, current);
            return true;
        }
        if (current != null && current.generation == generation
                && current.lineHeight == lineHeight
                && current.effectiveLetterSpacing == letterSpacing) {
            return false;
        }
        // The pre-change spacing is captured only once, on the first change, and carried forward
        // in every later tag.
        LineTag base = current == null ? new LineTag(tv, generation) : current;
        if (!Float.isNaN(lineHeight)) {
            // Uses the current text size, which recolorTree has already updated in recolorTextSize
            // earlier in the same pass.
            float extra = Math.max(0f, (lineHeight - 1f) * tv.getTextSize());
            tv.setLineSpacing(extra, 1f);
        }
        if (!Float.isNaN(letterSpacing)) {
            tv.setLetterSpacing(letterSpacing);
        }
        tv.setTag(R.id.skin_tag_line, new LineTag(base.lineSpacingExtra,
                base.lineSpacingMultiplier, base.letterSpacing,
                lineHeight, letterSpacing, generation));
        return true;
    }

    private static void restoreLineSpacing(TextView tv, LineTag base) {
        // Puts back the spacing saved before the first change and drops the tag so the next change
        // snapshots afresh.
        tv.setLineSpacing(base.lineSpacingExtra, base.lineSpacingMultiplier);
        tv.setLetterSpacing(base.letterSpacing);
        tv.setTag(R.id.skin_tag_line, null);
    }

    // Replaces a span color only when every theme color sharing that value resolves to the same override.
    private static boolean recolorSpans(TextView tv, Resources res, boolean night, int generation) {
        try {
            CharSequence text = tv.getText();
            if (!(text instanceof Spanned)) return false;
            Spanned spanned = (Spanned) text;
            // Only text with at least one ForegroundColorSpan is considered.
            ForegroundColorSpan[] fgs = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
            if (fgs == null || fgs.length == 0) return false;
            // For each foreground span, every color id whose built-in value equals the span color
            // is checked; a single agreed override is applied, while conflicting overrides leave
            // the span unchanged.
            int[] pageIds = ThemeTokens.getAllColorIds();
            SpannableString sb = null;
            Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
            // Marks the spans rebuilt with a new color so the copy loop below does not add them
            // back.
            boolean[] replaced = new boolean[spans.length];
            for (int si = 0; si < spans.length; si++) {
                Object span = spans[si];
                int start = spanned.getSpanStart(span);
                int end = spanned.getSpanEnd(span);
                int flags = spanned.getSpanFlags(span);
                if (span instanceof ForegroundColorSpan) {
                    int current = ((ForegroundColorSpan) span).getForegroundColor();
                    Integer own = null;
                    boolean unsafe = false;
                    for (int id : pageIds) {
                        try {
                            if (res.getColor(id) != current) continue;
                        } catch (Throwable ex) {
                            continue;
                        }
                        Integer resolved = ThemeColors.resolveColor(id, night);
                        if (resolved == null) continue;
                        if (own == null) {
                            own = resolved;
                        } else if (own.intValue() != resolved.intValue()) {
                            unsafe = true;
                            break;
                        }
                    }
                    // Skipped when no id matched with an override, ids disagree, or the override
                    // is already the span's color.
                    if (own == null || unsafe || own == current) continue;
                    // The copy is made lazily on the first replacement; toString drops every span,
                    // so all spans not replaced are added back below.
                    if (sb == null) sb = new SpannableString(text.toString());
                    sb.setSpan(new ForegroundColorSpan(own), start, end, flags);
                    replaced[si] = true;
                }
            }
            if (sb == null) return false;
            // Spans that were not replaced are copied over with their original ranges and flags.
            for (int si = 0; si < spans.length; si++) {
                Object span = spans[si];
                if (replaced[si]) continue;
                sb.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span),
                        spanned.getSpanFlags(span));
            }
            tv.setText(sb);
            return true;
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Only a state-list button drawable is recolored, and its per-leaf record goes under
     * skin_tag_button, apart from the background's.
     */
    private static boolean recolorButtonDrawable(View v, ThemeMaps maps, boolean night, int generation) {
        try {
            Drawable d = ((CompoundButton) v).getButtonDrawable();
            if (!(d instanceof StateListDrawable)) return false;
            return recolorStateList(v, (StateListDrawable) d, maps, night, generation,
                    R.id.skin_tag_button);
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return false;
    }

    /**
     * Only a single-color, non-stateful compound drawable tint is handled, recorded under
     * skin_tag_tint_c.
     */
    private static boolean recolorCompoundTint(TextView tv, ThemeMaps maps, boolean night, int generation) {
        try {
            ColorStateList cs = tv.getCompoundDrawableTintList();
            if (cs == null || cs.isStateful()) return false;
            return recolorTintTag(tv, R.id.skin_tag_tint_c, cs.getDefaultColor(), maps, night, generation,
                    new ColorSetter() {
                        @Override
                        public void set(int target) {
                            tv.setCompoundDrawableTintList(ColorStateList.valueOf(target));
                        }
                    });
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Only a single-color, non-stateful background tint is handled, recorded under skin_tag_tint.
     */
    private static boolean recolorBackgroundTint(View v, ThemeMaps maps, boolean night, int generation) {
        try {
            ColorStateList cs = v.getBackgroundTintList();
            if (cs == null || cs.isStateful()) return false;
            return recolorTintTag(v, R.id.skin_tag_tint, cs.getDefaultColor(), maps, night, generation,
                    new ColorSetter() {
                        @Override
                        public void set(int target) {
                            v.setBackgroundTintList(ColorStateList.valueOf(target));
                        }
                    });
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * With no indeterminate tint list, the theme's accent color stands in as the current color, so
     * a bar drawn in the accent can still match a theme color; an unresolved accent (0) skips the
     * step. A stateful tint list is left alone.
     */
    private static boolean recolorIndeterminateTint(View v, ThemeMaps maps, boolean night, int generation) {
        try {
            if (!(v instanceof ProgressBar)) return false;
            final ProgressBar bar = (ProgressBar) v;
            ColorStateList cs = bar.getIndeterminateTintList();
            int current;
            if (cs == null) {
                current = resolveAccentColor(bar);
                if (current == 0) return false;
            } else {
                if (cs.isStateful()) return false;
                current = cs.getDefaultColor();
            }
            boolean matched = recolorTintTag(bar, R.id.skin_tag_indet_tint, current, maps, night, generation,
                    new ColorSetter() {
                        @Override
                        public void set(int target) {
                            bar.setIndeterminateTintList(ColorStateList.valueOf(target));
                        }
                    });
            // Logs only when the accent fallback found no theme color match, giving the bar id,
            // accent and drawable type.
            if (!matched && cs == null) {
                Log.i("yhzj", "indetTint 未匹配 id=" + bar.getId()
                        + " accent=" + String.format("%08X", current)
                        + " drawable=" + (bar.getIndeterminateDrawable() == null
                        ? "null" : bar.getIndeterminateDrawable().getClass().getSimpleName()));
            }
            return matched;
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Only a single-color, non-stateful progress tint is handled, recorded under
     * skin_tag_progress_tint.
     */
    private static boolean recolorProgressTint(View v, ThemeMaps maps, boolean night, int generation) {
        try {
            if (!(v instanceof ProgressBar)) return false;
            final ProgressBar bar = (ProgressBar) v;
            ColorStateList cs = bar.getProgressTintList();
            if (cs == null || cs.isStateful()) return false;
            return recolorTintTag(bar, R.id.skin_tag_progress_tint, cs.getDefaultColor(), maps, night, generation,
                    new ColorSetter() {
                        @Override
                        public void set(int target) {
                            bar.setProgressTintList(ColorStateList.valueOf(target));
                        }
                    });
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Resolves colorAccent through the view's theme and reads the color from the base Resources,
     * following at most eight levels: when the resolved resource cannot be read as a color, its id
     * is resolved again as the next attribute. Returns 0 when unresolved, which callers treat as
     * no color.
     */
    private static int resolveAccentColor(View v) {
        try {
            Resources.Theme theme = v.getContext().getTheme();
            Resources base = unwrapResources(v.getContext().getResources());
            TypedValue tv = new TypedValue();
            int attr = android.R.attr.colorAccent;
            for (int depth = 0; depth < 8; depth++) {
                if (!theme.resolveAttribute(attr, tv, true)) return 0;
                boolean isColor = tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                        && tv.type <= TypedValue.TYPE_LAST_COLOR_INT;
                if (isColor && tv.resourceId == 0) return tv.data;
                // Reached only when there is no resource id and the value is not an inline color,
                // so no color is available.
                if (tv.resourceId == 0) return isColor ? tv.data : 0;
                try {
                    return base.getColor(tv.resourceId);
                } catch (Throwable ex) {
                    attr = tv.resourceId;
                }
            }
        } catch (Throwable ignore) { }
        return 0;
    }

    /**
     * Only a single-color, non-stateful image tint is handled, recorded under skin_tag_tint_img.
     */
    private static boolean recolorImageTint(View v, ThemeMaps maps, boolean night, int generation) {
        try {
            if (!(v instanceof ImageView)) return false;
            final ImageView iv = (ImageView) v;
            ColorStateList cs = iv.getImageTintList();
            if (cs == null || cs.isStateful()) return false;
            return recolorTintTag(iv, R.id.skin_tag_tint_img, cs.getDefaultColor(), maps, night, generation,
                    new ColorSetter() {
                        @Override
                        public void set(int target) {
                            iv.setImageTintList(ColorStateList.valueOf(target));
                        }
                    });
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Lets recolorTintTag write its result through whichever tint setter the caller supplies.
     */
    private interface ColorSetter {
        void set(int color);
    }

    /**
     * Shared matching loop for tints, with the same tag rule as the other int colors: the tag is
     * dropped when the written color equals the built-in value and no override exists. The
     * caller's setter runs only when an entry yields a target.
     */
    private static boolean recolorTintTag(View v, int tagKey, int current, ThemeMaps maps, boolean night, int generation, ColorSetter setter) {
        ColorTag tag = getColorTag(v, tagKey);
        for (Map.Entry<Integer, Integer> e : entriesPreferringTag(maps.colors, tag)) {
            if (!matchesTag(tag, e.getKey(), current, e.getValue())) continue;
            Integer own = ThemeColors.resolveColor(e.getKey(), night);
            Integer baseline = tag != null && tag.key == e.getKey() ? tag.value : null;
            int baselineGeneration = tag != null && tag.key == e.getKey() ? tag.generation : 0;
            Integer target = ThemeTokens.resolveIntOverride(
                    current, e.getValue(), own, baseline, baselineGeneration, generation);
            if (target == null) continue;
            setter.set(target);
            v.setTag(tagKey, target.intValue() == e.getValue().intValue() && own == null
                    ? null : new ColorTag(e.getKey(), target, 0f, generation));
            return true;
        }
        return false;
    }

    /**
     * Per-root watch record under skin_tag_watch. attached blocks a second attach and stops queued
     * runs after detach; pending allows one queued trailing run; lastApplied is the uptime of the
     * last debounced pass; generation is the generation last applied; seenGeneration limits the
     * trailing-run log message to once per generation.
     */
    private static final class WatchState {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener;
        View.OnAttachStateChangeListener attachListener;
        boolean attached;
        boolean pending;
        long lastApplied;
        int generation;
        int seenGeneration = -1;
    }

    /**
     * Records in advance that a view's background color came from a named token, so a later pass
     * finds it through the tag even though the color is not the built-in value. Unknown names (key
     * 0) and null input are ignored.
     */
    public static void setBackgroundSkinTag(View v, String name, int color) {
        if (v == null || name == null) return;
        try {
            int key = ThemeTokens.tokenNameToColor(name);
            if (key == 0) return;
            v.setTag(R.id.skin_tag_bg, new ColorTag(key, color, 0f,
                    RuntimePackaging.generation()));
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
    }

    /**
     * Applies the theme to the decor view at once, then watches it so later layouts are themed
     * too.
     */
    public static void applyToWindow(Window window) {
        if (window == null) return;
        try {
            View decor = window.getDecorView();
            if (decor == null) return;
            applyTheme(decor);
            attachWatch(decor);
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
    }

    /**
     * Removes both listeners, marks the state detached so a queued trailing run exits, and clears
     * the tag so attachWatch can start fresh.
     */
    public static void detachWatch(View root) {
        if (root == null) return;
        try {
            Object tag = root.getTag(R.id.skin_tag_watch);
            if (!(tag instanceof WatchState)) return;
            WatchState watch = (WatchState) tag;
            ViewTreeObserver vto = root.getViewTreeObserver();
            // Removing a listener from an observer that is no longer alive would throw, so that
            // case is skipped.
            if (watch.layoutListener != null && vto != null && vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(watch.layoutListener);
            }
            if (watch.attachListener != null) {
                root.removeOnAttachStateChangeListener(watch.attachListener);
            }
            watch.layoutListener = null;
            watch.attachListener = null;
            watch.attached = false;
            root.setTag(R.id.skin_tag_watch, null);
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
    }

    /**
     * Returns the ThemedResources wrapper only while skinning is enabled, otherwise the base
     * unchanged.
     */
    public static Resources wrapResources(Resources base) {
        return ThemedResources.isSkinEnabled() ? ThemedResources.wrap(base) : base;
    }

    /**
     * Every lookup in this class goes through this, so maps are built from, and cached against,
     * the base Resources rather than the wrapper.
     */
    public static Resources unwrapResources(Resources resources) {
        return resources instanceof ThemedResources
                ? ((ThemedResources) resources).getBase()
                : resources;
    }

    /**
     * Installs a new watch state on a root that is not already attached, and only while its
     * ViewTreeObserver is alive. The tag is set before the listeners so a re-entrant call sees the
     * root as attached; detaching from the window removes the watch again.
     */
    public static void attachWatch(View root) {
        if (root == null) return;
        try {
            Object old = root.getTag(R.id.skin_tag_watch);
            if (old instanceof WatchState && ((WatchState) old).attached) return;
            ViewTreeObserver vto = root.getViewTreeObserver();
            if (vto == null || !vto.isAlive()) return;
            final WatchState watch = new WatchState();
            watch.attached = true;
            watch.generation = RuntimePackaging.generation();
            root.setTag(R.id.skin_tag_watch, watch);
            watchedView = new WeakReference<>(root);
            registerConfigListener();
            watch.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // With no theme data and an unchanged generation there is nothing to apply or
                    // revert, so the layout is ignored.
                    if (!ThemeColors.hasThemeData()
                            && watch.generation == RuntimePackaging.generation()) return;
                    long now = SystemClock.uptimeMillis();
                    // Example: a pass runs at 0 ms; a layout at 150 ms queues one trailing run at
                    // 550 ms; a layout at 300 ms adds nothing because a run is already pending.
                    if (now - watch.lastApplied < 400) {
                        scheduleRecheck(root, watch);
                        return;
                    }
                    watch.lastApplied = now;
                    applyTheme(root);
                }
            };
            vto.addOnGlobalLayoutListener(watch.layoutListener);
            watch.attachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    detachWatch(v);
                }
            };
            root.addOnAttachStateChangeListener(watch.attachListener);
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
    }

    /**
     * True only when the view carries a watch state from another generation; views without a watch
     * are never stale.
     */
    private static boolean isWatchStale(View v, int gen) {
        try {
            Object tag = v.getTag(R.id.skin_tag_watch);
            return tag instanceof WatchState && ((WatchState) tag).generation != gen;
        } catch (Throwable ex) {
            return false;
        }
    }

    // Layouts arriving inside the debounce window get one trailing pass 400 ms later.
    private static void scheduleRecheck(final View root, final WatchState watch) {
        // The pending flag keeps at most one queued run per watch.
        if (root == null || watch == null || watch.pending) return;
        watch.pending = true;
        if (watch.seenGeneration != RuntimePackaging.generation()) {
            watch.seenGeneration = RuntimePackaging.generation();
            Log.i(TAG, "回填窗口内又来了布局 → 尾随补跑一次（防新片段停在默认值）");
        }
        try {
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so layouts after this run can queue again; the run exits if
                    // the watch was detached meanwhile.
                    watch.pending = false;
                    if (!watch.attached) return;
                    try {
                        watch.lastApplied = SystemClock.uptimeMillis();
                        applyTheme(root);
                    } catch (Throwable ex) {
                        LogUtils.logIgnored(ex);
                    }
                }
            }, 400L);
        } catch (Throwable ex) {
            // When posting fails, pending is reset so a later layout can try again.
            watch.pending = false;
            LogUtils.logIgnored(ex);
        }
    }

    /**
     * For a registered view class, each listed field holding a Paint or an Integer is treated as a
     * color with its own tag slot. The entry loop does not stop at the first write, so every entry
     * that applies is tried in turn, and the last one written decides the field and its tag.
     */
    private static boolean recolorAttrFields(View v, ThemeMaps maps, boolean night, int generation) {
        try {
            String[] fields = findAttrNames(v);
            if (fields == null) return false;
            boolean changed = false;
            for (int i = 0; i < fields.length && i < tagIds.length; i++) {
                Object target = readColorField(v, fields[i]);
                if (target == null) continue;
                // Paint fields are read through their color; Integer fields are unboxed.
                int current = target instanceof Paint
                        ? ((Paint) target).getColor()
                        : ((Integer) target);
                int tag = tagIds[i];
                ColorTag prev = getColorTag(v, tag);
                for (Map.Entry<Integer, Integer> e : entriesPreferringTag(maps.colors, prev)) {
                    if (!matchesTag(prev, e.getKey(), current, e.getValue())) continue;
                    Integer own = ThemeColors.resolveColor(e.getKey(), night);
                    Integer baseline = prev != null && prev.key == e.getKey() ? prev.value : null;
                    int baselineGeneration = prev != null && prev.key == e.getKey() ? prev.generation : 0;
                    Integer next = ThemeTokens.resolveIntOverride(
                            current, e.getValue(), own, baseline, baselineGeneration, generation);
                    if (next == null) continue;
                    if (writeColorField(v, fields[i], target, next)) {
                        v.setTag(tag, next.intValue() == e.getValue().intValue() && own == null
                                ? null
                                : new ColorTag(e.getKey(), next, 0f, generation));
                        changed = true;
                    }
                }
            }
            if (changed) v.invalidate();
            return changed;
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return false;
    }

    /**
     * Walks the view's classes up to View and returns the first registered name list, or null when
     * none is registered.
     */
    private static String[] findAttrNames(View v) {
        for (Class<?> c = v.getClass(); c != null && View.class.isAssignableFrom(c); c = c.getSuperclass()) {
            String[] names = classAttrNames.get(c.getName());
            if (names != null) return names;
        }
        return null;
    }

    /**
     * Null when the field is missing, holds some other type, or cannot be read.
     */
    private static Object readColorField(View v, String name) {
        try {
            Field f = findField(v.getClass(), name);
            if (f == null) return null;
            Object value = f.get(v);
            return value instanceof Paint || value instanceof Integer ? value : null;
        } catch (Throwable ex) {
        }
        return null;
    }

    /**
     * A Paint is updated in place on the object the view already draws with; an int field is set
     * through reflection. Returns false on any failure, and then no tag is written.
     */
    private static boolean writeColorField(View v, String name, Object current, int color) {
        try {
            if (current instanceof Paint) {
                ((Paint) current).setColor(color);
                return true;
            }
            Field f = findField(v.getClass(), name);
            if (f == null) return false;
            f.setInt(v, color);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Runs each step on a view that is not kept, then recurses into its children, at most 64
     * levels deep, with video players and their subtrees skipped. changed is a one-element array
     * so every level adds to the same count. A throw inside a view's own steps also skips its
     * children, since one try covers both.
     */
    private static void recolorTree(View v, Resources res, ThemeMaps maps, boolean night, int generation, int[] changed, int depth) {
        if (v == null || depth > 64) return;
        if (isVideoPlayer(v)) return;
        try {
            if (!isSkinKept(v)) {
                if (recolorBackground(v, maps, night, generation)) changed[0]++;
                if (v instanceof CompoundButton && recolorButtonDrawable(v, maps, night, generation)) {
                    changed[0]++;
                }
                if (recolorBackgroundTint(v, maps, night, generation)) changed[0]++;
                if (recolorImageTint(v, maps, night, generation)) changed[0]++;
                if (recolorProgressTint(v, maps, night, generation)) changed[0]++;
                if (recolorAttrFields(v, maps, night, generation)) changed[0]++;
                if (recolorIndeterminateTint(v, maps, night, generation)) changed[0]++;
                LayoutSpec spec = LayoutStore.global();
                if (PressFeedback.applyPressFeedback(v, spec)) changed[0]++;
                if (PressFeedback.applyRippleFeedback(v, spec)) changed[0]++;
                if (SkinForms.apply(v, spec)) changed[0]++;
                if (v instanceof TextView) {
                    // Text steps run in this order for a reason: the size changes before the font
                    // and spacing steps, because resolveFontName reads the size tag and
                    // applyLineSpacing uses the new size.
                    if (recolorTextColor((TextView) v, maps, night, generation)) changed[0]++;
                    if (recolorSpans((TextView) v, res, night, generation)) changed[0]++;
                    if (recolorTextSize((TextView) v, res, maps, generation)) changed[0]++;
                    if (applyFont((TextView) v, res, maps, generation)) changed[0]++;
                    if (applyLineSpacing((TextView) v, res, maps, generation)) changed[0]++;
                    if (recolorCompoundTint((TextView) v, maps, night, generation)) changed[0]++;
                }
                if (ThemeTint.applyToView(v, night, generation)) changed[0]++;
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    recolorTree(vg.getChildAt(i), res, maps, night, generation, changed, depth + 1);
                }
            }
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
    }

    /**
     * Reflected stroke fields resolved once by resolveStrokeFields and shared by every
     * GradientDrawable.
     */
    private static Field strokePaintField;
    private static Field strokeWidthField;
    private static Field strokeColorsField;
    private static Field gradientStateField;
    private static boolean strokeResolved;
    private static boolean strokeDirect;

    /**
     * Runs when theme data exists, a revert is pending, or the view's watch holds an older
     * generation; otherwise it records zero and returns. A full pass resolves maps from the base
     * Resources, recolors the tree, applies window transitions and the launcher icon, tints the
     * root when v is a subtree, and syncs the status bar. Returns the number of changes.
     */
    public static int applyTheme(View v) {
        boolean skin = ThemeColors.hasThemeData();
        int gen = RuntimePackaging.generation();
        if (v == null
                || !(skin || RuntimePackaging.isRevertPending()
                || isWatchStale(v, gen))) {
            lastAppliedCount = 0;
            return 0;
        }
        try {
            Resources res = unwrapResources(v.getContext().getResources());
            if (res == null) return 0;
            boolean night = isNightMode(res);
            ThemeMaps maps = resolveThemeMaps(res, night);
            if (maps == null) return 0;
            int[] changed = new int[]{0};
            recolorTree(v, res, maps, night, gen, changed, 0);
            WindowTransitions.applyTransition(v);
            LauncherIconSwitcher.apply(v.getContext());
            View root = v.getRootView();
            // When v is not itself the root, the root's own tint is handled here, since
            // recolorTree only visits v and its children.
            if (root != null && root != v && ThemeTint.applyToView(root, night, gen)) {
                changed[0]++;
            }
            try {
                final Window w = findWindow(v.getContext());
                if (w != null) {
                    // The override is written only while the bar shows the built-in color or this
                    // class's own earlier write; once the override is gone, the built-in color
                    // comes back only if the bar still shows that write. Example: with built-in B
                    // and override O, a bar at B becomes O; after O is withdrawn it returns to B,
                    // and a color the app set itself stays untouched.
                    int builtIn = res.getColor(R.color.colorPrimaryDark);
                    int statusBarColor = w.getStatusBarColor();
                    Integer own = ThemeColors.resolveColor(R.color.colorPrimaryDark, night);
                    if (own != null && (statusBarColor == builtIn
                            || (savedStatusBarColor != 0 && statusBarColor == savedStatusBarColor))) {
                        w.setStatusBarColor(own);
                        savedStatusBarColor = own;
                    } else if (own == null && savedStatusBarColor != 0
                            && statusBarColor == savedStatusBarColor) {
                        w.setStatusBarColor(builtIn);
                        savedStatusBarColor = 0;
                    }
                }
            } catch (Throwable ex) {
                LogUtils.logIgnored(ex);
            }
            lastAppliedCount = changed[0];
            if (changed[0] > 0) {
                Log.i(TAG, "运行时外观回填 " + changed[0] + " 个视图（" + ThemeColors.describe() + "）");
            }
            // The generation is recorded only after a full pass, so a failed pass leaves the watch
            // stale and the next call retries.
            setWatchGeneration(v, gen);
            // A pass without skin data has just reverted every override, so the pending revert is
            // cleared.
            if (!skin) RuntimePackaging.clearRevertPending();
            return changed[0];
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
        return 0;
    }

    /**
     * Unwraps the ContextWrapper chain, at most 16 levels, until an Activity is found; returns
     * null for any other context or a deeper chain.
     */
    private static Window findWindow(Context ctx) {
        Context c = ctx;
        for (int i = 0; c != null && i < 16; i++) {
            if (c instanceof Activity) return ((Activity) c).getWindow();
            if (!(c instanceof ContextWrapper)) return null;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
