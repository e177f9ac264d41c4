/*
 * Works out which skinnable widget a view is, reads that widget's dotted extras from a LayoutSpec,
 * and reshapes only its background, size, spacing or drawables, using the brand color. The kind
 * comes from a string tag, then the class, then the id resource name. apply sends each kind to one
 * renderer. A renderer returns false without touching the view when none of its keys is present,
 * which means extraStr gives null and extraInt gives -1. Otherwise it builds GradientDrawable,
 * LayerDrawable or IconDrawable pieces and stores a StyleState under R.id.skin_tag_forms. That
 * state holds the first-seen originals and a signature of the latest render, and it is shared
 * across calls on the same view.
 */
package cn.pribetra.app.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.container.layout.LayoutSpec;
import cn.pribetra.app.uilts.LogUtils;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 组件形变：按控件的 tag / 类名 / 资源 id 识别部件，读取 LayoutSpec 的 extras（&lt;部件&gt;.&lt;键&gt;），
 * 只改控件的形状、尺寸与间距，颜色取品牌色。
 *
 * 部件与键：
 * 按钮 [button2]：style solid|tonal|outline|ghost, shape pill|rect, height, radius（dp）
 * 列表区 [qnav answer]：shape grid|dot|number|row|bar|card, cell, size, gap（dp）
 * 选项 [option]：shape row|card|chip|none, marker radio|check|none, gap, radius（dp）
 * 进度条 [progress]：shape pill|inset, thickness, radius（dp）, cap round|flat
 * 仪表 [gauge]：shape, thickness, cap, tone（交给控件自身的 setSkinGaugeForm）
 * 收藏/星/赞图标 [fav]：style star|heart|thumb|bookmark, fill solid|outline|duotone, size, bounce pop
 * 工具条 [tabbar]：shape pill|floating, height, icon line|duotone, label none
 *
 * 每次渲染的结果摘要记在 R.id.skin_tag_forms 标记上，首次改动前记下原背景/原图。
 */
public final class SkinForms {

    /**
     * 按部件类型应用形变。识别不出部件、部件未知或参数全缺时返回 false；
     * 渲染中的异常只记录，返回 false，不抛出。
     */
    public static boolean apply(View view, LayoutSpec spec) {
        // Every renderer reads extras only, so a spec without extras can change nothing and is
        // rejected before detecting the kind.
        if (view == null || spec == null || !spec.hasExtra()) return false;
        // Null covers views tagged ops_card_skip and views no rule recognizes.
        String kind = detectKind(view);
        if (kind == null) return false;
        // Renderers touch resources, reflection and layout params; any Throwable from them is
        // caught below so that skinning never breaks the host page.
        try {
            switch (kind) {
                case "button2": return applyButton2(view, spec); // 按钮
                case "qnav":    return applyGrid(view, spec, "qnav");      // 题号导航网格
                case "answer":  return applyGrid(view, spec, "answer");    // 答题卡网格
                case "progress":return applyProgress(view, spec);  // 进度条
                case "gauge":    return applyGauge(view, spec);    // 仪表：通过 view 自带 setter 换形
                case "fav":      return applyFav(view, spec);      // 收藏/赞/星级图标
                case "option":   return applyOption(view, spec);   // 选项
                case "tabbar":   return applyTabbar(view, spec);   // 工具条
                default: return false;     // 未知部件：不动
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t); return false; // 形态渲染失败不影响宿主页
        }
    }

    /** 品牌色：优先皮肤覆盖的 color_brand（去掉 alpha），其次应用资源里的 color_brand，最后灰色。 */
    private static int brandColor() {
        // The skin override is rebuilt from its RGB parts, so its alpha is always forced to 0xFF;
        // for example 0x80FF6600 becomes 0xFFFF6600.
        Integer c = ThemeColors.resolveColor(R.color.color_brand, false);
        if (c != null) return Color.rgb(Color.red(c), Color.green(c), Color.blue(c));
        // 没有皮肤覆盖：用 Application context 读资源
        try {
            // Reached only when no skin override resolves; if the application instance is null or
            // the lookup throws, the result is gray.
            Context c2 = HjApplication.getInstance();
            if (c2 != null) return c2.getResources().getColor(R.color.color_brand);
        } catch (Throwable t) { LogUtils.logIgnored(t); }
        return Color.GRAY; // 兜底
    }

