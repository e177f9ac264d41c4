/*
 * Unlike the library, the loader is always called from the constructor, with no choice of load
 * strategy. Its result only sets these fields, and no init callbacks are told.
 */
package androidx.emoji.text;

import androidx.annotation.NonNull;

/**
 * Stand-in for androidx.emoji's EmojiCompat (androidx.emoji is served by no registry here):
 * init() keeps the one instance and asks the config's loader for the emoji metadata; the load
 * state then tells whether the font arrived. Emoji spans are not rebuilt.
 */
public class EmojiCompat {
    public static final int LOAD_STATE_LOADING = 0;
    public static final int LOAD_STATE_SUCCEEDED = 1;
    public static final int LOAD_STATE_FAILED = 2;

    private static volatile EmojiCompat instance;

    private volatile int loadState = LOAD_STATE_LOADING;
    private volatile MetadataRepo metadataRepo;

    private EmojiCompat(Config config) {
        config.metadataLoader.load(new MetadataRepoLoaderCallback() {
            @Override
            public void onLoaded(@NonNull MetadataRepo repo) {
                metadataRepo = repo;
                loadState = LOAD_STATE_SUCCEEDED;
            }

            @Override
            public void onFailed(Throwable throwable) {
                loadState = LOAD_STATE_FAILED;
            }
        });
    }

    /** Creates the one instance from config; later calls keep the first. */
    public static EmojiCompat init(@NonNull Config config) {
        if (instance == null) {
            synchronized (EmojiCompat.class) {
                if (instance == null) instance = new EmojiCompat(config);
            }
        }
        return instance;
    }

    public static EmojiCompat get() {
        if (instance == null) throw new IllegalStateException("EmojiCompat is not initialized.");
        return instance;
    }

    public int getLoadState() {
        return loadState;
    }

    MetadataRepo getMetadataRepo() {
        return metadataRepo;
    }

    public interface MetadataRepoLoader {
        void load(@NonNull MetadataRepoLoaderCallback loaderCallback);
    }

    public abstract static class MetadataRepoLoaderCallback {
        public abstract void onLoaded(@NonNull MetadataRepo metadataRepo);

        public abstract void onFailed(Throwable throwable);
    }

    public abstract static class Config {
        final MetadataRepoLoader metadataLoader;

        protected Config(@NonNull MetadataRepoLoader metadataLoader) {
            this.metadataLoader = metadataLoader;
        }
    }
}
