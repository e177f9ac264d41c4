/*
 * Restyles an Android view tree to follow a layout spec that LayoutSpecParser builds from a JSON
 * wire object merged with LayoutStore.global(). apply and hostOf wrap a LinearLayout's children
 * into rounded, padded card frames; applyToActivity instead walks the activity's content view and
 * matches cards, buttons, tiles and shapes by their drawables and measured sizes, then unifies
 * corner radius, padding, gaps, elevation, minimum height and tile size. Weak per-view maps
 * remember the pixel value last written, so repeated scans skip views already at the target. After
 * one full pass, a global-layout listener and delayed posts re-run a subset of passes, throttled
 * to one every 400 ms. Each public entry point catches Throwable, logs it and reports FAILED or
 * returns quietly.
 */
package cn.pribetra.app.container.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pribetra.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class LayoutApplier {

    /**
     * Values of Result.status: NOT_CONFIGURED for null inputs or a spec without the needed
     * settings, APPLIED after a pass finishes, ALREADY when a marker shows the work is done, and
     * FAILED when a Throwable stops the pass.
     */
    public static final int NOT_CONFIGURED = 0;
    public static final int APPLIED = 1;
    public static final int ALREADY = 2;
    public static final int FAILED = 3;

    private static final String TAG = "LayoutApplier";

    /**
     * View tags are compared with String.equals against getTag(), so only a String tag matches.
     * TAG_APPLIED marks a packed container, TAG_ITEM each frame pack builds, TAG_HOST the host
     * from hostOf, TAG_CARD_SKIP a view that collectAll and every detector ignore, and TAG_CARD
     * and TAG_BUTTON the opt-in targets that tagged() finds.
     */
    public static final String TAG_APPLIED = "ops_layout_applied";
    public static final String TAG_ITEM = "ops_layout_item";
    public static final String TAG_HOST = "ops_layout_host";
    public static final String TAG_CARD_SKIP = "ops_card_skip";
    public static final String TAG_CARD = "ops_component_card";
    public static final String TAG_BUTTON = "ops_component_button";

    /**
     * Content height handed to spec.firstScreenItems, so Result can report how many packed items
     * fit on a first screen of this height.
     */
    public static final int REFERENCE_CONTENT_HEIGHT_DP = 640;

    private static final boolean CARD_UNIFY_ENABLED = true;
    /**
     * Detection limits. A view at most 50 dp tall that spans at least 90% of its parent's width
     * counts as a bar, not a card. Tag searches stop below depth 8 and full scans below depth 14,
     * counting the root as depth 0, so deeper views are never touched. A card must be at least 96
     * x 40 dp. Layout-driven rescans are at least 400 ms apart.
     */
    private static final int FULL_WIDTH_BAR_MAX_H_DP = 50;
    private static final int MAX_TAG_DEPTH = 8;
    private static final int MAX_TREE_DEPTH = 14;
    private static final int MIN_CARD_WIDTH_DP = 96;
    private static final int MIN_CARD_HEIGHT_DP = 40;
    private static final long RESCAN_MIN_INTERVAL_MS = 400L;
    /**
     * Tile rules: detected tiles span 30 to 56 dp; the target is 48 dp with 8 dp padding unless
     * the spec overrides them. The icon side is the tile minus both paddings, at least 12 dp, and
     * glyph text is 0.8 of that, so 48 and 8 give a 32 dp icon and 25.6 sp glyphs.
     */
    private static final int TILE_ICON_MIN_DP = 12;
    private static final float TILE_INK_RATIO = 0.80f;
    private static final int TILE_MAX_DP = 56;
    private static final int TILE_MIN_DP = 30;
    private static final int TILE_PADDING_DP = 8;
    private static final int TILE_TARGET_DP = 48;

    /** Page marker ids limiting card unification; empty means every page. */
    private static final int[] CARD_UNIFY_PAGE_MARKS = new int[0];

    /**
     * Each DONE map holds the pixel value last written to a view by one pass. A pass skips a view
     * whose entry equals its current target, so rescans change nothing twice, while a new spec
     * gives new pixel values and the view is handled again. Weak keys let detached views be
     * collected.
     */
    private static final WeakHashMap<View, Integer> PAD_DONE = new WeakHashMap<>();
    private static final WeakHashMap<View, Integer> GAP_DONE = new WeakHashMap<>();
    private static final WeakHashMap<View, Integer> TILE_DONE = new WeakHashMap<>();
    private static final WeakHashMap<View, Integer> MINH_DONE = new WeakHashMap<>();
    /**
     * APPLIED_ACT maps an activity to the identity hash of the spec last applied to it; lastAct is
     * the activity that onGlobalSpecChanged re-applies to.
     */
    private static final WeakHashMap<Activity, Integer> APPLIED_ACT = new WeakHashMap<>();
    private static WeakReference<Activity> lastAct = new WeakReference<>(null);
    private static final WeakHashMap<View, Integer> SHAPE_DONE = new WeakHashMap<>();
    private static final WeakHashMap<View, Integer> CLIP_DONE = new WeakHashMap<>();
    private static final WeakHashMap<View, Integer> BTN_DONE = new WeakHashMap<>();
    private static final WeakHashMap<View, Integer> ELEV_DONE = new WeakHashMap<>();
    /**
     * LISTENING keeps watchLayout to one listener per activity. sLastRescanAt is one timestamp
     * shared by every activity, so a rescan in one activity also throttles the others. TRAILING
     * marks activities with a trailing rescan already posted and is read and written only under
     * its own lock.
     */
    private static final WeakHashMap<Activity, Boolean> LISTENING = new WeakHashMap<>();
    private static volatile long sLastRescanAt = 0L;
    private static final WeakHashMap<Activity, Boolean> TRAILING = new WeakHashMap<>();
    /**
     * Filled by applyBlockSpec and keyed by the list or grid container. GRID_ITEM_SPEC holds {min
     * height, horizontal padding, vertical padding} in dp, with -1 for unset, for applyGridItemTo.
     * GRID_GAP_SPEC lists containers with an explicit gap, which fixGridSpacing then leaves alone.
     */
    private static final WeakHashMap<View, int[]> GRID_ITEM_SPEC = new WeakHashMap<>();
    private static final WeakHashMap<View, Integer> GRID_GAP_SPEC = new WeakHashMap<>();

    /**
     * Holds only static helpers and shared static state, so it is never instantiated.
     */
    private LayoutApplier() {
    }

    /**
     * Outcome of one apply call. Counts are set only by the passes a given entry point runs;
     * applyToActivity, for example, reports only cards and buttons.
     */
    public static final class Result {
        public final int status;
        public final LayoutSpec spec;
        public final int items;
        public final int cards;
        public final int buttons;

        Result(int status, LayoutSpec spec, int items, int cards, int buttons) {
            this.status = status;
            this.spec = spec;
            this.items = items;
            this.cards = cards;
            this.buttons = buttons;
        }

        public boolean applied() {
            return status == APPLIED;
        }

        /**
         * Builds one log line; the spec's own description is added in brackets only when a spec is
         * present.
         */
        public String describe() {
            return "status=" + status + " items=" + items + " cards=" + cards
                    + " buttons=" + buttons + " firstScreen=" + firstScreenItems()
                    + (spec == null ? "" : " [" + spec.describe() + "]");
        }

        /**
         * Delegates to the spec with the 640 dp reference height and gives 0 when there is no
         * spec.
         */
        public int firstScreenItems() {
            return spec == null ? 0 : spec.firstScreenItems(REFERENCE_CONTENT_HEIGHT_DP);
        }
    }

    /**
     * Packs a container once per container. The ALREADY check runs before parsing, so a tagged
     * container is never re-parsed. A spec with nothing set yields NOT_CONFIGURED; rejected values
     * are only logged. Packing runs only when a density is configured, while tagged cards and
     * buttons are styled on every call that gets this far.
     */
    public static Result apply(Context ctx, LinearLayout container, JSONObject wire) {
        if (ctx == null || container == null) return new Result(NOT_CONFIGURED, LayoutSpec.EMPTY, 0, 0, 0);
        if (TAG_APPLIED.equals(container.getTag())) return new Result(ALREADY, LayoutSpec.EMPTY, 0, 0, 0);
        LayoutSpec spec = LayoutSpecParser.of(wire, LayoutStore.global());
        if (spec.isEmpty()) return new Result(NOT_CONFIGURED, spec, 0, 0, 0);
        if (!spec.rejected.isEmpty()) {
            Log.i(TAG, "packaging values ignored: " + spec.rejected);
        }
        try {
            int items = spec.hasDensity() ? pack(ctx, container, spec) : 0;
            int cards = applyTaggedCards(ctx, container, spec);
            int buttons = applyTaggedButtons(ctx, container, spec);
            // Only a pack of at least one item marks the container, so a call that only styled
            // tagged views leaves it unmarked, and later calls style them again.
            if (items > 0) container.setTag(TAG_APPLIED);
            Result result = new Result(APPLIED, spec, items, cards, buttons);
            Log.i(TAG, "applied: " + result.describe());
            // Component settings exist but no view carries the card or button tag within reach, so
            // the spec had nothing to act on here.
            if (spec.hasComponent() && cards == 0 && buttons == 0) {
                Log.i(TAG, "component configured but no tagged target found (tag ops_component_card / ops_component_button)");
            }
            return result;
        } catch (Throwable t) {
            Log.w(TAG, "apply aborted, page kept as-is: " + t);
            return new Result(FAILED, spec, 0, 0, 0);
        }
    }

    /**
     * Styles only the views tagged as cards or buttons. It never packs, never checks or sets
     * TAG_APPLIED, and needs component settings in the spec; items is always 0.
     */
    public static Result applyComponentOnly(Context ctx, LinearLayout container, JSONObject wire) {
        if (ctx == null || container == null) return new Result(NOT_CONFIGURED, LayoutSpec.EMPTY, 0, 0, 0);
        LayoutSpec spec = LayoutSpecParser.of(wire, LayoutStore.global());
        if (!spec.hasComponent()) return new Result(NOT_CONFIGURED, spec, 0, 0, 0);
        try {
            int cards = applyTaggedCards(ctx, container, spec);
            int buttons = applyTaggedButtons(ctx, container, spec);
            return new Result(APPLIED, spec, 0, cards, buttons);
        } catch (Throwable t) {
            Log.w(TAG, "component-only apply aborted: " + t);
            return new Result(FAILED, spec, 0, 0, 0);
        }
    }

    /**
     * Sets per-block values straight from the raw spec fields, where -1 means unset. A padding
     * value sets left and right padding. A gap value sets list or grid spacing and is recorded.
     * Item settings are stored for applyGridItemTo. Every Throwable is swallowed without logging.
     */
    public static void applyBlockSpec(Context ctx, View container, JSONObject wire) {
        if (ctx == null || container == null) return;
        try {
            LayoutSpec spec = LayoutSpecParser.of(wire, LayoutStore.global());
            if (spec == null) return;
            if (spec.containerPaddingDp != -1) {
                int pad = dp(ctx, spec.containerPaddingDp);
                // Compares first so that only real changes are written and logged; top and bottom
                // padding are kept.
                if (container.getPaddingLeft() != pad || container.getPaddingRight() != pad) {
                    container.setPadding(pad, container.getPaddingTop(), pad, container.getPaddingBottom());
                    Log.i(TAG, "blockPad " + pad + "px <- " + idNameOf(ctx, container));
                }
            }
            // Example: itemGapDp 8 at density 2.0 gives 16 px, set as both spacings on a GridView
            // or as divider height on a ListView. Other AbsListView types get no spacing change
            // but are still recorded as having an explicit gap.
            if (spec.itemGapDp != -1 && container instanceof AbsListView) {
                int gap = dp(ctx, spec.itemGapDp);
                AbsListView abs = (AbsListView) container;
                if (abs instanceof GridView) {
                    GridView grid = (GridView) abs;
                    if (grid.getHorizontalSpacing() != gap) grid.setHorizontalSpacing(gap);
                    if (grid.getVerticalSpacing() != gap) grid.setVerticalSpacing(gap);
                } else if (abs instanceof ListView) {
                    ListView list = (ListView) abs;
                    if (list.getDividerHeight() != gap) list.setDividerHeight(gap);
                }
                GRID_GAP_SPEC.put(container, spec.itemGapDp);
                Log.i(TAG, "gridGap " + gap + "px <- " + idNameOf(ctx, container));
            } else if (container instanceof AbsListView) {
                GRID_GAP_SPEC.remove(container);
            }
            // Any set item value keeps the whole array with -1 in the unset slots; applyGridItemTo
            // treats each slot on its own.
            if (spec.itemMinHDp == -1 && spec.itemPadHDp == -1 && spec.itemPadVDp == -1) {
                GRID_ITEM_SPEC.remove(container);
            } else {
                GRID_ITEM_SPEC.put(container, new int[]{spec.itemMinHDp, spec.itemPadHDp, spec.itemPadVDp});
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Rounds views whose background is a BitmapDrawable by clipping them to a rounded outline at
     * the card radius. Detached views and groups with more than 8 children are skipped. The
     * outline reads the view's size each time it is asked, so it follows later resizes without
     * another pass.
     */
    private static int applyBitmapClip(Context ctx, ViewGroup root, LayoutSpec spec) {
        int r = spec.effectiveCardRadiusDp();
        if (r == -1) return 0;
        final int radiusPx = dp(ctx, r);
        int n = 0;
        List<View> all = new ArrayList<>();
        collectAll(root, 0, all);
        for (View v : all) {
            try {
                if (!(v.getBackground() instanceof BitmapDrawable) || v.getParent() == null) continue;
                if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 8) continue;
                Integer done = CLIP_DONE.get(v);
                if (done != null && done == radiusPx) continue;
                v.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
                    }
                });
                v.setClipToOutline(true);
                CLIP_DONE.put(v, radiusPx);
                n++;
            } catch (Throwable ignored) {
            }
        }
        return n;
    }

    /**
     * Raises the minimum height of button-like views to the spec's button height; the 56 dp
     * ceiling passed to looksLikeButton leaves taller clickable text views out.
     */
    private static int applyButtonHeights(Context ctx, ViewGroup root, LayoutSpec spec) {
        int h = spec.effectiveButtonHeightDp();
        if (h == -1) return 0;
        int heightPx = dp(ctx, h);
        int maxPx = dp(ctx, 56);
        int n = 0;
        List<View> all = new ArrayList<>();
        collectAll(root, 0, all);
        for (View v : all) {
            try {
                if (!looksLikeButton(ctx, v, maxPx)) continue;
                Integer done = BTN_DONE.get(v);
                if (done != null && done == heightPx) continue;
                v.setMinimumHeight(heightPx);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // Only a fixed height below the target is raised; MATCH_PARENT (-1) and
                // WRAP_CONTENT (-2) are not positive and stay. Example: 44 dp at density 3 is 132
                // px, so a 120 px height becomes 132.
                if (lp != null && lp.height > 0 && lp.height < heightPx) {
                    lp.height = heightPx;
                    v.setLayoutParams(lp);
                }
                BTN_DONE.put(v, heightPx);
                n++;
            } catch (Throwable ignored) {
            }
        }
        return n;
    }

    /**
     * Evens the spacing between cards. The target comes from the spec or from
     * R.dimen.gap_card_gap. Each GridView goes to fixGridSpacing. Any other group needs at least
     * two card-block children before each pair of consecutive gap blocks is fixed.
     */
    private static int applyCardGap(Context ctx, ViewGroup root, LayoutSpec spec) {
        if (!inUnifyScope(root)) return 0;
        int gapDp = spec == null ? -1 : spec.effectiveCardGapDp();
        int gapPx;
        if (gapDp == -1) {
            gapPx = ctx.getResources().getDimensionPixelSize(R.dimen.gap_card_gap);
        } else {
            gapPx = dp(ctx, gapDp);
        }
        int n = 0;
        List<View> all = new ArrayList<>();
        collectAll(root, 0, all);
        for (View v : all) {
            if (!(v instanceof ViewGroup)) continue;
            ViewGroup p = (ViewGroup) v;
            if (p instanceof GridView) {
                try {
                    n += fixGridSpacing(ctx, (GridView) p, gapPx);
                } catch (Throwable ignored) {
                }
                continue;
            }
            int cc = p.getChildCount();
            if (cc < 2) continue;
            int cards = 0;
            for (int i = 0; i < cc; i++) if (isCardBlock(ctx, p.getChildAt(i))) cards++;
            if (cards < 2) continue;
            int lastBlock = -1;
            for (int i = 0; i < cc; i++) {
                // Gap blocks include any laid-out group 40 dp or taller, so plain content groups
                // sitting between cards also serve as anchors. lastBlock moves on even when the
                // fix for the previous pair failed or did nothing.
                if (isGapBlock(ctx, p.getChildAt(i))) {
                    if (lastBlock >= 0) {
                        try {
                            n += fixGapBetween(ctx, p, lastBlock, i, gapPx);
                        } catch (Throwable ignored) {
                        }
                    }
                    lastBlock = i;
                }
            }
        }
        return n;
    }

    /**
     * Sets the spec's card item height as the minimum height of every detected card. This replaces
     * the earlier minimum whether larger or smaller. Views already at the value are recorded but
     * not counted.
     */
    private static int applyCardMinHeight(Context ctx, ViewGroup root, LayoutSpec spec) {
        if (!inUnifyScope(root)) return 0;
        int minH = spec == null ? -1 : spec.effectiveCardItemHDp();
        if (minH == -1) return 0;
        int minHPx = dp(ctx, minH);
        int n = 0;
        List<View> all = new ArrayList<>();
        collectAll(root, 0, all);
        for (View v : all) {
            try {
                if (!isCardView(ctx, v)) continue;
                Integer done = MINH_DONE.get(v);
                if (done != null && done == minHPx) continue;
                if (v.getMinimumHeight() == minHPx) {
                    MINH_DONE.put(v, minHPx);
                    continue;
                }
                v.setMinimumHeight(minHPx);
                MINH_DONE.put(v, minHPx);
                n++;
                Log.i(TAG, "cardMinH " + minHPx + "px <- " + idNameOf(ctx, v));
            } catch (Throwable ignored) {
            }
        }
        return n;
    }

    /**
     * Gives detected cards the same padding on all four sides, from the spec or
     * R.dimen.gap_card_in.
     */
    private static int applyCardPadding(Context ctx, ViewGroup root, LayoutSpec spec) {
        if (!inUnifyScope(root)) return 0;
        int padPx;
        int cpad = spec == null ? -1 : spec.effectiveCardPaddingDp();
        if (cpad == -1) {
            padPx = ctx.getResources().getDimensionPixelSize(R.dimen.gap_card_in);
        } else {
            padPx = dp(ctx, cpad);
        }
        int n = 0;
        List<View> all = new ArrayList<>();
        collectAll(root, 0, all);
        for (View v : all) {
            try {
                if (!isCardView(ctx, v)) continue;
                int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
                // Cards with no padding at all are left untouched; only cards that already have
                // some padding are normalised.
                if (l == 0 && t == 0 && r == 0 && b == 0) continue;
                Integer done = PAD_DONE.get(v);
                if (done != null && done == padPx) continue;
                if (l == padPx && t == padPx && r == padPx && b == padPx) {
                    PAD_DONE.put(v, padPx);
                    continue;
                }
                v.setPadding(padPx, padPx, padPx, padPx);
                PAD_DONE.put(v, padPx);
                n++;
                Log.i(TAG, "cardPad " + padPx + "px <- " + idNameOf(ctx, v));
            } catch (Throwable ignored) {
            }
        }
        return n;
    }

    /**
     * Selects views by their current elevation, rounded to whole dp, as tested by
     * CardShadow.isCardTier, and sets them to the spec's elevation. Example: 5.5 px at density
     * 2.75 rounds to 2 dp for the test. Views already at the target are recorded but not counted.
     */
    private static int applyShadow(Context ctx, ViewGroup root, LayoutSpec spec) {
        CardShadow sh = spec.effectiveCardShadow();
        if (sh == null) return 0;
        float density = ctx.getResources().getDisplayMetrics().density;
        int elev = dp(ctx, sh.elevationDp);
        int n = 0;
        List<View> all = new ArrayList<>();
        collectAll(root, 0, all);
        for (View v : all) {
            try {
                if (!CardShadow.isCardTier(Math.round(v.getElevation() / density))) continue;
                Integer done = ELEV_DONE.get(v);
                if (done != null && done == elev) continue;
                if (Math.round(v.getElevation()) == elev) {
                    ELEV_DONE.put(v, elev);
                    continue;
                }
                v.setElevation(elev);
                ELEV_DONE.put(v, elev);
                n++;
            } catch (Throwable ignored) {
            }
        }
        return n;
    }

    /**
     * Maps rectangle shape backgrounds onto the spec's radius tiers. CardTiers.targetFor turns the
     * current radius in dp into a new one, or -1 to leave it. The change counts per "from->to"
     * pair go into one log line.
     */
    private static int applyShapeRadius(Context ctx, ViewGroup root, LayoutSpec spec) {
        int target = spec.effectiveCardRadiusDp();
        if (target == -1) return 0;
        float density = ctx.getResources().getDisplayMetrics().density;
        int n = 0;
        List<View> all = new ArrayList<>();
        collectAll(root, 0, all);
        Map<String, Integer> tierChanges = new LinkedHashMap<>();
        for (View v : all) {
            try {
                GradientDrawable gd = shapeOf(v.getBackground());
                if (gd == null || !isPlainShape(gd)) continue;
                int curDp = Math.round(gd.getCornerRadius() / density);
                int to = CardTiers.targetFor(curDp, target);
                if (to == -1) continue;
                int toPx = dp(ctx, to);
                Integer done = SHAPE_DONE.get(v);
                if (done != null && done == toPx) continue;
                // The raw pixel radius is compared with the target so that a view already right is
                // only recorded, not given a new background.
                if (Math.round(gd.getCornerRadius()) == toPx) {
                    SHAPE_DONE.put(v, toPx);
                    continue;
                }
                // Clones through the constant state and mutates the clone, so drawables sharing
                // that state with other views keep their radius; the clone then becomes the view's
                // whole background.
                GradientDrawable clone = (GradientDrawable) gd.getConstantState().newDrawable().mutate();
                clone.setCornerRadius(toPx);
                v.setBackground(clone);
                SHAPE_DONE.put(v, toPx);
                // Key example: three shapes moved from 20 dp to 16 dp log as "20->16x3";
                // LinkedHashMap keeps the order keys were first seen.
                String key = curDp + "->" + to;
                Integer cnt = tierChanges.get(key);
                tierChanges.put(key, cnt == null ? 1 : cnt + 1);
                n++;
            } catch (Throwable ignored) {
            }
        }
        if (n > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> e : tierChanges.entrySet()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(e.getKey()).append('x').append(e.getValue());
            }
            Log.i(TAG, "shapeTiers: " + sb
                    + " tiers(card/block/icon)=16/12/10 baseR=" + target);
        }
        return n;
    }

    /**
     * Gives every view tagged TAG_BUTTON within 8 levels the button height. Nothing is recorded,
     * so each call writes again. A failure on one view is logged and the loop goes on.
     */
    private static int applyTaggedButtons(Context ctx, ViewGroup root, LayoutSpec spec) {
        int h = spec.effectiveButtonHeightDp();
        if (h == -1) return 0;
        int heightPx = dp(ctx, h);
        int n = 0;
        for (View v : tagged(root, TAG_BUTTON)) {
            try {
                v.setMinimumHeight(heightPx);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp != null && lp.height > 0 && lp.height < heightPx) {
                    lp.height = heightPx;
                    v.setLayoutParams(lp);
                }
                n++;
            } catch (Exception e) {
                Log.w(TAG, "tagged button skipped: " + e);
            }
        }
        return n;
    }

    /**
     * Styles every view tagged TAG_CARD. A GLASS surface gets the glass drawable with the spec
     * radius, else the view's current shape radius, else 16 dp. Otherwise a set radius gives a
     * plain rounded surface-colour fill. A shadow sets elevation. Each tagged view is counted even
     * when only elevation changed.
     */
    private static int applyTaggedCards(Context ctx, ViewGroup root, LayoutSpec spec) {
        int r = spec.effectiveCardRadiusDp();
        CardShadow sh = spec.effectiveCardShadow();
        CardSurface surf = spec.effectiveCardSurface();
        if (r == -1 && sh == null && surf == null) return 0;
        int n = 0;
        for (View v : tagged(root, TAG_CARD)) {
            try {
                if (surf == CardSurface.GLASS) {
                    int cr = (r != -1) ? dp(ctx, r) : shapeRadiusPx(v);
                    if (cr <= 0) cr = dp(ctx, 16);
                    v.setBackground(glassDrawable(ctx, cr));
                } else if (r != -1) {
                    v.setBackground(rounded(ctx, dp(ctx, r)));
                }
                if (sh != null) v.setElevation(dp(ctx, sh.elevationDp));
                n++;
            } catch (Exception e) {
                Log.w(TAG, "tagged card skipped: " + e);
            }
        }
        return n;
    }

    /**
     * Sizes each direct ImageView or TextView child of a tile to the square icon size. Children
     * with no layout params keep their size. Glyph text size changes only when allowLive is true;
     * TextView.setTextSize(float) takes sp.
     */
    private static void applyTileContent(View tile, boolean allowLive) {
        if (!(tile instanceof ViewGroup)) return;
        Context ctx = tile.getContext();
        if (ctx == null) return;
        int iconPx = dp(ctx, tileIconDp());
        float glyphSp = tileGlyphSp();
        ViewGroup g = (ViewGroup) tile;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (!(c instanceof ImageView) && !(c instanceof TextView)) continue;
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            if (lp != null && (lp.width != iconPx || lp.height != iconPx)) {
                lp.width = iconPx;
                lp.height = iconPx;
                c.setLayoutParams(lp);
            }
            if (allowLive && c instanceof TextView) ((TextView) c).setTextSize(glyphSp);
        }
    }

    /**
     * Accepts a shape background with a 10 to 14 dp radius on a near-square view 30 to 56 dp on
     * its longer side, which is an ImageView or a group holding a direct ImageView child. Example:
     * 132 x 120 px at density 3 differ by 12, within 132/10 = 13 by integer division, and 44 dp is
     * in range.
     */
    private static boolean isTileView(Context ctx, View v) {
        if (v == null || v.getBackground() == null) return false;
        if (TAG_CARD_SKIP.equals(v.getTag())) return false;
        GradientDrawable gd = shapeOf(v.getBackground());
        if (gd == null) return false;
        float density = ctx.getResources().getDisplayMetrics().density;
        // tiles use a 12dp corner, allowing 2dp of tolerance
        if (Math.abs(Math.round(gd.getCornerRadius() / density) - 12) > 2) return false;
        int w = v.getWidth(), h = v.getHeight();
        if (w <= 0 || h <= 0) return false;
        int max = Math.max(w, h);
        if (Math.abs(w - h) > max / 10) return false;
        int sizeDp = Math.round(max / density);
        if (sizeDp < TILE_MIN_DP || sizeDp > TILE_MAX_DP) return false;
        if (v instanceof ImageView) return true;
        if (!(v instanceof ViewGroup)) return false;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof ImageView) return true;
        }
        return false;
    }

    /**
     * Resizes detected tiles to the tile size, sets their padding and sizes their icon children.
     * Text sizes are left alone here because allowLive is false.
     */
    private static int applyTileSize(Context ctx, ViewGroup root, LayoutSpec spec) {
        if (!inUnifyScope(root)) return 0;
        int tile = tileDp();
        int padDp = tilePaddingDp();
        int sizePx = dp(ctx, tile);
        int padPx = dp(ctx, padDp);
        int n = 0;
        List<View> all = new ArrayList<>();
        collectAll(root, 0, all);
        for (View v : all) {
            try {
                if (!isTileView(ctx, v)) continue;
                Integer done = TILE_DONE.get(v);
                if (done != null && done == sizePx) continue;
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // A tile whose measured size already matches keeps its layout params but is still
                // counted the first time it is seen; TILE_DONE stops later counting.
                boolean sized = v.getWidth() == sizePx && v.getHeight() == sizePx;
                boolean counted = sized;
                if (!sized && lp != null && (lp.width != sizePx || lp.height != sizePx)) {
                    lp.width = sizePx;
                    lp.height = sizePx;
                    v.setLayoutParams(lp);
                    counted = true;
                }
                int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
                // Padding is normalised only on tiles that already had some; tiles with zero
                // padding keep it.
                boolean hadDefaultPad = l != 0 || t != 0 || r != 0 || b != 0;
                if (hadDefaultPad && (l != padPx || t != padPx || r != padPx || b != padPx)) {
                    v.setPadding(padPx, padPx, padPx, padPx);
                }
                applyTileContent(v, false);
                TILE_DONE.put(v, sizePx);
                if (counted) n++;
            } catch (Throwable ignored) {
            }
        }
        return n;
    }

    /**
     * Styles one tile given by the caller, with no detection: size, padding, icon size and live
     * glyph size, then the label gap on a nearby TextView. Recording it in TILE_DONE makes the
     * scan pass skip it. The label gap needs the tile to be attached already.
     */
    public static void applyTileTo(View tile) {
        if (tile == null) return;
        try {
            int sizeDp = tileDp();
            int padDp = tilePaddingDp();
            Context ctx = tile.getContext();
            if (ctx == null) return;
            int sizePx = dp(ctx, sizeDp);
            int padPx = dp(ctx, padDp);
            ViewGroup.LayoutParams lp = tile.getLayoutParams();
            if (lp != null && (lp.width != sizePx || lp.height != sizePx)) {
                lp.width = sizePx;
                lp.height = sizePx;
                tile.setLayoutParams(lp);
            }
            int l = tile.getPaddingLeft(), t = tile.getPaddingTop(), r = tile.getPaddingRight(), b = tile.getPaddingBottom();
            boolean hadDefaultPad = l != 0 || t != 0 || r != 0 || b != 0;
            if (hadDefaultPad && (l != padPx || t != padPx || r != padPx || b != padPx)) {
                tile.setPadding(padPx, padPx, padPx, padPx);
            }
            applyTileContent(tile, true);
            TILE_DONE.put(tile, sizePx);
            applyLabelGapBeside(tile);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Applies the item settings stored for the list or grid view by applyBlockSpec to one of its
     * item views. A -1 slot keeps the item's value. Example: {-1, 12, -1} at density 2 sets left
     * and right padding to 24 px and keeps top and bottom.
     */
    public static void applyGridItemTo(View view, View item) {
        if (view == null || item == null) return;
        int[] s = GRID_ITEM_SPEC.get(view);
        if (s == null) return;
        try {
            Context ctx = item.getContext();
            if (ctx == null) return;
            if (s[0] != -1) {
                int h = dp(ctx, s[0]);
                if (item.getMinimumHeight() != h) item.setMinimumHeight(h);
            }
            int ph = s[1] == -1 ? -1 : dp(ctx, s[1]);
            int pv = s[2] == -1 ? -1 : dp(ctx, s[2]);
            if (ph >= 0 || pv >= 0) {
                int l = item.getPaddingLeft(), t = item.getPaddingTop(), r = item.getPaddingRight(), b = item.getPaddingBottom();
                int nl = ph >= 0 ? ph : l, nt = pv >= 0 ? pv : t, nr = ph >= 0 ? ph : r, nb = pv >= 0 ? pv : b;
                if (nl != l || nt != t || nr != r || nb != b) item.setPadding(nl, nt, nr, nb);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Looks only at the two siblings right after the icon and gives the first TextView found the
     * label gap. Example: an icon at index 0 checks indexes 1 and 2.
     */
    private static void applyLabelGapBeside(View icon) {
        try {
            LayoutSpec spec = LayoutStore.global();
            if (spec == null || spec.effectiveLabelGapDp() == -1) return;
            ViewParent vp = icon.getParent();
            if (!(vp instanceof ViewGroup)) return;
            ViewGroup p = (ViewGroup) vp;
            int idx = p.indexOfChild(icon);
            if (idx < 0) return;
            for (int i = idx + 1; i < p.getChildCount() && i <= idx + 2; i++) {
                View c = p.getChildAt(i);
                if (c instanceof TextView) {
                    applyLabelGapTo(c);
                    return;
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * The label gap is written only as the view's top margin, and only when its layout params
     * carry margins.
     */
    public static void applyLabelGapTo(View labelView) {
        try {
            if (labelView == null) return;
            LayoutSpec spec = LayoutStore.global();
            if (spec == null) return;
            int dpVal = spec.effectiveLabelGapDp();
            if (dpVal == -1) return;
            Context ctx = labelView.getContext();
            if (ctx == null) return;
            int px = dp(ctx, dpVal);
            ViewGroup.LayoutParams lp = labelView.getLayoutParams();
            if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            if (mlp.topMargin == px) return;
            mlp.topMargin = px;
            labelView.setLayoutParams(mlp);
        } catch (Throwable ignored) { }
    }

    /**
     * Runs every pass on the activity's content view once per spec instance. The key is the spec's
     * identity hash, so a new spec object applies again even with equal contents. lastAct is
     * updated before the ALREADY check, so it always names the last activity asked.
     */
    public static Result applyToActivity(Activity act) {
        if (act == null) return new Result(NOT_CONFIGURED, LayoutSpec.EMPTY, 0, 0, 0);
        LayoutSpec spec = LayoutStore.global();
        if (spec == null || !spec.hasComponent()) return new Result(NOT_CONFIGURED, LayoutSpec.EMPTY, 0, 0, 0);
        lastAct = new WeakReference<>(act);
        int key = System.identityHashCode(spec);
        Integer seen = APPLIED_ACT.get(act);
        if (seen != null && seen == key) return new Result(ALREADY, spec, 0, 0, 0);
        try {
            // android.R.id.content is the parent of the activity's own layout; anything outside
            // it, such as window decor, is never scanned.
            View content = act.findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) return new Result(NOT_CONFIGURED, spec, 0, 0, 0);
            ViewGroup root = (ViewGroup) content;
            // Tagged views are styled first; the heuristic passes then scan the whole tree,
            // including those same views.
            int cards = applyTaggedCards(act, root, spec);
            int buttons = applyTaggedButtons(act, root, spec);
            int radii = applyShapeRadius(act, root, spec);
            int clips = applyBitmapClip(act, root, spec);
            int btnH = applyButtonHeights(act, root, spec);
            int shadows = applyShadow(act, root, spec);
            int cardPads = applyCardPadding(act, root, spec);
            int gaps = applyCardGap(act, root, spec);
            int tiles = applyTileSize(act, root, spec);
            int cardMinH = applyCardMinHeight(act, root, spec);
            // Size-based detection rejects views with zero width or height, so views not yet
            // measured on this pass are caught by the layout listener and the rescans posted for
            // the next frame, 400 ms and 1200 ms.
            watchLayout(act, root);
            scheduleRescan(root, 0);
            scheduleRescan(root, 400);
            scheduleRescan(root, 1200);
            // Recorded only after every pass returned, so a pass that throws leaves the activity
            // open to another attempt.
            APPLIED_ACT.put(act, key);
            Log.i(TAG, "applyToActivity " + act.getClass().getSimpleName()
                    + " cards=" + cards + " buttons=" + buttons + " shapeRadius=" + radii + " bitmapClip=" + clips + " btnHeight=" + btnH + " shadow=" + shadows + " cardPad=" + cardPads + " cardGap=" + gaps + " tile=" + tiles + " cardMinH=" + cardMinH + " [" + spec.describe() + "]");
            return new Result(APPLIED, spec, 0, cards, buttons);
        } catch (Throwable t) {
            Log.w(TAG, "applyToActivity aborted, page kept as-is: " + t);
            return new Result(FAILED, spec, 0, 0, 0);
        }
    }

    /**
     * GLASS picks the glass drawable; any other value, including null, picks a solid rounded fill
     * in the base colour.
     */
    private static Drawable cardBackground(Context ctx, CardSurface surface, int rPx, int base) {
        if (surface == CardSurface.GLASS) return glassDrawable(ctx, rPx);
        return rounded(ctx, rPx, base);
    }

    /**
     * Collects tagged views in pre-order down to depth 8. Unlike collectAll it descends into
     * card-skip subtrees as well.
     */
    private static void collect(View v, String tag, int depth, List<View> out) {
        if (v == null || depth > MAX_TAG_DEPTH) return;
        if (tag.equals(v.getTag())) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), tag, depth + 1, out);
        }
    }

    /** Flattens the tree, skipping subtrees tagged as card-skip. */
    private static void collectAll(View v, int depth, List<View> out) {
        // Pre-order, so the root comes first; a card-skip view and all its descendants are left
        // out.
        if (v == null || depth > MAX_TREE_DEPTH) return;
        if (TAG_CARD_SKIP.equals(v.getTag())) return;
        out.add(v);
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) collectAll(g.getChildAt(i), depth + 1, out);
    }

    /**
     * Resolves a colour against the current theme and returns the fallback if the lookup fails.
     */
    private static int colorOf(Context ctx, int resId, int fallback) {
        try {
            return ctx.getResources().getColor(resId, ctx.getTheme());
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Searches the view and its descendants down to the given depth; depth 2 covers the view, its
     * children and its grandchildren.
     */
    private static boolean containsCard(Context ctx, View v, int depth) {
        if (v == null) return false;
        if (isCardView(ctx, v)) return true;
        if (depth > 0 && v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (containsCard(ctx, g.getChildAt(i), depth - 1)) return true;
            }
        }
        return false;
    }

    /**
     * Rounds half up for positive values: 16 dp at density 2.625 is 42 + 0.5, giving 43 px. If
     * resources cannot be read the dp value is returned as pixels. Callers check for -1 before
     * converting.
     */
    private static int dp(Context ctx, int dp) {
        try {
            return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
        } catch (Exception e) {
            return dp;
        }
    }

    /**
     * Sets the distance between gap blocks at child indexes si and ei, where ei is after si, to
     * gapPx. Both views must be laid out. Only a horizontal LinearLayout counts as horizontal;
     * every other parent is measured top to bottom. Returns 1 when a change was written.
     */
    private static int fixGapBetween(Context ctx, ViewGroup p, int si, int ei, int gapPx) {
        View sv = p.getChildAt(si), ev = p.getChildAt(ei);
        if (sv.getWidth() <= 0 || sv.getHeight() <= 0 || ev.getWidth() <= 0 || ev.getHeight() <= 0) return 0;
        boolean horiz;
        try {
            horiz = p instanceof LinearLayout && ((LinearLayout) p).getOrientation() == LinearLayout.HORIZONTAL;
        } catch (Throwable t) { horiz = false; }
        // Example: gapPx 24, end top 300, start bottom 290 gives cur 10 and delta 14. A delta of
        // at most 1 px is ignored; more than 200 dp means the layout is not yet settled.
        int cur = horiz ? ev.getLeft() - sv.getRight() : ev.getTop() - sv.getBottom();
        int delta = gapPx - cur;
        if (Math.abs(delta) <= 1) return 0;
        if (Math.abs(delta) > dp(ctx, 200)) {
            Log.i(TAG, "fixGap skipped: delta=" + delta + " > 200dp (layout not settled)");
            return 0;
        }
        // only a single plain spacer view between the two blocks can be resized
        View tgt = null;
        // Any block or group between the two, or more than one view, stops the fix; tgt stays null
        // only when the blocks are adjacent.
        if (ei > si + 1) {
            for (int i = si + 1; i < ei; i++) {
                View v = p.getChildAt(i);
                if (isGapBlock(ctx, v) || v instanceof ViewGroup || tgt != null) return 0;
                tgt = v;
            }
        }
        if (tgt != null) {
            ViewGroup.LayoutParams lp = tgt.getLayoutParams();
            // A horizontal spacer grows by its right margin. A vertical spacer changes height only
            // when it is fixed and positive, clamped at 0: a 10 px spacer with delta 14 becomes 24
            // px.
            if (horiz && lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.rightMargin = Math.max(0, mlp.rightMargin + delta);
            } else if (!horiz && lp != null) {
                if (lp.height <= 0) return 0;
                lp.height = Math.max(0, lp.height + delta);
            } else {
                return 0;
            }
            tgt.setLayoutParams(lp);
        } else {
            // adjacent blocks: move the gap into their margins
            ViewGroup.LayoutParams slp = sv.getLayoutParams();
            boolean sMargin = slp instanceof ViewGroup.MarginLayoutParams;
            ViewGroup.LayoutParams elp = ev.getLayoutParams();
            boolean eMargin = elp instanceof ViewGroup.MarginLayoutParams;
            // Horizontal pairs change only the start block's right margin. Vertical pairs let the
            // end block's top margin take delta first, clamped at 0, and pass the rest to the
            // start block's bottom margin. Example: delta -20, top margin 8 becomes 0, and the
            // remaining -12 turns a 16 px bottom margin into 4.
            if (horiz) {
                if (!sMargin) return 0;
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) slp;
                mlp.rightMargin = Math.max(0, mlp.rightMargin + delta);
                sv.setLayoutParams(mlp);
            } else {
                if (!sMargin && !eMargin) return 0;
                if (eMargin) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) elp;
                    int top = Math.max(0, mlp.topMargin + delta);
                    delta -= top - mlp.topMargin;
                    mlp.topMargin = top;
                    ev.setLayoutParams(mlp);
                }
                if (delta != 0 && sMargin) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) slp;
                    mlp.bottomMargin = Math.max(0, mlp.bottomMargin + delta);
                    sv.setLayoutParams(mlp);
                }
            }
        }
        GAP_DONE.put(sv, gapPx);
        return 1;
    }

    /**
     * Sets a grid's spacing to the card gap unless applyBlockSpec gave it an explicit gap. The
     * grid needs at least two children and at least one card within two levels of a child.
     */
    private static int fixGridSpacing(Context ctx, GridView grid, int gapPx) {
        if (GRID_GAP_SPEC.containsKey(grid)) return 0;
        int cc = grid.getChildCount();
        if (cc < 2) return 0;
        boolean hasCard = false;
        for (int i = 0; i < cc && !hasCard; i++) if (containsCard(ctx, grid.getChildAt(i), 2)) hasCard = true;
        if (!hasCard) return 0;
        int curH = grid.getHorizontalSpacing(), curV = grid.getVerticalSpacing();
        if (curH == gapPx && curV == gapPx) return 0;
        if (curH != gapPx) grid.setHorizontalSpacing(gapPx);
        if (curV != gapPx) grid.setVerticalSpacing(gapPx);
        return 1;
    }

    /**
     * Inflates the density's frame layout without attaching it, so the parent only shapes its
     * layout params. A failed inflate or a root other than a LinearLayout falls back to a vertical
     * LinearLayout built in code; pack sets the minimum height again afterwards.
     */
    private static LinearLayout frameOf(Context ctx, ViewGroup parent, LayoutDensity layoutDensity,
                                        LayoutInflater inflater, LayoutSpec spec) {
        try {
            View inflated = inflater.inflate(layoutDensity.layoutRes(), parent, false);
            if (inflated instanceof LinearLayout) return (LinearLayout) inflated;
        } catch (Throwable t) {
            Log.w(TAG, "frame inflate failed, use code-built frame: " + t);
        }
        LinearLayout frame = new LinearLayout(ctx);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setMinimumHeight(dp(ctx, spec.effectiveItemMinHeightDp(layoutDensity)));
        return frame;
    }

    /**
     * The frame spans the full width, wraps its height and takes the item's margins, so the outer
     * spacing of the page stays the same after wrapping.
     */
    private static LinearLayout.LayoutParams frameParamsOf(View item) {
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams prev = item.getLayoutParams();
        if (prev instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) prev;
            flp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
        }
        return flp;
    }

    /**
     * Builds a top-to-bottom gradient with a 1 dp stroke and a highlight layer pinned to the top 2
     * dp through layer gravity and height. If those two setters throw, the highlight layer keeps
     * the full bounds.
     */
    private static Drawable glassDrawable(Context ctx, int rPx) {
        int topC = colorOf(ctx, R.color.color_toast_glass_a, ctx.getColor(R.color.color_glass_top_fallback));
        int bottomC = colorOf(ctx, R.color.color_toast_glass_b, ctx.getColor(R.color.color_glass_bottom_fallback));
        GradientDrawable glass = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{topC, bottomC});
        glass.setShape(GradientDrawable.RECTANGLE);
        glass.setCornerRadius(rPx);
        glass.setStroke(dp(ctx, 1), ctx.getColor(R.color.color_glass_stroke));
        GradientDrawable topEdge = new GradientDrawable();
        topEdge.setShape(GradientDrawable.RECTANGLE);
        topEdge.setColor(ctx.getColor(R.color.color_card_top_highlight));
        topEdge.setCornerRadius(rPx);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{glass, topEdge});
        try {
            layers.setLayerGravity(1, Gravity.TOP);
            layers.setLayerHeight(1, dp(ctx, 2));
        } catch (Throwable ignored) {
        }
        return layers;
    }

    /**
     * True when any of the four margins is positive; views without margin params count as having
     * none.
     */
    private static boolean hasLayoutMargin(View v) {
        try {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (!(lp instanceof ViewGroup.MarginLayoutParams)) return false;
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            return m.topMargin > 0 || m.bottomMargin > 0 || m.leftMargin > 0 || m.rightMargin > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Adds a new vertical host, padded left and right by the density's container padding, as the
     * last child of parent and returns it for items to be added to. Without a density setting, or
     * on failure, parent itself is returned and nothing is added.
     */
    public static LinearLayout hostOf(Context ctx, LinearLayout parent, JSONObject wire) {
        if (ctx == null || parent == null) return parent;
        LayoutSpec spec = LayoutSpecParser.of(wire, LayoutStore.global());
        if (!spec.hasDensity()) {
            if (!spec.rejected.isEmpty()) {
                Log.i(TAG, "no density configured, keep original parent; ignored=" + spec.rejected);
            }
            return parent;
        }
        try {
            LinearLayout host = new LinearLayout(ctx);
            host.setOrientation(LinearLayout.VERTICAL);
            host.setTag(TAG_HOST);
            int padDp = spec.effectiveContainerPaddingDp(spec.density);
            int padPx = dp(ctx, padDp);
            host.setPadding(padPx, 0, padPx, 0);
            parent.addView(host, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Log.i(TAG, "density host created: " + spec.describe());
            return host;
        } catch (Throwable t) {
            Log.w(TAG, "host creation failed, fallback to original parent: " + t);
            return parent;
        }
    }

    /**
     * Log label: the id's resource entry name, or the class name for views without an id or with
     * an id that has no resource entry.
     */
    private static String idNameOf(Context ctx, View v) {
        try {
            int id = v.getId();
            return id == View.NO_ID ? v.getClass().getSimpleName()
                    : ctx.getResources().getResourceEntryName(id);
        } catch (Throwable t) {
            return v.getClass().getSimpleName();
        }
    }

    /**
     * An empty marker array puts every root in scope; with the array declared empty here, every
     * pass that checks scope runs.
     */
    private static boolean inUnifyScope(ViewGroup root) {
        if (CARD_UNIFY_PAGE_MARKS.length == 0) return true;
        for (int m : CARD_UNIFY_PAGE_MARKS) {
            try {
                if (root.findViewById(m) != null) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Reuses the item's LinearLayout params and zeroes their margins in place, since frameParamsOf
     * has already moved them onto the frame; other params are replaced with full width and wrapped
     * height.
     */
    private static LinearLayout.LayoutParams innerParamsOf(View item) {
        ViewGroup.LayoutParams prev = item.getLayoutParams();
        if (prev instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams prevLp = (LinearLayout.LayoutParams) prev;
            if (prevLp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) prevLp).setMargins(0, 0, 0, 0);
            }
            return prevLp;
        }
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A card block is a card itself, or a laid-out group with at least two direct card children,
     * such as a row of cards.
     */
    private static boolean isCardBlock(Context ctx, View v) {
        if (v == null) return false;
        if (isCardView(ctx, v)) return true;
        if (!(v instanceof ViewGroup)) return false;
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return false;
        ViewGroup g = (ViewGroup) v;
        int cc = g.getChildCount();
        if (cc == 0) return false;
        int cards = 0;
        for (int i = 0; i < cc; i++) if (isCardView(ctx, g.getChildAt(i))) cards++;
        return cards >= 2;
    }

    /**
     * A card has a shape radius of at least 14 dp, or is a group with a solid colour background
     * and margins, taken as radius 16. It must then be laid out, not pill-shaped, at least 96 x 40
     * dp and not a full-width bar. Example: radius 20 on 300 x 100 dp passes, since the pill limit
     * is 100/2 - 2 = 48.
     */
    private static boolean isCardView(Context ctx, View v) {
        if (v == null || v.getBackground() == null) return false;
        if (TAG_CARD_SKIP.equals(v.getTag())) return false;
        Drawable bg = v.getBackground();
        GradientDrawable gd = shapeOf(bg);
        float density = ctx.getResources().getDisplayMetrics().density;
        int radiusDp;
        if (gd != null) {
            radiusDp = Math.round(gd.getCornerRadius() / density);
            if (radiusDp < 14) return false;
        } else {
            // a solid-colored group with margins counts as a card with the default radius
            if (!(v instanceof ViewGroup) || !isSolidColorBg(bg) || !hasLayoutMargin(v)) return false;
            radiusDp = 16;
        }
        int w = v.getWidth(), h = v.getHeight();
        if (w <= 0 || h <= 0) return false;
        if (isPillShape(w, h, radiusDp, density)) return false;
        if (w < dp(ctx, MIN_CARD_WIDTH_DP) || h < dp(ctx, MIN_CARD_HEIGHT_DP)) return false;
        return !isFullWidthBar(ctx, v, w, h);
    }

    /**
     * Any laid-out group at least 40 dp tall counts, whatever its background.
     */
    private static boolean isContentBlock(Context ctx, View v) {
        if (!(v instanceof ViewGroup)) return false;
        if (TAG_CARD_SKIP.equals(v.getTag())) return false;
        return v.getWidth() > 0 && v.getHeight() > 0 && v.getHeight() >= dp(ctx, MIN_CARD_HEIGHT_DP);
    }

    /**
     * Example: with a 1080 px parent, a view at most 50 dp tall and at least 972 px wide is a bar.
     */
    private static boolean isFullWidthBar(Context ctx, View v, int w, int h) {
        if (h > dp(ctx, FULL_WIDTH_BAR_MAX_H_DP)) return false;
        try {
            ViewParent parent = v.getParent();
            if (!(parent instanceof View)) return false;
            int parentW = ((View) parent).getWidth();
            return parentW > 0 && w >= (int) (parentW * 0.9f);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isGapBlock(Context ctx, View v) {
        if (isCardBlock(ctx, v)) return true;
        return isContentBlock(ctx, v);
    }

    /**
     * A radius at least half the shorter side minus 2 dp counts as a pill. Example: a 40 dp tall
     * view with radius 18 meets 40/2 - 2 = 18. Integer division rounds the half down.
     */
    private static boolean isPillShape(int w, int h, int radiusDp, float density) {
        if (density <= 0f) return false;
        return radiusDp >= Math.round(Math.min(w, h) / density) / 2 - 2;
    }

    /**
     * Only rectangles qualify; ovals, lines and rings, or a failing shape query, are rejected.
     */
    private static boolean isPlainShape(GradientDrawable gd) {
        int shape;
        try {
            shape = gd.getShape();
        } catch (Throwable t) {
            return false;
        }
        return shape == GradientDrawable.RECTANGLE;
    }

    /**
     * True for a ColorDrawable, or for a layer stack with a solid colour at any depth.
     */
    private static boolean isSolidColorBg(Drawable d) {
        if (d instanceof ColorDrawable) return true;
        if (d instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) d;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                if (isSolidColorBg(layers.getDrawable(i))) return true;
            }
        }
        return false;
    }

    /**
     * True when the spec has a density, which is the condition under which apply packs items and
     * hostOf creates a host.
     */
    public static boolean itemized(JSONObject wire) {
        return LayoutSpecParser.of(wire, LayoutStore.global()).hasDensity();
    }

    /**
     * Every Button matches. Any other view must be a clickable TextView that is not a group, with
     * a shape background and a height of 0, meaning not yet measured, or at most maxPx.
     */
    private static boolean looksLikeButton(Context ctx, View v, int maxPx) {
        if (v == null) return false;
        if (v instanceof Button) return true;
        if (!v.isClickable()) return false;
        if (v instanceof ViewGroup) return false;
        if (!(v instanceof TextView)) return false;
        if (shapeOf(v.getBackground()) == null) return false;
        int h = v.getHeight();
        return h == 0 || h <= maxPx;
    }

    /**
     * Clears every per-activity key so the next applyToActivity runs in full, then re-applies at
     * once to the last activity if it is alive and not finishing. The per-view maps are kept;
     * their pixel comparisons let new values through. It touches views, so it must run on the
     * thread that owns them.
     */
    public static void onGlobalSpecChanged() {
        APPLIED_ACT.clear();
        WeakReference<Activity> ref = lastAct;
        Activity act = ref == null ? null : ref.get();
        if (act == null) return;
        try {
            if (!act.isFinishing()) applyToActivity(act);
        } catch (Throwable ignored) {
        }
    }

    /** Wraps every child of the container into a card frame, separated by gap spacers. */
    private static int pack(Context ctx, LinearLayout container, LayoutSpec spec) {
        // Gap: an explicit item gap wins; otherwise the card gap is used only for the card_hero
        // density when set, else the density's own gap. Minimum height: the card item height, else
        // the density's item height. All frames and params are built before any child is removed.
        LayoutDensity density = spec.density;
        int padPx = dp(ctx, spec.effectiveContainerPaddingDp(density));
        int count = container.getChildCount();
        if (count <= 0) {
            container.setPadding(padPx, container.getPaddingTop(), padPx, container.getPaddingBottom());
            return 0;
        }
        List<View> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) items.add(container.getChildAt(i));
        int cardGap = spec.effectiveCardGapDp();
        // Example: card_hero density with card gap 12 and no item gap gives 12 dp; any other
        // density gives density.itemGapDp().
        int defaultGap = cardGap == -1 || density != LayoutDensity.of("card_hero") ? density.itemGapDp() : cardGap;
        int gapPx = dp(ctx, spec.effectiveItemGapDp(density) != -1 ? spec.effectiveItemGapDp(density) : defaultGap);
        int minHPx = dp(ctx, spec.effectiveCardItemHDp() != -1
                ? spec.effectiveCardItemHDp() : spec.effectiveItemMinHeightDp(density));
        LayoutInflater inflater = LayoutInflater.from(ctx);
        int baseColor = surfaceCardColor(ctx);
        List<LinearLayout> frames = new ArrayList<>(count);
        List<LinearLayout.LayoutParams> innerParams = new ArrayList<>(count);
        List<View> spacers = new ArrayList<>(count);
        List<LinearLayout.LayoutParams> frameParams = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Only items after the first get a spacer, and only for a positive gap, so n items get
            // n - 1 spacers.
            spacers.add(i > 0 && gapPx > 0 ? new View(ctx) : null);
            LinearLayout frame = frameOf(ctx, container, density, inflater, spec);
            frame.setTag(TAG_ITEM);
            frame.setMinimumHeight(minHPx);
            paintFrame(ctx, frame, spec, density, baseColor);
            frames.add(frame);
            // The frame copies the item's margins before innerParamsOf clears them.
            frameParams.add(frameParamsOf(items.get(i)));
            innerParams.add(innerParamsOf(items.get(i)));
        }
        // Removing all children detaches the items, since a view that still has a parent cannot be
        // added to a frame.
        container.removeAllViews();
        for (int i = 0; i < count; i++) {
            if (spacers.get(i) != null) {
                container.addView(spacers.get(i), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gapPx));
            }
            frames.get(i).addView(items.get(i), innerParams.get(i));
            container.addView(frames.get(i), frameParams.get(i));
        }
        container.setPadding(padPx, container.getPaddingTop(), padPx, container.getPaddingBottom());
        return count;
    }

    /**
     * A background is set only when a radius is configured, and the glass surface is used only for
     * card_hero frames. Elevation follows the shadow setting; padding comes from the density's
     * item padding.
     */
    private static void paintFrame(Context ctx, LinearLayout frame, LayoutSpec spec, LayoutDensity density, int baseColor) {
        int r = spec.effectiveCardRadiusDp();
        if (r != -1) {
            frame.setBackground(cardBackground(ctx,
                    density == LayoutDensity.of("card_hero") ? spec.effectiveCardSurface() : null,
                    dp(ctx, r), baseColor));
        }
        CardShadow sh = spec.effectiveCardShadow();
        if (sh != null) frame.setElevation(dp(ctx, sh.elevationDp));
        if (density != null) {
            int ph = dp(ctx, spec.effectiveItemPaddingHDp(density));
            int pv = dp(ctx, spec.effectiveItemPaddingVDp(density));
            frame.setPadding(ph, pv, ph, pv);
        }
    }

    /**
     * Re-runs the scan passes but not the tagged-view passes or card minimum height. It logs only
     * when padding, gap or tile passes changed something.
     */
    private static void rescan(Context ctx, ViewGroup root, LayoutSpec spec, String reason) {
        applyShapeRadius(ctx, root, spec);
        applyBitmapClip(ctx, root, spec);
        applyButtonHeights(ctx, root, spec);
        applyShadow(ctx, root, spec);
        int cardPads = applyCardPadding(ctx, root, spec);
        int gaps = applyCardGap(ctx, root, spec);
        int tiles = applyTileSize(ctx, root, spec);
        if (cardPads + gaps + tiles > 0) {
            Log.i(TAG, "rescan[" + reason + "] "
                    + (ctx instanceof Activity ? ((Activity) ctx).getClass().getSimpleName() : "?")
                    + " cardPad=" + cardPads + " cardGap=" + gaps + " tile=" + tiles);
        }
    }

    /**
     * Uses the theme's card surface colour, or opaque white when that cannot be resolved.
     */
    private static GradientDrawable rounded(Context ctx, int rPx) {
        return rounded(ctx, rPx, surfaceCardColor(ctx));
    }

    private static GradientDrawable rounded(Context ctx, int rPx, int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color);
        gd.setCornerRadius(rPx);
        return gd;
    }

    /**
     * Posts a rescan on the root's message queue, for the next frame at 0 ms or after the delay.
     * The spec is read when the task runs, so it reflects any spec set in between.
     */
    private static void scheduleRescan(final ViewGroup root, final long delayMs) {
        if (root == null) return;
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        LayoutSpec spec = LayoutStore.global();
                        if (spec != null && spec.hasComponent()) {
                            rescan(root.getContext(), root, spec,
                                    delayMs <= 0L ? "next-frame" : "+" + delayMs + "ms");
                        }
                    } catch (Throwable ignored) {
                    }
                }
            };
            if (delayMs <= 0L) {
                root.post(task);
            } else {
                root.postDelayed(task, delayMs);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps at most one pending trailing rescan per activity, run after the 400 ms interval. The
     * flag is cleared before the rescan, so a layout during it can queue another. The timestamp is
     * reset so the listener keeps throttling.
     */
    private static void scheduleTrailingRescan(final Activity act, final ViewGroup root) {
        if (act == null || root == null) return;
        synchronized (TRAILING) {
            if (TRAILING.containsKey(act)) return;
            TRAILING.put(act, Boolean.TRUE);
        }
        try {
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (TRAILING) {
                        TRAILING.remove(act);
                    }
                    try {
                        LayoutSpec spec = LayoutStore.global();
                        if (spec != null && spec.hasComponent()) {
                            sLastRescanAt = SystemClock.uptimeMillis();
                            rescan(act, root, spec, "layout-trailing");
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }, RESCAN_MIN_INTERVAL_MS);
        } catch (Throwable t) {
            // A post that fails clears the flag so later layouts can still schedule a rescan.
            synchronized (TRAILING) {
                TRAILING.remove(act);
            }
        }
    }

    /** Finds the shape drawable behind layered, ripple or wrapping drawables. */
    private static GradientDrawable shapeOf(Drawable d) {
        // The first shape found in layer order wins; a null drawable gives null.
        if (d == null) return null;
        if (d instanceof GradientDrawable) return (GradientDrawable) d;
        if (d instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) d;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                GradientDrawable gd = shapeOf(layers.getDrawable(i));
                if (gd != null) return gd;
            }
            return null;
        }
        if (d instanceof RippleDrawable) {
            try {
                return shapeOf(((RippleDrawable) d).getDrawable(0));
            } catch (Throwable t) {
                return null;
            }
        }
        // Any other drawable exposing a public no-argument getDrawable(), such as InsetDrawable,
        // is unwrapped by reflection; if the call fails, null is returned.
        try {
            Object inner = d.getClass().getMethod("getDrawable").invoke(d);
            if (inner instanceof Drawable) return shapeOf((Drawable) inner);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Pixel radius of the background's shape, or 0 when there is none.
     */
    private static int shapeRadiusPx(View v) {
        try {
            GradientDrawable gd = shapeOf(v.getBackground());
            if (gd != null) return Math.round(gd.getCornerRadius());
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * -1 is 0xFFFFFFFF as an ARGB int, opaque white.
     */
    private static int surfaceCardColor(Context ctx) {
        try {
            return ctx.getResources().getColor(R.color.color_surface_card, ctx.getTheme());
        } catch (Throwable t) {
            Log.w(TAG, "surface card color unavailable, use white: " + t);
            return -1;
        }
    }

    private static List<View> tagged(View root, String tag) {
        ArrayList<View> out = new ArrayList<>();
        collect(root, tag, 0, out);
        return out;
    }

    /**
     * Tile side in dp: the global spec's value when set, else 48.
     */
    public static int tileDp() {
        LayoutSpec spec = LayoutStore.global();
        return spec != null && spec.effectiveTileDp() != -1 ? spec.effectiveTileDp() : TILE_TARGET_DP;
    }

    /**
     * Example: a 32 dp icon gives 25.6 sp glyphs.
     */
    public static float tileGlyphSp() {
        return tileIconDp() * TILE_INK_RATIO;
    }

    /**
     * Example: 48 dp tile with 8 dp padding gives 48 - 16 = 32 dp; a 24 dp tile with 8 dp padding
     * is held at 12 dp.
     */
    public static int tileIconDp() {
        return Math.max(TILE_ICON_MIN_DP, tileDp() - tilePaddingDp() * 2);
    }

    /**
     * Tile padding in dp: the global spec's value when set, else 8.
     */
    public static int tilePaddingDp() {
        LayoutSpec spec = LayoutStore.global();
        return spec != null && spec.effectiveTilePaddingDp() != -1 ? spec.effectiveTilePaddingDp() : TILE_PADDING_DP;
    }

    /**
     * Adds one global-layout listener per activity on its content root. Within 400 ms of the last
     * rescan, in any activity, a layout only queues the trailing rescan; otherwise it rescans at
     * once with the current global spec.
     */
    private static void watchLayout(final Activity act, final ViewGroup root) {
        if (act == null || root == null) return;
        if (LISTENING.containsKey(act)) return;
        try {
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    long now = SystemClock.uptimeMillis();
                    // throttle: bursts of layouts collapse into one trailing rescan
                    if (now - sLastRescanAt < RESCAN_MIN_INTERVAL_MS) {
                        scheduleTrailingRescan(act, root);
                        return;
                    }
                    sLastRescanAt = now;
                    try {
                        LayoutSpec spec = LayoutStore.global();
                        if (spec != null && spec.hasComponent()) {
                            rescan(act, root, spec, "layout");
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            LISTENING.put(act, Boolean.TRUE);
        } catch (Throwable t) {
            Log.w(TAG, "watchLayout failed, skip rescan: " + t);
        }
    }
}
