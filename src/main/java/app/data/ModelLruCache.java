package app.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Queue;

import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

/**
 * LRU cache of values keyed by a model plus target width and height.
 *
 * <p>Lookup keys are pooled; a key goes back to the pool after a lookup or
 * when its entry is evicted.
 *
 * @param <A> model type
 * @param <B> cached value type
 */
public class ModelLruCache<A, B>
{
    private final LruCache<ModelKey<A>, B> cache;

    /**
     * Creates a key-model cache with the given maximum size.
     *
     * @param size maximum cache size used by underlying LRU implementation
     */
    public ModelLruCache(long size)
    {
        cache = new LruCache<ModelKey<A>, B>(size)
        {
            @Override
            protected void onItemEvicted(@NonNull ModelKey<A> key, @Nullable B value)
            {
                // The evicted key is no longer held by the cache, so it can go back to the pool.
                key.release();
            }
        };
    }

    /**
     * Retrieves a cached value for the given model/dimensions key.
     *
     * @param model source model object
     * @param width target width in pixels
     * @param height target height in pixels
     * @return cached value or {@code null} if no entry exists
     */
    @Nullable
    public B get(A model, int width, int height)
    {
        ModelKey<A> key = ModelKey.obtain(model, width, height);

        B result = cache.get(key);

        // The cache does not keep the lookup key, so it is returned to the pool at once.
        key.release();

        return result;
    }

    /**
     * Stores a value for the given model/dimensions key.
     *
     * @param model source model object
     * @param width target width in pixels
     * @param height target height in pixels
     * @param value value to cache
     */
    public void put(A model, int width, int height, B value)
    {
        // This key stays owned by the cache until eviction, so it is not released here.
        ModelKey<A> key = ModelKey.obtain(model, width, height);

        cache.put(key, value);
    }

    /**
     * Internal pooled key for model identity plus target dimensions.
     *
     * <p>Equality depends on width/height and model equality.
     *
     * @param <A> model object type
     */
    @VisibleForTesting
    static final class ModelKey<A>
    {
        /**
         * A single static pool is shared by every cache and type argument, so each access is
         * synchronized.
         */
        private static final Queue<ModelKey<?>> keyPool = Util.createQueue(0);

        private int width;
        private int height;
        private A model;

        /**
         * Obtains a pooled key instance initialized with the provided values.
         *
         * <p>If pool is empty, a new key instance is allocated.
         *
         * @param model source model instance
         * @param width target width in pixels
         * @param height target height in pixels
         * @param <A> model object type
         * @return initialized pooled key
         */
        @SuppressWarnings("unchecked")
        static <A> ModelKey<A> obtain(A model, int width, int height)
        {
            ModelKey<A> result;

            synchronized (keyPool)
            {
                result = (ModelKey<A>) keyPool.poll();
            }

            if (result == null)
            {
                result = new ModelKey<A>();
            }

            // Every field is overwritten, so a reused key keeps no values from its earlier use.
            result.init(model, width, height);

            return result;
        }

        private ModelKey()
        {
            // Intentionally empty
        }

        private void init(A model, int width, int height)
        {
            this.model = model;
            this.width = width;
            this.height = height;
        }

        /**
         * Returns this key instance to pool for reuse.
         */
        @SuppressWarnings("unchecked")
        public void release()
        {
            // The key must not be used after this, because a later obtain may reinitialize it.
            synchronized (keyPool)
            {
                keyPool.offer(this);
            }
        }

        /**
         * Two keys are equal if model/dimensions are equal.
         */
        @Override
        public boolean equals(Object o)
        {
            boolean result = false;

            if (o instanceof ModelKey)
            {
                ModelKey<?> other = (ModelKey<?>) o;
                // model must be non-null, since its equals is called directly.
                result =
                (
                    width == other.width
                    &&
                    height == other.height
                    &&
                    model.equals(other.model)
                );
            }

            return result;
        }

        /**
         * Computes hash from width, height, and model.
         */
        @Override
        public int hashCode()
        {
            int result = height;

            result = result * 31 + width;
            // Example: height 2, width 3 and model hash 5 give (2*31+3)*31+5 = 2020.
            result = result * 31 + model.hashCode();

            return result;
        }
    }
}
