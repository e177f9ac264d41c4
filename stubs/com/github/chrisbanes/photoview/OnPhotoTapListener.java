// Stand-in for the PhotoView library (no registry serves it): the called member only.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** x, y: tap position as a fraction (0..1) of the view's width and height. */
    void onPhotoTap(ImageView view, float x, float y);
}
