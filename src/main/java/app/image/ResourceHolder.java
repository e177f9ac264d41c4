package app.image;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

/**
 * A {@link Resource} that simply wraps objects without doing any pooling or other fancy logic.
 */
public class ResourceHolder<T> implements Resource<T> {
    protected final T value;

    public ResourceHolder(@NonNull T value) {
        // Null is rejected here, so get() never returns null.
        this.value = Preconditions.checkNotNull(value);
    }

    @NonNull
    @Override
    public final T get() {
        return value;
    }

    @NonNull
    @Override
    public Class<T> getResourceClass() {
        // Gives the runtime class of the value, which may be a subclass of T.
        return (Class<T>) value.getClass();
    }

    @Override
    public final int getSize() {
        // Every holder counts as size 1, whatever the value's real size.
        return 1;
    }

    /**
     * The wrapped value stays usable after recycle.
     */
    @Override
    public void recycle() {
        // Do nothing.
    }
}
