/*
 * Checks that the cache keys each entry by model, width and height together and that it evicts the
 * least recently used entry once its capacity is exceeded.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ModelLruCacheTest {

    @Test
    public void entriesAreKeyedByModelAndSizeAndTheOldestIsEvicted() {
        // Capacity 2: adding a third entry must evict one of the first two.
        ModelLruCache<String, String> cache = new ModelLruCache<>(2);
        cache.put("a.png", 10, 10, "A");
        assertEquals("A", cache.get("a.png", 10, 10));
        assertNull(cache.get("a.png", 20, 10));

        cache.put("b.png", 10, 10, "B");
        // Reading "a" makes "b" the least recently used entry, so "b" is the one "c" pushes out.
        cache.get("a.png", 10, 10);
        cache.put("c.png", 10, 10, "C");
        assertNull(cache.get("b.png", 10, 10));
        assertEquals("A", cache.get("a.png", 10, 10));
        assertEquals("C", cache.get("c.png", 10, 10));
    }
}
