package cn.pribetra.app.container.icon;

/**
 * 纯 Java：Icon 的字形（多条路径 + 每条的属性位）。
 *
 * <p>构造时拷贝数组，防外部持有引用后篡改。
 */
public final class IconGlyph {

  /** flag：填充规则为 evenodd 奇偶规则。 */
  public static final int FLAG_EVEN_ODD = 1;

  /** flag：该条路径的颜色取 secondary。 */
  public static final int FLAG_SECONDARY = 2;

  private final String[] paths;
  private final int[] flags;

  public IconGlyph(String[] paths, int[] flags) {
    // At least one path is required, and paths and flags must have equal lengths so index i
    // addresses both.
    if (paths == null || flags == null || paths.length != flags.length || paths.length == 0) {
      throw new IllegalArgumentException("paths / flags 必须非空且等长");
    }
    this.paths = paths.clone();
    this.flags = flags.clone();
  }

  /** 路径条数。 */
  public int count() {
    return paths.length;
  }

  /** 第 i 条路径。 */
  public String path(int i) {
    // The index is not range-checked; out-of-range values throw ArrayIndexOutOfBoundsException.
    return paths[i];
  }

  /** 第 i 条是否用 evenodd 填充。 */
  public boolean evenOdd(int i) {
    // Flags are a bit field; for example, 3 means both even-odd fill and secondary color.
    return (flags[i] & FLAG_EVEN_ODD) != 0;
  }

  /** 第 i 条是否取 secondary 颜色。 */
  public boolean secondary(int i) {
    return (flags[i] & FLAG_SECONDARY) != 0;
  }

  /** 是否存在任一 secondary 路径 */
  public boolean hasSecondary() {
    for (int f : flags) {
      if ((f & FLAG_SECONDARY) != 0) return true;
    }
    return false;
  }
}
