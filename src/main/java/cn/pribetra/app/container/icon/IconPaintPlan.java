package cn.pribetra.app.container.icon;

import java.util.Arrays;

/**
 * 纯 Java：把 IconStyle + IconGlyph + 三个主题色，折算成一份可直接画的绘制方案。
 *
 * <p>决策：
 *
 * <ul>
 *   <li>mode：{@link IconStyle#style} 为 duo/filled → FILL，其余 → STROKE。
 *   <li>每条路径颜色：duo 风格下 secondary 路径取副色，其余取主色；非 duo 风格所有条一律主色。
 *   <li>scale：sizeDp ÷ 24（sizeDp 为 -1 时为 1）；stroke 模式另携带线宽。
 * </ul>
 */
public final class IconPaintPlan {

  /** 填充模式：整条 path 实心填充。 */
  public static final int MODE_FILL = 0;

  /** 描边模式：按 strokeDp 粗描线。 */
  public static final int MODE_STROKE = 1;

  /** 未配置线宽时的缺省描边宽度（dp）。 */
  public static final double DEFAULT_STROKE_DP = 1.5;
  /** 字形。 */
  public final IconGlyph glyph;
  /** 绘制模式：{@link #MODE_FILL} 或 {@link #MODE_STROKE}。 */
  public final int mode;
  /** 每条路径的最终颜色(与 path 一一对应),按 mode + tint + secondary 决议。 */
  public final int[] colors;
  /** 描边模式下的线宽(dp);FILL 模式忽略。 */
  public final double strokeDp;
  /** 相对 24dp 基准视口的缩放比(sizeDp÷24)。 */
  public final double scale;

  private IconPaintPlan(IconGlyph glyph, int mode, int[] colors, double strokeDp, double scale) {
    this.glyph = glyph;
    this.mode = mode;
    this.colors = colors;
    this.strokeDp = strokeDp;
    this.scale = scale;
  }

  /** 无色键的便捷重载。 */
  public static IconPaintPlan of(
      IconGlyph glyph, IconStyle style, int absent, int accent, int accentSoft) {
    return of(glyph, style, absent, accent, accentSoft, null, false);
  }

  /**
   * 折算绘制方案：模式（fill/stroke）+ 每条颜色 + scale（size÷24）+ stroke 宽。 tint=palette 时按色键从调色板取色；
   * 取得 {@code 0} 则保留原主色。
   */
  public static IconPaintPlan of(
      IconGlyph glyph,
      IconStyle style,
      int absent,
      int accent,
      int accentSoft,
      String key,
      boolean modeStroke) {
    // Returns null on missing input; callers must handle a null plan.
    if (glyph == null || style == null || style.style == null) return null;
    String tint = style.tint == null ? "mono" : style.tint;
    // Primary starts as the absent color. Only mono tint or a non-zero palette color replaces it;
    // any other tint keeps it.
    int primary = absent;
    if ("mono".equals(tint)) primary = accent;
    if ("palette".equals(tint) && style.palette != null) {
      int c = style.palette.colorOf(key, modeStroke);
      if (c != 0) primary = c;
    }
    // Only duo tint gives a distinct secondary color. Otherwise even duo style paints every path
    // in the primary color.
    int secondary = "duo".equals(tint) ? accentSoft : primary;
    int dp = style.sizeDp;
    // For example, sizeDp 36 gives 1.5, and -1 gives 1.0. Zero or another negative size gives
    // scale <= 0, and null is returned.
    double scale = (dp == -1 ? 1.0 : (double) dp / 24.0);
    if (scale <= 0) return null;

    int n = glyph.count();
    int[] colors = new int[n];
    if ("duo".equals(style.style)) {
      for (int i = 0; i < n; i++) colors[i] = glyph.secondary(i) ? secondary : primary;
      // duo：按 secondary 分色，填充无描边。
      return new IconPaintPlan(glyph, MODE_FILL, colors, 0d, scale);
    }
    for (int i = 0; i < n; i++) colors[i] = primary;
    if ("filled".equals(style.style)) {
      return new IconPaintPlan(glyph, MODE_FILL, colors, 0d, scale);
    }
    // 其余风格：描边。
    double stroke = style.strokeDp() > 0 ? style.strokeDp() : DEFAULT_STROKE_DP;
    return new IconPaintPlan(glyph, MODE_STROKE, colors, stroke, scale);
  }

  /** 一行可断言的事实摘要（模式 / 条数 / 线宽 / scale / 最终色）。 */
  public String describe() {
    return "icon.paint mode="
        + (mode == MODE_STROKE ? "stroke" : "fill")
        + " paths="
        + glyph.count()
        + " stroke="
        + (mode == MODE_STROKE ? String.valueOf(strokeDp) : "n/a")
        + " scale="
        + scale
        + " colors="
        + Arrays.toString(colors);
  }
}