    // ============================== 按钮 [button2] ==============================
    /** button2.style：solid 品牌色实心 / tonal 淡品牌色衬底 / ghost 无底无边 / outline 透明+描边（未给或不认识时同 outline）。
     *  button2.shape：pill 胶囊 / rect 直角，其余按 radius（默认 8dp）。button2.height（默认 36dp）、button2.radius 单位 dp。
     *  只换根视图背景与高度。 */
    private static boolean applyButton2(View v, LayoutSpec spec) {
        // A null string or -1 int means the key is absent; these sentinels are what the all-absent
        // check below relies on.
        String style = spec.extraStr("button2.style"), shape = spec.extraStr("button2.shape");
        int hDp = spec.extraInt("button2.height"), radDp = spec.extraInt("button2.radius");
        if (style == null && shape == null && hDp == -1 && radDp == -1) return false;
        StyleState st = stateOf(v);
        // The original background is captured once. The "bg:" check stops a later call from
        // recording this class's own GradientDrawable as the original when the true original was
        // null. Option and tabbar share this prefix.
        if (st.origBackground == null && !st.signature.startsWith("bg:")) st.origBackground = v.getBackground();
        // The 36dp default still feeds the pill radius even when no height is set; at density 2.0
        // it gives h = 72px.
        int h = hDp == -1 ? dp(v, 36) : dp(v, hDp);
        int r = radDp == -1 ? dp(v, 8) : dp(v, radDp);
        boolean pill = "pill".equals(shape);
        // For pill the radius becomes half the height, e.g. 72px gives 36px, and any
        // button2.radius is ignored; rect forces 2dp; other shapes keep the radius or the 8dp
        // default.
        if (pill) r = h / 2; else if ("rect".equals(shape)) r = dp(v, 2);
        int brand = brandColor();
        int fill, stroke;
        // A null style becomes "" and falls to the default branch, so it renders exactly like
        // outline.
        switch (style == null ? "" : style) {
            case "solid": fill = brand; stroke = 0; break;
            case "ghost": fill = 0; stroke = 0; break;
            // Tonal keeps the brand RGB at alpha 0x22, roughly 13% opacity; for example brand
            // 0xFF3366CC becomes 0x223366CC.
            case "tonal": fill = withAlpha(brand, 0x22); stroke = 0; break;
            case "outline":
            default: fill = 0; stroke = dp(v, 1); break;
        }
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(r);
        gd.setColor(fill);
        // Only the outline/default branch sets a positive stroke; its color is the brand at alpha
        // 0x99.
        if (stroke > 0) gd.setStroke(stroke, withAlpha(brand, 0x99));
        v.setBackground(gd);
        // The height is applied only when button2.height was given explicitly; the default above
        // only shapes the radius.
        if (hDp != -1) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null && lp.height >= 0) lp.height = h; // 只改固定高度，match/wrap 不动
            // The minimum height also lifts wrap_content and match_parent views that the
            // layout-param branch leaves unchanged.
            v.setMinimumHeight(h);
        }
        // The signature keeps the raw extras, so absent values appear as "null" or -1, e.g.
        // "bg:solid/pill/40/-1".
        st.signature = "bg:" + style + "/" + shape + "/" + hDp + "/" + radDp;
        v.setTag(R.id.skin_tag_forms, st);
        return true;
    }

    /**
     * Rounds to the nearest pixel; for example 1dp at density 1.5 gives 1.5 + 0.5 = 2.0, which is
     * 2px.
     */
    private static int dp(View v, int dp) { return (int) (dp * v.getResources().getDisplayMetrics().density + .5f); }

    // ============================== 收藏/赞/星级 图标 [fav] ==============================
    /** fav.style：star 五角星(默认)/heart 心/thumb 拇指/bookmark 书签。fav.fill：outline 描边(默认) / solid 实心 / duotone 半透明填充。
     *  fav.size dp（默认 24）。fav.bounce：pop 时 1→1.12→1 弹一下。图标用 IconDrawable 的 Path 绘制。 */
    private static boolean applyFav(View host, LayoutSpec spec) {
        String style = spec.extraStr("fav.style"), fill = spec.extraStr("fav.fill");
        int size = spec.extraInt("fav.size"); String bounce = spec.extraStr("fav.bounce");
        if (style == null && fill == null && size == -1 && bounce == null) return false;
        // The extras check runs first, so a non-ImageView with fav keys still returns false here
        // without any change.
        if (!(host instanceof ImageView)) return false; // 只处理 ImageView
        ImageView iv = (ImageView) host;
        StyleState st = stateOf(host);
        // Only the first call stores the original image. Slots 1–3 stay null so the array has the
        // same four-slot shape that option uses for compound drawables.
        if (st.origDrawables == null) st.origDrawables = new Drawable[]{ iv.getDrawable(), null, null, null }; // 首次记下原图
        int px = size == -1 ? dp(host, 24) : dp(host, size);
        int brand = brandColor();
        // Absent style and fill fall back to star and outline; the glyph path is built in pixel
        // units from 0 to px.
        Drawable d = IconDrawable.createGlyph(style == null ? "star" : style, fill == null ? "outline" : fill, px, brand);
        // Bounds are set to the px square because IconDrawable draws its path unscaled from the
        // bounds' top-left corner.
        if (d != null) { d.setBounds(0, 0, px, px); iv.setImageDrawable(d); }
        // Pop scales the view to 1.12 over the fast motion duration, then the end action scales it
        // back to 1; any other bounce value skips the animation.
        if ("pop".equals(bounce)) { iv.animate().scaleX(1.12f).scaleY(1.12f).setDuration(iv.getResources().getInteger(R.integer.motion_duration_fast)).withEndAction(new Runnable() { @Override public void run() { iv.animate().scaleX(1f).scaleY(1f).setDuration(iv.getResources().getInteger(R.integer.motion_duration_fast)).start(); } }).start(); }
        st.signature = "glyph:" + style + "/" + fill + "/" + size + "/" + bounce;
        host.setTag(R.id.skin_tag_forms, st);
        return true;
    }

    // ============================== 仪表 [gauge] ==============================
    /** gauge.shape / gauge.thickness（dp）/ gauge.cap / gauge.tone 通过反射交给控件的 setSkinGaugeForm(shape, 线宽 px, cap, tone)。
     *  控件没有该方法或调用失败时只记一行日志，不动控件。 */
    private static boolean applyGauge(View host, LayoutSpec spec) {
        String shape = spec.extraStr("gauge.shape"); int thickDp = spec.extraInt("gauge.thickness");
        String cap = spec.extraStr("gauge.cap"), tone = spec.extraStr("gauge.tone");
        if (shape == null && thickDp == -1 && cap == null && tone == null) return false;
        Method m = null;
        // getMethod finds only public methods, inherited ones included, with the exact (String,
        // int, String, String) signature; if none matches, m stays null.
        try { m = host.getClass().getMethod("setSkinGaugeForm", String.class, int.class, String.class, String.class); } catch (Throwable ignore) { }
        // Thickness is sent as 0px when absent, and string extras pass through even when null.
        // True is returned only after a successful invoke; an invoke failure is logged and falls
        // through to return false. No StyleState is written for gauges.
        if (m != null) { try { m.invoke(host, shape, thickDp == -1 ? 0 : dp(host, thickDp), cap, tone); host.invalidate(); return true; } catch (Throwable t) { LogUtils.logIgnored(t); } }
        Log.i("SkinForms", "gauge: no setSkinGaugeForm on " + host.getClass().getName() + " (shape=" + shape + " thickness=" + thickDp + " cap=" + cap + " tone=" + tone + ")");
        return false;
    }

    // ============================== 列表区/答题卡 [qnav|answer] ==============================
    /** &lt;prefix&gt;.shape：grid/dot/number 正方格，row/bar 整行条，card 边长放大 1/3 的方卡。
     *  &lt;prefix&gt;.cell 优先于 &lt;prefix&gt;.size 作边长（默认 36dp）；&lt;prefix&gt;.gap 作子项右/下外边距（默认 8dp）。
     *  card/dot 时 TextView 子项加淡品牌色底并居中。 */
    private static boolean applyGrid(View host, LayoutSpec spec, String prefix) {
        if (!(host instanceof ViewGroup)) return false;
        String shape = spec.extraStr(prefix + ".shape");
        int cellDp = spec.extraInt(prefix + ".cell"),
            sizeDp = spec.extraInt(prefix + ".size"),
            gapDp = spec.extraInt(prefix + ".gap");
        if (shape == null && cellDp == -1 && sizeDp == -1 && gapDp == -1) return false;
        ViewGroup vg = (ViewGroup) host;
        // The edge length takes cell over size over 36dp; for example cell = 40 with size = 30 at
        // density 2 gives 80px.
        int side = cellDp == -1 ? (sizeDp == -1 ? dp(host, 36) : dp(host, sizeDp)) : dp(host, cellDp),
            gap = dp(host, gapDp == -1 ? 8 : gapDp);
        int brand = brandColor();
        // Only direct children are reshaped; deeper descendants keep their layout.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View c = vg.getChildAt(i);
            if (c == null) continue;
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            // A child without layout params gets no size or margin change but can still receive
            // the card/dot background below.
            if (lp != null) {
                // With a null or unknown shape, child sizes stay as they are, but the gap margins
                // are still applied.
                if ("grid".equals(shape) || "dot".equals(shape) || "number".equals(shape)) {
                    lp.width = side; lp.height = side;
                } else if ("row".equals(shape) || "bar".equals(shape)) {
                    // A row is half the edge length but never below 18dp; for example side 72px at
                    // density 2 gives max(36, 36) = 36px.
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.height = Math.max(side / 2, dp(host, 18));
                } else if ("card".equals(shape)) {
                    // A card is four-thirds of the edge length; for example 72px gives 72 + 24 =
                    // 96px square.
                    lp.width = side + side / 3; lp.height = side + side / 3;
                }
                // The gap is set only on the right and bottom margins, which spaces neighbours
                // apart; left and top margins are kept.
                if (lp instanceof ViewGroup.MarginLayoutParams) { ((ViewGroup.MarginLayoutParams) lp).rightMargin = gap; ((ViewGroup.MarginLayoutParams) lp).bottomMargin = gap; }
                // Setting the params back makes the child request a new layout with the new size.
                c.setLayoutParams(lp);
            }
            if (!(c instanceof TextView)) continue;
            // Only card and dot shapes give text children a background; the other shapes change
            // layout only.
            if (!"card".equals(shape) && !"dot".equals(shape)) continue;
            TextView tv = (TextView) c;
            GradientDrawable g = new GradientDrawable();
            g.setShape("dot".equals(shape) ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            // A dot is an oval, so its corner radius has no visible effect; a card gets 10dp
            // rounded corners.
            g.setCornerRadius("card".equals(shape) ? dp(host, 10) : side / 2f);
            g.setColor(withAlpha(brand, 0x1a)); // 约 10% 的品牌色衬底
            tv.setBackground(g);
            tv.setGravity(Gravity.CENTER); // 文字在形状内居中
        }
        // Unlike the other signatures, this one records the resolved pixel sizes, not the raw
        // extras.
        StyleState st = stateOf(host); st.signature = "grid:" + prefix + "/" + shape + "/" + side + "/" + gap; host.setTag(R.id.skin_tag_forms, st);
        return true;
    }

    /** 控件 id 的资源名；没有 id 或取不到时返回 null。 */
    private static String idEntryName(View view) {
        // getResourceEntryName throws for ids that are not in the resource table; the catch turns
        // that case into null.
        try {
            int id = view.getId();
            if (id == View.NO_ID) return null;
            return view.getResources().getResourceEntryName(id);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 部件类型：先看字符串 tag，再看控件类型/类名，最后看 id 资源名；标了 ops_card_skip 或认不出时返回 null。 */
    private static String detectKind(View view) {
        // An explicit string tag wins over the class and id rules, and ops_card_skip opts the view
        // out even if its class would match.
        Object tag = view.getTag();
        if (tag instanceof String) {
            String t = (String) tag;
            if ("ops_card_skip".equals(t)) return null;
            if ("ops_component_button2".equals(t)) return "button2";
            if ("ops_component_option".equals(t)) return "option";
            if ("ops_component_progress".equals(t)) return "progress";
            if ("ops_component_fav".equals(t)) return "fav";
            if ("ops_component_answer".equals(t)) return "answer";
            if ("ops_component_tabbar".equals(t)) return "tabbar";
            if ("ops_component_gauge".equals(t)) return "gauge";
            if ("ops_component_qnav".equals(t)) return "qnav";
        }
        String simpleName = view.getClass().getSimpleName();
        // Only a determinate ProgressBar counts; SeekBar is excluded even though it extends
        // ProgressBar.
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate() && !(view instanceof SeekBar)) return "progress";
        Locale locale = Locale.ROOT;
        // Lowercasing with Locale.ROOT keeps the name matching independent of the device language.
        String lowerName = simpleName.toLowerCase(locale);
        if (lowerName.contains("gauge") || lowerName.contains("scoringscale")) return "gauge";
        String entry = idEntryName(view);
        if (entry != null) {
            String lowerEntry = entry.toLowerCase(locale);
            // Answer-card ids map to "qnav", so the "answer" prefix is only reached through the
            // ops_component_answer tag.
            if (lowerEntry.contains("qnav") || lowerEntry.contains("answer_card") || lowerEntry.contains("answercard")) return "qnav";
            if (lowerEntry.contains("tabbar") || lowerEntry.contains("tab_bar") || lowerEntry.contains("bottom_nav")) return "tabbar";
        }
        return null;
    }

    private static StyleState stateOf(View view) {
        Object tag = view.getTag(R.id.skin_tag_forms);
        // A fresh state is not attached to the view here; each renderer stores it with setTag once
        // it has finished rendering.
        return tag instanceof StyleState ? (StyleState) tag : new StyleState();
    }

    // ============================== 工具条 [tabbar] ==============================
    /** tabbar.shape：pill / floating 换成圆角白底（floating 另加淡品牌色描边），并加左右内边距；
     *  tabbar.height：最小高度 dp；tabbar.icon：line / duotone 降低图标透明度；tabbar.label：none 隐藏文字。
     *  子项只处理直接子 view 和一层嵌套。 */
    private static boolean applyTabbar(View host, LayoutSpec spec) {
        if (!(host instanceof ViewGroup)) return false;
        String shape = spec.extraStr("tabbar.shape"), icon = spec.extraStr("tabbar.icon"), label = spec.extraStr("tabbar.label");
        int hDp = spec.extraInt("tabbar.height");
        if (shape == null && hDp == -1 && icon == null && label == null) return false;
        StyleState st = stateOf(host);
        // Uses the same one-time capture rule as button2 and shares its "bg:" prefix.
        if (st.origBackground == null && !st.signature.startsWith("bg:")) st.origBackground = host.getBackground();
        int brand = brandColor();
        // Any non-null shape gets a white background, but only pill and floating get 22dp corners
        // and the extra padding.
        if (shape != null) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xFFFFFFFF); // 白底
            if ("pill".equals(shape) || "floating".equals(shape)) gd.setCornerRadius(dp(host, 22));
            if ("floating".equals(shape)) gd.setStroke(dp(host, 1), withAlpha(brand, 0x22));
            host.setBackground(gd);
            if (host.getLayoutParams() != null && ("pill".equals(shape) || "floating".equals(shape))) {
                // Only the left and right padding become 8dp; the top and bottom padding are kept.
                host.setPadding(dp(host, 8), host.getPaddingTop(), dp(host, 8), host.getPaddingBottom());
            }
        }
        if (hDp != -1) host.setMinimumHeight(dp(host, hDp));
        ViewGroup root = (ViewGroup) host;
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c instanceof ImageView) {
                // An absent or unknown icon value resets direct icon children to full opacity, so
                // an earlier dimming is undone on the next render.
                float a = "line".equals(icon) ? 0.65f : ("duotone".equals(icon) ? 0.85f : 1f);
                c.setAlpha(a); // 只改透明度，不换图标
            } else if (c instanceof TextView) {
                // An absent label makes text children VISIBLE again, so only "none" hides them.
                c.setVisibility("none".equals(label) ? View.GONE : View.VISIBLE);
            } else if (c instanceof ViewGroup) { // 一层嵌套的 tab 项
                ViewGroup sub = (ViewGroup) c;
                // Nested items follow the same label rule, but only "line" dims nested icons;
                // every other value resets their alpha to 1.
                for (int j = 0; j < sub.getChildCount(); j++) {
                    View cc = sub.getChildAt(j);
                    if (cc instanceof TextView) cc.setVisibility("none".equals(label) ? View.GONE : View.VISIBLE);
                    else if (cc instanceof ImageView) cc.setAlpha("line".equals(icon) ? 0.65f : 1f);
                }
            }
        }
        st.signature = "bg:" + shape + "/" + hDp + "/" + icon + "/" + label;
        host.setTag(R.id.skin_tag_forms, st);
        return true;
    }

    // ============================== 选项 [option] ==============================
    /** option.shape：row 行(默认) / card 卡片(圆角与左右内边距 12dp) / chip 胶囊+描边 / none 透明底。
     *  option.marker：radio 圆圈 / check 勾 / none 去掉标记 / 其他为圆角方块，只对 TextView 生效，放在左侧。
     *  option.gap dp（标记与文字间距，默认 10）/ option.radius dp（圆角，默认 8，card 默认 12）。 */
    private static boolean applyOption(View host, LayoutSpec spec) {
        String shape = spec.extraStr("option.shape"), marker = spec.extraStr("option.marker");
        int gapDp = spec.extraInt("option.gap"), radDp = spec.extraInt("option.radius");
        if (shape == null && marker == null && gapDp == -1 && radDp == -1) return false;
        // sh defaults to row for the radius and padding, while the fill check below tests the raw
        // shape for "none".
        String sh = shape == null ? "row" : shape;
        // For example, card with no radius gives 12dp; chip ignores option.radius and always uses
        // 999dp; row uses option.radius or 8dp.
        int rad = sh.equals("card") ? (radDp == -1 ? dp(host, 12) : dp(host, radDp))
            : sh.equals("chip") ? dp(host, 999)
            : radDp == -1 ? dp(host, 8) : dp(host, radDp);
        // This horizontal padding is 10dp, or 12dp for cards; it is separate from option.gap,
        // which spaces the marker from the text.
        int padH = dp(host, 10);
        if (sh.equals("card")) { padH = dp(host, 12); }
        StyleState st = stateOf(host);
        if (st.origBackground == null && !st.signature.startsWith("bg:")) st.origBackground = host.getBackground();
        int brand = brandColor();
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(rad);
        // The fill is the brand color at alpha 0x0f, about 6%; only shape "none" makes it fully
        // transparent.
        gd.setColor("none".equals(shape) ? 0 : withAlpha(brand, 0x0f));
        if ("chip".equals(sh)) gd.setStroke(dp(host, 1), withAlpha(brand, 0x55));
        host.setBackground(gd);
        host.setPadding(padH, host.getPaddingTop(), padH, host.getPaddingBottom());
        // The marker is applied only when option.marker is given and the host is a TextView; other
        // views get the background only.
        if (marker != null && host instanceof TextView) {
            TextView tv = (TextView) host;
            // The original compound drawables are captured once. Rebuilding from them each time
            // means only the left slot changes and the original top/right/bottom drawables are
            // restored.
            if (st.origDrawables == null) st.origDrawables = tv.getCompoundDrawables();
            int px = dp(host, 18);
            // "none" gives a null left drawable, which removes any earlier marker.
            Drawable mk = "none".equals(marker) ? null : IconDrawable.createToggle(marker, px, brand);
            // setCompoundDrawables draws at the drawables' own bounds, so the marker needs its px
            // square set first.
            if (mk != null) mk.setBounds(0, 0, px, px);
            int gapPx = gapDp == -1 ? dp(host, 10) : dp(host, gapDp);
            tv.setCompoundDrawablePadding(gapPx);
            Drawable[] prev = st.origDrawables;
            tv.setCompoundDrawables(mk, prev[1], prev[2], prev[3]);
        }
        st.signature = "bg:" + shape + "/" + marker + "/" + gapDp + "/" + radDp;
        host.setTag(R.id.skin_tag_forms, st);
        return true;
    }

    // ============================== 进度条 [progress] ==============================
    /** progress.shape：pill 半高圆角 / inset 前景条为底轨一半粗。
     *  progress.thickness dp（默认 6）。progress.radius dp（默认半高）。progress.cap：round 半高圆角 / flat 直角。
     *  换成品牌色的 layer-list 作 ProgressBar 的 progressDrawable。 */
    private static boolean applyProgress(View v, LayoutSpec spec) {
        if (!(v instanceof ProgressBar)) return false;
        String shape = spec.extraStr("progress.shape");
        int thickDp = spec.extraInt("progress.thickness"), radDp = spec.extraInt("progress.radius");
        String cap = spec.extraStr("progress.cap");
        if (shape == null && thickDp == -1 && radDp == -1 && cap == null) return false;
        ProgressBar pb = (ProgressBar) v;
        StyleState st = stateOf(v);
        // The "pd:" prefix stops a later call from capturing this class's own layer list as the
        // original progress drawable.
        if (st.origProgressDrawable == null && !st.signature.startsWith("pd:")) st.origProgressDrawable = pb.getProgressDrawable();
        int th = thickDp == -1 ? dp(v, 6) : dp(v, thickDp);
        // At density 2 the default 6dp thickness is 12px, and with no radius given the corners are
        // 6px.
        int rad = radDp == -1 ? th / 2 : dp(v, radDp); // 默认半高圆角
        // Round cap or pill shape overrides any explicit radius with half the thickness; flat
        // gives 0 only when the shape is not pill.
        if ("round".equals(cap) || "pill".equals(shape)) rad = th / 2;
        else if ("flat".equals(cap)) rad = 0;
        int brand = brandColor();
        GradientDrawable track = new GradientDrawable(); // 底轨：品牌色低透明度
        track.setCornerRadius(rad); track.setColor(withAlpha(brand, 0x1f));
        GradientDrawable prog = new GradientDrawable(); // 进度段
        prog.setCornerRadius(rad); prog.setColor(brand);
        // 进度层用 ClipDrawable 包裹，按进度值水平裁剪
        ClipDrawable clip = new ClipDrawable(prog, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable ld = new LayerDrawable(new Drawable[]{ track, clip });
        // ProgressBar finds the track and the progress layer by these two ids.
        ld.setId(0, android.R.id.background); ld.setId(1, android.R.id.progress); // setProgressDrawable 认这俩 id
        boolean inset = "inset".equals(shape);
        ld.setLayerHeight(0, th);
        // For example, inset with th = 12 gives a 6px bar; th = 3 gives max(2, 1) = 2px.
        ld.setLayerHeight(1, inset ? Math.max(2, th / 2) : th); // inset：前景更细，露出底轨
        ld.setLayerGravity(0, Gravity.CENTER_VERTICAL); ld.setLayerGravity(1, Gravity.CENTER_VERTICAL);
        // The width is 0 until the bar has been laid out; the height matches the track thickness.
        ld.setBounds(0, 0, pb.getWidth() > 0 ? pb.getWidth() : 0, th);
        pb.setProgressDrawable(ld);
        st.signature = "pd:" + shape + "/" + thickDp + "/" + radDp + "/" + cap;
        v.setTag(R.id.skin_tag_forms, st);
        return true;
    }

    /**
     * Per-view state stored under R.id.skin_tag_forms; renderers read it through stateOf and write
     * it back after every successful render.
     */
    private static final class StyleState {
        Drawable origBackground; // 首次改动前的背景
        Drawable origProgressDrawable; // 首次改动前的进度 drawable
        Drawable[] origDrawables; // 首次改动前的 compound drawables / 原图 [原图, _, _, _]
        int savedWidth = -1;
        int savedHeight = -1;
        String signature = ""; // 最近一次形变的摘要，前缀为类型（bg:/pd:/glyph:/grid:）
    }

    /** Path 绘制的内置图标：选项标记与收藏类图标。outlined 时描边，否则填充。 */
    private static final class IconDrawable extends Drawable {
        /**
         * The path is in pixel coordinates from 0 to px and is drawn unscaled, offset only to the
         * bounds' top-left corner.
         */
        private final Path path = new Path();
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        private final boolean outlined;

        /**
         * outlined chooses stroke or fill; the stroke width works out to 1.6px, or 1.5px when the
         * color is 0.
         */
        private IconDrawable(int color, boolean outlined) { this.color = color; this.outlined = outlined; this.p.setStyle(outlined ? Paint.Style.STROKE : Paint.Style.FILL); this.p.setStrokeWidth(Math.max(1.5f, color == 0 ? 1f : 1.6f)); this.p.setColor(color); }

        // 选项标记：radio 圆圈 / check 勾 / 其他为圆角方块
        static Drawable createToggle(String marker, int px, int color) {
            // Starts as a filled icon; radio and check switch to a stroke, and any other marker
            // stays a filled rounded bar.
            IconDrawable d = new IconDrawable(color, false);
            Path path = d.path; float s = (float) px;
            // For example, px = 36 gives a circle of radius 13.68 with stroke max(2, 4.32) =
            // 4.32px.
            if ("radio".equals(marker)) { path.addCircle(s / 2f, s / 2f, s * 0.38f, Path.Direction.CW); d.p.setStyle(Paint.Style.STROKE); d.p.setStrokeWidth(Math.max(2f, s * 0.12f)); }
            else if ("check".equals(marker)) { path.moveTo(s * 0.2f, s * 0.52f); path.lineTo(s * 0.42f, s * 0.74f); path.lineTo(s * 0.82f, s * 0.26f); d.p.setStyle(Paint.Style.STROKE); d.p.setStrokeWidth(Math.max(2f, s * 0.13f)); }
            else { path.addRoundRect(new RectF(s * 0.1f, s * 0.34f, s * 0.9f, s * 0.66f), s * 0.16f, s * 0.16f, Path.Direction.CW); }
            return d;
        }

        /**
         * outline strokes in the full color; duotone fills at alpha 0x99; solid and any other
         * value fill fully opaque.
         */
        static Drawable createGlyph(String style, String fill, int px, int color) {
            boolean stretchFill = "duotone".equals(fill);
            boolean outlined = "outline".equals(fill);
            int fillColor = outlined ? color : withAlpha(color, stretchFill ? 0x99 : 0xFF); // duotone 用半透明品牌色填充，solid 不透明
            IconDrawable d = new IconDrawable(fillColor, outlined);
            Path path = d.path; float s = (float) px;
            // The heart is two cubic curves that meet at the bottom point (0.5s, 0.86s) and the
            // top notch (0.5s, 0.32s).
            if ("heart".equals(style)) { path.moveTo(s * 0.5f, s * 0.86f); path.cubicTo(s * 0.05f, s * 0.55f, s * 0.15f, s * 0.12f, s * 0.5f, s * 0.32f); path.cubicTo(s * 0.85f, s * 0.12f, s * 0.95f, s * 0.55f, s * 0.5f, s * 0.86f); }
            else if ("bookmark".equals(style)) { path.moveTo(s * 0.25f, s * 0.12f); path.lineTo(s * 0.75f, s * 0.12f); path.lineTo(s * 0.75f, s * 0.9f); path.lineTo(s * 0.5f, s * 0.68f); path.lineTo(s * 0.25f, s * 0.9f); }
            else if ("thumb".equals(style)) { path.addRoundRect(new RectF(s * 0.3f, s * 0.42f, s * 0.58f, s * 0.9f), s * 0.06f, s * 0.06f, Path.Direction.CW); path.addRoundRect(new RectF(s * 0.6f, s * 0.42f, s * 0.86f, s * 0.62f), s * 0.06f, s * 0.06f, Path.Direction.CW); path.addRoundRect(new RectF(s * 0.1f, s * 0.5f, s * 0.28f, s * 0.88f), s * 0.05f, s * 0.05f, Path.Direction.CW); return d; }
            else { for (int i = 0; i < 10; i++) { double ang = Math.PI * i / 5d + Math.PI / 2d; float rr = s * (i % 2 == 0 ? 0.46f : 0.2f); float x = s / 2f + (float) (Math.cos(ang) * rr), y = s / 2f + (float) (Math.sin(ang) * rr); if (i == 0) path.moveTo(x, y); else path.lineTo(x, y); } } // 五角星：内外顶点交替
            // Thumb returns before this line because its rounded rectangles are already closed
            // contours. Star uses ten vertices at 36° steps, alternating radii 0.46s and 0.2s.
            path.close();
            return d;
        }
        /**
         * Draws at the bounds origin without scaling, so the icon fits only when the bounds match
         * the px size used to build the path.
         */
        @Override public void draw(Canvas reference) { Rect b = getBounds(); reference.save(); reference.translate(b.left, b.top); reference.drawPath(path, p); reference.restore(); }
        /**
         * Translucent, because the drawn path leaves the rest of the bounds transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Paint.setAlpha replaces the paint color's alpha, so a call here replaces the alpha set
         * in createGlyph.
         */
        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
    }

    /** 替换 alpha，RGB 不变。 */
    private static int withAlpha(int c, int alpha) { return (c & 0x00FFFFFF) | ((alpha & 0xFF) << 24); }
}
