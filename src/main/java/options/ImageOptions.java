/*
 * Adds one Glide option that sets the same drawable for loading and failure.
 */
package options;

import androidx.annotation.DrawableRes;

import com.bumptech.glide.request.BaseRequestOptions;

/**
 * Glide request options with one default picture, shown while loading and when loading fails.
 */
public class ImageOptions extends BaseRequestOptions<ImageOptions> {
    public ImageOptions defaultImage(@DrawableRes int resourceId) {
        // One resource id serves as both the placeholder and the error image, and the chained call
        // keeps the ImageOptions type.
        return placeholder(resourceId).error(resourceId);
    }
}
