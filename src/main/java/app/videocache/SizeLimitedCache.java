/*
 * Accepts the cache only while its total size is at most maxSize, whatever the file count. The
 * constructor rejects zero and negative limits.
 */
package app.videocache;

import java.io.File;

public class SizeLimitedCache extends FileDownloader {

    private final long maxSize;

    public SizeLimitedCache(long maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive number!");
        }
        this.maxSize = maxSize;
    }

    @Override
    protected boolean accept(File file, long cacheSize, int cacheCount) {
        return cacheSize <= maxSize;
    }
}
