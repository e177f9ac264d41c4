/*
 * Holds a Rect and a label, both set only by the constructor.
 */
package model;

import android.graphics.Rect;

public final class BoundsInfo {
    private Rect bounds;
    private String label;

    public BoundsInfo(Rect bounds, String label) {
        this.bounds = bounds;
        this.label = label;
    }
}
