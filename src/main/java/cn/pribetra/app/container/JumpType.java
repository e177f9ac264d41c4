/*
 * Turns a free-form jump type code into one of sixteen enum constants. The code is trimmed and
 * upper-cased, then matched against the constant names, then against fixed alias groups, and
 * otherwise the caller's fallback is returned. Two instance checks then classify the resolved
 * type: whether it counts as navigation and whether it requires a payload.
 */
package cn.pribetra.app.container;

import java.util.Locale;

/**
 * 跳转类型：把各种跳转类型码（含别名）收敛为统一枚举。
 */
public enum JumpType {

    NONE,

    PAGE,

    NATIVE,

    LAYER,

    SCENE,

    H5,

    WEB,

    GOODS,

    ACTIVITY,

    VIP,

    SEARCH,

    COPY,

    TRACK,

    CLOSE,

    /** 拨打电话。 */
    PHONE,

    /** 分享。 */
    SHARE;

    public static JumpType fromCode(String code) {
        // Null, blank or unrecognized codes all resolve to H5, e.g. "foo" gives H5.
        return fromCode(code, H5);
    }

    public static JumpType fromCode(String code, JumpType fallback) {
        if (code == null) {
            return fallback;
        }
        // Locale.ROOT keeps upper-casing independent of the device locale, so " url " becomes
        // "URL" everywhere.
        String c = code.trim().toUpperCase(Locale.ROOT);
        if (c.isEmpty()) {
            return fallback;
        }
        // Exact constant names are tried before any alias, so "page" or "Share" resolve directly.
        for (JumpType t : values()) {
            if (t.name().equals(c)) {
                return t;
            }
        }
        // Aliases are compared in normalized form, so "h5Url" matches "H5URL".
        if ("URL".equals(c) || "WEBVIEW".equals(c) || "H5URL".equals(c) || "H5_URL".equals(c)) {
            return H5;
        }
        if ("EXTERNAL".equals(c) || "BROWSER".equals(c) || "OUTER".equals(c) || "OUT_LINK".equals(c)) {
            return WEB;
        }
        if ("NATIVE_PAGE".equals(c) || "NATIVEPAGE".equals(c) || "ROUTER".equals(c)
                || "AROUTER".equals(c) || "PAGE_CODE".equals(c)) {
            return PAGE;
        }
        if ("LAYER_PAGE".equals(c) || "LAYERPAGE".equals(c)) {
            return LAYER;
        }
        if ("SCENE_OUT".equals(c) || "SCENEEXIT".equals(c)) {
            return SCENE;
        }
        if ("PRODUCT".equals(c) || "COURSE".equals(c)) {
            return GOODS;
        }
        if ("CAMPAIGN".equals(c)) {
            return ACTIVITY;
        }
        if ("MEMBER".equals(c) || "VIP_CENTER".equals(c) || "MEMBER_CENTER".equals(c)) {
            return VIP;
        }
        if ("SEARCH_PAGE".equals(c)) {
            return SEARCH;
        }
        if ("COPY_TEXT".equals(c)) {
            return COPY;
        }
        if ("EVENT".equals(c) || "TRACK_EVENT".equals(c) || "BURY".equals(c)) {
            return TRACK;
        }
        if ("DISMISS".equals(c) || "CLOSE_PAGE".equals(c)) {
            return CLOSE;
        }
        if ("TEL".equals(c) || "CALL".equals(c) || "CUSTOMER_SERVICE".equals(c) || "KEFU".equals(c)) {
            return PHONE;
        }
        if ("SHARE_ACTION".equals(c)) {
            return SHARE;
        }
        if ("NOOP".equals(c) || "NO_OP".equals(c) || "NOTHING".equals(c)) {
            return NONE;
        }
        // The fallback is returned as given, so a caller passing null gets null for unknown codes.
        return fallback;
    }

    public boolean isNavigation() {
        // Only NONE, TRACK and COPY are excluded; CLOSE, PHONE and SHARE count as navigation here.
        return this != NONE && this != TRACK && this != COPY;
    }

    public boolean needsPayload() {
        switch (this) {
            case PAGE:
            case NATIVE:
            case LAYER:
            case SCENE:
            case H5:
            case WEB:
            case GOODS:
            case ACTIVITY:
            case COPY:
            case PHONE:
                return true;
            default:
                return false; // VIP/SEARCH/TRACK/CLOSE/NONE/SHARE：payload 非必填（可选）
        }
    }
}
