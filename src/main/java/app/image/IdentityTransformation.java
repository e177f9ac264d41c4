/*
 * A Glide transformation that hands back its input resource unchanged. One shared stateless
 * instance serves every type.
 */
package app.image;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

/**
 * A transformation that does not modify the input in anyway.
 *
 * @param <T> The identity type.
 */
public final class IdentityTransformation<T> implements Transformation<T> {
    private static final Transformation<?> INSTANCE = new IdentityTransformation<>();

    private IdentityTransformation() { }

    @NonNull
    public static <T> IdentityTransformation<T> get() {
        // The unchecked cast holds for any T because the instance has no state and never inspects
        // the resource.
        return (IdentityTransformation<T>) INSTANCE;
    }

    /**
     * Nothing is added to the digest, so applying this does not change any disk cache key.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @NonNull
    @Override
    public Resource<T> transform(
            @NonNull Context context, @NonNull Resource<T> resource, int outWidth, int outHeight) {
        // Returns the same object it received. The target width and height are ignored.
        return resource;
    }
}
