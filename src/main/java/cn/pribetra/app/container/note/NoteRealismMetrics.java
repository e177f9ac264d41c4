package cn.pribetra.app.container.note;

/**
 * Objective realism metrics for the note's generative look.
 *
 * <p>Scores the PARAMETER distributions these modules emit (and the shape of the templates),
 * NOT pixels. Every function is PURE — same inputs always give the same number, no Context, no
 * Bitmap, no Random — so the metric itself is deterministic.
 *
 * <p>What a human perceives as "hand-drawn" / "not machine-printed" is this kind of
 * non-uniformity: a stiff grid (constant index, constant spacing, uniform strength, perfect
 * polygons) makes the relevant metric collapse towards 0.
 */
public final class NoteRealismMetrics {

    /** Retrace: minimum variation of the per-pass offset. */
    public static final float MIN_RETRACE_INDEX_VARIATION = 0.15f;
    /** Retrace: minimum spread of inter-copy spacing. */
    public static final float MIN_RETRACE_SPACING_SPREAD = 0.5f;
    /** Strength: minimum std of the per-stroke ALPHA factor. */
    public static final float MIN_STROKE_ALPHA_STD = 0.015f;
    /** Strength: minimum std of the per-stroke WIDTH factor. */
    public static final float MIN_STROKE_WIDTH_STD = 0.03f;
    /** Template shape: minimum irregularity of segment lengths. */
    public static final float MIN_TEMPLATE_IRREGULARITY = 0.05f;

    private NoteRealismMetrics() {
    }

    // ─── generic statistics (pure) ────────────────────────────────────────────

    public static float mean(float[] a) {
        // A null or empty array gives 0.
        if (a == null || a.length == 0) return 0f;
        float s = 0f;
        for (float v : a) s += v;
        return s / a.length;
    }

    public static float variance(float[] a) {
        if (a == null || a.length == 0) return 0f;
        float m = mean(a);
        float s = 0f;
        for (float v : a) {
            float d = v - m;
            s += d * d;
        }
        // This is population variance, dividing by n rather than n-1.
        return s / a.length;
    }

    public static float std(float[] a) {
        // For example, {1, 3} has variance 1 and std 1.
        return (float) Math.sqrt(variance(a));
    }

    /** max - min of the samples. 0 for an empty or null array. */
    public static float spread(float[] a) {
        if (a == null || a.length == 0) return 0f;
        float lo = a[0];
        float hi = a[0];
        for (float v : a) {
            if (v < lo) lo = v;
            if (v > hi) hi = v;
        }
        return hi - lo;
    }

    /**
     * The mean absolute first difference of a sequence: how much each sample DIFFERS from the
     * previous one, on average. A constant sequence gives 0; 0 for fewer than 2 samples.
     */
    public static float meanAbsDiff(float[] a) {
        if (a == null || a.length < 2) return 0f;
        float s = 0f;
        for (int i = 1; i < a.length; i++) s += Math.abs(a[i] - a[i - 1]);
        // For example, {1, 3, 2} gives (2 + 1) / 2 = 1.5.
        return s / (a.length - 1);
    }

    // ─── retrace (PURE — calls NoteRetrace.passDx) ──────────────────

    /**
     * How much the per-pass offset {@code passDx} VARIES across consecutive copies (at least 2
     * passes): its mean absolute first difference.
     */
    public static float retraceIndexVariation(long seed, int passIndex, int dyPx, int totalPasses) {
        // Two copies are always sampled, so at least one difference exists.
        int n = Math.max(2, totalPasses);
        float[] dx = new float[n];
        // passIndex stays fixed while the copy index varies.
        for (int i = 0; i < n; i++) dx[i] = NoteRetrace.passDx(seed, i, passIndex, dyPx);
        return meanAbsDiff(dx);
    }

    /**
     * Uneven spacing between consecutive copies: the spread of the distance between
     * {@code pos(i) = nominal*i + passDx(i)} and {@code pos(i+1)}, with {@code nominal = dyPx*1.1}.
     * A perfectly even step gives 0.
     */
    public static float retraceSpacingSpread(long seed, int passIndex, int dyPx, int totalPasses) {
        int n = Math.max(2, totalPasses);
        // Each gap equals nominal + passDx(i+1) - passDx(i). The nominal part therefore cancels in
        // the spread, which depends only on passDx differences. For example, dyPx 10 gives nominal
        // 11.
        float nominal = dyPx * 1.1f;
        float[] gaps = new float[n - 1];
        for (int i = 0; i < n - 1; i++) {
            float gi = nominal * i + NoteRetrace.passDx(seed, i, passIndex, dyPx);
            float gj = nominal * (i + 1) + NoteRetrace.passDx(seed, i + 1, passIndex, dyPx);
            gaps[i] = gj - gi;
        }
        return spread(gaps);
    }

    // ─── strength (PURE — per-stroke multipliers) ───────

    /** Per-stroke ALPHA multiplier in about 0.86..1.0. */
    public static float strokeAlphaFactor(long seed, int strokeIndex) {
        // If the fbm value v is in -1..1, the factor is (v*0.5+0.5)*0.14+0.86, which lands in
        // 0.86..1.0.
        return (NoteNoise.fbm(seed + 1301L, strokeIndex * 0.47f, 2) * 0.5f + 0.5f) * 0.14f + 0.86f;
    }

    /**
     * Per-stroke WIDTH multiplier in about 0.82..1.18, boosted ×1.35 for stroke 0 and stroke
     * {@code totalStrokes - 2}.
     */
    public static float strokeWidthFactor(long seed, int strokeIndex, int totalStrokes) {
        float f = (NoteNoise.fbm(seed + 41L, strokeIndex * 0.61f, 2) * 0.5f + 0.5f) * 0.36f + 0.82f;
        // The upper bound becomes 1.18×1.35 ≈ 1.59. When totalStrokes is 2, both conditions hit
        // stroke 0, and it is boosted only once.
        if (strokeIndex == 0 || strokeIndex == totalStrokes - 2) f *= 1.35f;
        return f;
    }

    // ─── template shape irregularity ──────────────────────────────────────────

    /**
     * How irregular a template's segment lengths are: (max - min) / mean over every segment of
     * every shape with at least two points. A perfectly uniform resample gives 0. Returns 0 for
     * an empty template.
     */
    public static float templateIrregularity(NoteTemplate t) {
        if (t == null || t.shapeCount() == 0) return 0f;
        int total = 0;
        // A shape of n points has n-1 segments. For example, 5 floats hold 2 points and yield 1
        // segment, since the odd value is ignored.
        for (float[] c : t.shapes) if (c != null && c.length >= 4) total += c.length / 2 - 1;
        if (total <= 0) return 0f;
        float[] lens = new float[total];
        int k = 0;
        for (float[] c : t.shapes) {
            if (c == null || c.length < 4) continue;
            for (int j = 0; j + 3 < c.length; j += 2) {
                lens[k++] = (float) Math.hypot(c[j + 2] - c[j], c[j + 3] - c[j + 1]);
            }
        }
        float m = mean(lens);
        // For example, lengths {1, 2, 3} give 2 / 2 = 1.0. If every segment has zero length, the
        // result is 0.
        return m <= 0f ? 0f : spread(lens) / m;
    }
}
