/*
 * Holds the texts of one page label, with every null text input turned into an empty string. The
 * description comes either from a literal or from an Android string resource, chosen by whether
 * resId is 0.
 */
package app.layer;

import android.content.Context;

/**
 * 页面标签的一栏：key=实体键 / title=标题 / 描述（字面量 subtitle 或字符串资源 resId）/
 * hint=悬浮说明 / badge=角标 / note=备注 / gap=是否缺口页。
 */
public final class PageLabel {
    private final String key, title, subtitle, hint, badge, note;
    /** 描述的字符串资源 id；为 0 时使用字面描述 {@link #subtitle}。 */
    private final int resId;
    private final boolean gap;

    /** 以字符串资源 id 作描述（字面描述为空串）。 */
    PageLabel(String key, String title, int resId, String hint, String badge, String note, boolean gap) {
        // Resource form: the literal description is fixed to the empty string, so resolve without
        // a Context gives "".
        this(key, title, "", resId, hint, badge, note, gap);
    }

    /** 以字面量作描述（resId 为 0）。 */
    PageLabel(String key, String title, String subtitle, String hint, String badge, String note, boolean gap) {
        // Literal form: resId 0 makes resolve return the literal even when a Context is given.
        this(key, title, subtitle, 0, hint, badge, note, gap);
    }

    private PageLabel(String key, String title, String subtitle, int resId, String hint, String badge, String note, boolean gap) {
        this.key = key == null ? "" : key;
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.resId = resId;
        this.hint = hint == null ? "" : hint;
        this.badge = badge == null ? "" : badge;
        this.note = note == null ? "" : note;
        this.gap = gap;
    }

    /** 返回描述：有资源 id 且 ctx 非空时读取字符串资源，否则返回字面描述。 */
    public String resolve(Context ctx) {
        // A resource id with a null Context falls back to the literal description, which is empty
        // in the resource form.
        if (resId != 0 && ctx != null) return ctx.getString(resId);
        return subtitle;
    }

    /** 悬浮说明（null 时为空串）。 */
    public String getHint() { return hint; }

    /** 是否为缺口页。 */
    public boolean isGap() { return gap; }

    public String getTitle() { return title; }
    public String getKey() { return key; }
    public String getBadge() { return badge; }

    @Override
    public String toString() {
        // Resource ids are printed in hex; for example, key k with literal s and gap true prints
        // "k(s·缺口页)".
        String d = resId != 0 ? "R.string#0x" + Integer.toHexString(resId) : subtitle;
        return key + "(" + d + (gap ? "·缺口页" : "") + ")";
    }
}
