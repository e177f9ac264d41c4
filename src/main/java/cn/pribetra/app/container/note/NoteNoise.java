/*
 * Builds deterministic noise in layers. hash01 mixes a seed and an index into 0..1, value eases
 * between hashes at neighbouring integers, and fbm sums octaves of value. jitter and dropout wrap
 * these for callers.
 */
package cn.pribetra.app.container.note;

public final class NoteNoise {
    private NoteNoise() {
    }

    public static float hash01(long seed, int index) {
        long z = seed * -7046029254386353131L + index * -4658895280553007687L;
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        z = z ^ (z >>> 31);
        // The top 53 bits of the mixed value are scaled into 0..1.
        return (z >>> 11) / 9007199254740992f;
    }

    private static float lattice(long seed, int cell) {
        return hash01(seed, cell) * 2f - 1f;
    }

    public static float value(long seed, float position) {
        float floored = (float) Math.floor(position);
        int cell = (int) floored;
        float t = position - floored;
        // Smoothstep gives C1 continuity at lattice points.
        t = t * t * (3f - 2f * t);
        float a = lattice(seed, cell);
        float b = lattice(seed, cell + 1);
        // Position 2.25 gives t 0.25, eased to 0.15625 between cells 2 and 3.
        return a + (b - a) * t;
    }

    public static float fbm(long seed, float frequency, int octaves) {
        int layers = octaves >= 1 ? (octaves > 6 ? 6 : octaves) : 1;
        float total = 0f;
        float amplitude = 1f;
        float span = 0f;
        float freq = 1f;
        for (int i = 0; i < layers; i++) {
            total += value(seed + i * 7919L, frequency * freq) * amplitude;
            span += amplitude;
            amplitude *= 0.5f; // persistence
            freq *= 2.03f;     // lacunarity
        }
        // Dividing by the summed amplitudes keeps the result within ±1; three octaves sum to 1.75.
        return span <= 0f ? 0f : total / span;
    }

    public static float jitter(long seed, float frequency, float amplitude) {
        return fbm(seed, frequency, 3) * amplitude;
    }

    public static boolean dropout(long seed, int index, float probability) {
        if (probability <= 0f) {
            return false;
        }
        // The XOR gives dropout its own hash stream, apart from hash01 calls that use the same
        // seed.
        return hash01(seed ^ 0x51ED2701ABL, index) < probability;
    }
}
