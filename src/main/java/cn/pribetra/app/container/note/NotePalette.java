package cn.pribetra.app.container.note;

import java.util.Locale;

/**
 * Lookup tables for note colors and kind names. Pure-Java color mapping
 * (no Android API); unknown names fall back to fixed defaults.
 */
public final class NotePalette {
    /**
     * Each fallback must be an entry of its KINDS array, because pick returns it as a normalized
     * kind.
     */
    public static final String PAPER_FALLBACK = "lined";
    public static final String CAPTURE_FALLBACK = "none";
    public static final String JITTER_FALLBACK = "natural";

    /** Default ink black #17140F. */
    public static final int INK_BLACK = 0xFF17140F;
    private NotePalette() {
    }

    /** Named pen colors; null or unknown names fall back to ink black. */
    public static int penColor(String name) {
        // Names are trimmed and case-insensitive.
        if (name == null) {
            return INK_BLACK;
        }
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "blueblack":
                return 0xFF12377F;
            case "blue":
                return 0xFF1A3F9F;
            case "red":
                return 0xFFA51E1E;
            case "green":
                return 0xFF2F6B3A;
            case "yellow":
                return 0xFFD9A400;
            case "orange":
                return 0xFFEA8C2E;
            case "pink":
                return 0xFFF2A6C0;
            case "white":
                return 0xFFF7F7F7;
            case "graphite":
                return 0xFF4A4A4A;
            default:
                return INK_BLACK;
        }
    }

    /** Normalize a paper kind name; unknown or null falls back to {@code lined}. */
    public static String paperKind(String raw) {
        return pick(PAPER_KINDS, raw, PAPER_FALLBACK);
    }

    /**
     * Grid and stripe are accepted, but paperTint gives them the lined tint.
     */
    public static final String[] PAPER_KINDS = {"lined", "grid", "plain", "dark", "tissue", "stripe"};

    public static final String[] CAPTURE_KINDS = {"none", "photo"};

    public static final String[] JITTER_KINDS = {"neat", "natural", "loose"};

    /** Paper tint color for the page fill. */
    public static int paperTint(String raw) {
        switch (paperKind(raw)) {
            case "tissue":
                return 0xFFF6F4EE;
            case "dark":
                return 0xFF123B2C;
            case "plain":
                return 0xFFEDEAE2;
            case "lined":
            default:
                return 0xFFF2EFE8;
        }
    }

    /** Red margin-rule color (AARRGGBB). */
    public static int redLineColor(String raw) {
        // Dark paper gets a paler pink at lower alpha (0x55 versus 0x88).
        return "dark".equals(paperKind(raw)) ? 0x55F2A6C0 : 0x88DA7474;
    }

    /** Ruling color for ruled papers (AARRGGBB, low contrast). */
    public static int gridLineColor(String raw, boolean vertical) {
        boolean dark = "dark".equals(paperKind(raw));
        // On light paper, vertical rulings are fainter than horizontal ones.
        return dark ? (vertical ? 0x33FFFFFF : 0x40FFFFFF)
                : (vertical ? 0x33C8D0E2 : 0x66A4B2D3);
    }

    /** Highlighter-pen fill colors (semi-transparent). */
    public static int highlightColor(String name) {
        // 0 is fully transparent, so null, none and unknown names draw no highlight.
        if (name == null) {
            return 0;
        }
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "yellow":
                return 0x96FFF176;
            case "green":
                return 0x8296E6A0;
            case "pink":
                return 0x8AF8BBD0;
            case "none":
            default:
                return 0;
        }
    }

    /** Clamp a paper-grain strength to the safe range [0, 0.6]. */
    public static float clampGrain(float grain) {
        // NaN gives the 0.2 default rather than 0.
        if (Float.isNaN(grain)) {
            return 0.2f;
        }
        return grain < 0f ? 0f : (grain > 0.6f ? 0.6f : grain);
    }

    public static String captureKind(String raw) {
        return pick(CAPTURE_KINDS, raw, CAPTURE_FALLBACK);
    }

    public static String jitterKind(String raw) {
        return pick(JITTER_KINDS, raw, JITTER_FALLBACK);
    }

    /**
     * Returns the array's own string, so results can be compared with equals.
     */
    private static String pick(String[] accepted, String raw, String fallback) {
        if (raw == null) {
            return fallback;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        for (String item : accepted) {
            if (item.equals(normalized)) {
                return item;
            }
        }
        return fallback;
    }
}
