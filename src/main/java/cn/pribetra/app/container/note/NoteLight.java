/*
 * Turns a lighting kind name and a strength into shading values. Every method normalizes the name
 * through kind, so null or unknown names act as top. Strength is clamped to 0..1, and NaN counts
 * as 0. flat turns off shadow, contrast and band, and only window and lamp give a spot alpha. spot
 * and shadowBand add seeded noise, so one seed always gives the same result.
 */
package cn.pribetra.app.container.note;

import java.util.Locale;

public final class NoteLight {
    public static final float MAX = 1f;
    public static final float DEFAULT_STRENGTH = 0.35f;

    public static final String KIND_TOP = "top";
    public static final String KIND_SIDE = "side";
    public static final String KIND_SLANT = "slant";
    public static final String KIND_WINDOW = "window";
    public static final String KIND_LAMP = "lamp";
    public static final String KIND_FLAT = "flat";

    // 'flat' disables shading; unknown kinds fall back to 'top'.
    public static final String[] KINDS = {KIND_TOP, KIND_SIDE, KIND_SLANT,
        KIND_WINDOW, KIND_LAMP, KIND_FLAT};

    private NoteLight() {
    }

    public static float clamp(float strength) {
        if (Float.isNaN(strength)) {
            return 0f;
        }
        return strength < 0f ? 0f : (strength > MAX ? MAX : strength);
    }

    public static String kind(String raw) {
        if (raw == null) {
            return KIND_TOP;
        }
        // Matching ignores case and surrounding whitespace, and Locale.ROOT keeps lower-casing the
        // same whatever the device language.
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        for (String candidate : KINDS) {
            if (candidate.equals(normalized)) {
                return candidate;
            }
        }
        return KIND_TOP;
    }

    public static float gradientDeg(String raw) {
        // side and flat both map to 0 degrees.
        switch (kind(raw)) {
            case KIND_TOP:
                return 90f;
            case KIND_SIDE:
                return 0f;
            case KIND_SLANT:
                return 35f;
            case KIND_WINDOW:
                return 60f;
            case KIND_LAMP:
                return 15f;
            case KIND_FLAT:
                return 0f;
            default:
                return 90f;
        }
    }

    public static int shadowAlpha(float strength, String raw) {
        String kind = kind(raw);
        float value = clamp(strength);
        if (KIND_FLAT.equals(kind)) {
            return 0;
        }
        // Strength 0.35 gives round(10.5) = 11. The 26 cap takes effect from a strength of about
        // 0.88 upward.
        int alpha = Math.round(value * 30f);
        return alpha > 26 ? 26 : alpha;
    }

    public static int contrastAlpha(float strength, String raw) {
        String kind = kind(raw);
        // window and lamp use base 34 and other kinds use 26: strength 0.35 on window gives
        // round(11.9) = 12.
        float baseAlpha = KIND_FLAT.equals(kind)
                ? 0f : (KIND_WINDOW.equals(kind) || KIND_LAMP.equals(kind) ? 34f : 26f);
        float value = clamp(strength);
        int alpha = Math.round(baseAlpha * value);
        return alpha > 40 ? 40 : alpha;
    }

    public static int spotAlpha(float strength, String raw) {
        String kind = kind(raw);
        // Spot light is only visible for window and lamp lights.
        if (!KIND_WINDOW.equals(kind) && !KIND_LAMP.equals(kind)) {
            return 0;
        }
        float value = clamp(strength);
        int alpha = Math.round(value * 46f);
        return alpha > 52 ? 52 : alpha;
    }

    public static float[] spot(float strength, long seed) {
        float value = clamp(strength);
        // blend runs from 0.6 to 1.0, so stronger light lets x stray up to 0.28 from 0.5 and y up
        // to 0.26 from 0.42, because fbm stays within ±1.
        float blend = 0.6f + value * 0.4f;
        float jx = 0.5f + NoteNoise.jitter(seed + 9101L, 0.31f, 0.28f) * blend;
        float jy = 0.42f + NoteNoise.jitter(seed + 9203L, 0.47f, 0.26f) * blend;
        // The radius ignores strength and lies between 0.45 and 0.75.
        float r = 0.45f + (NoteNoise.fbm(seed + 9311L, 0.29f, 2) * 0.5f + 0.5f) * 0.3f;
        return new float[]{jx, jy, Math.min(0.85f, r)};
    }

    public static float[] shadowBand(float strength, String raw, long seed) {
        String kind = kind(raw);
        float value = clamp(strength);
        if (KIND_FLAT.equals(kind) || value < 0.05f) {
            return new float[]{1f, 1f};
        }
        float base = 0.55f + NoteNoise.jitter(seed + 9403L, 0.53f, 0.12f);
        float near = Math.max(0.35f, base);
        // With base 0.55 and strength 0.35, near is 0.55 and far is 0.8875. With base 0.67 and
        // strength 1, far reaches 1.17 and is capped at 1.05.
        float far = Math.min(1.05f, base + 0.25f + value * 0.25f);
        return new float[]{near, far};
    }
}
