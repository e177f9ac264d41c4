/*
 * Configures EmojiCompat to read its emoji metadata from a font bundled in the app's assets, on a
 * newly started thread instead of the caller's. The config hands a loader to the superclass. When
 * EmojiCompat asks that loader to load, it starts a thread running a task that builds the metadata
 * repository from the asset. The task then reports the repository, or any Throwable thrown while
 * building or delivering it, through the callback EmojiCompat supplied.
 */
package app.emojicompat;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.emoji.text.EmojiCompat;
import androidx.emoji.text.MetadataRepo;

import androidx.core.util.Preconditions;

public class BackgroundEmojiConfig extends EmojiCompat.Config {

    public BackgroundEmojiConfig(@NonNull Context context) {
        super(new ThreadRepoLoader(context));
    }

    private static class ThreadRepoLoader implements EmojiCompat.MetadataRepoLoader {
        private final Context appContext;

        ThreadRepoLoader(@NonNull Context context) {
            // The loader outlives this constructor call, so it keeps the application context
            // rather than the passed one, which could be a shorter-lived context such as an
            // Activity.
            appContext = context.getApplicationContext();
        }

        @Override
        @RequiresApi(19)
        public void load(@NonNull final EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
           // A null callback fails here with a NullPointerException on the calling thread, before
           // any thread is started.
           Preconditions.checkNotNull(loaderCallback,
                    "loaderCallback cannot be null");

            /**
             * FontLoadTask: do the actual metadata loading in a Runnable() run on
             * a separate thread.
             * callback: handle the loading result when processing work is finished
             */
            final FontLoadTask task = new FontLoadTask(appContext, loaderCallback);
            Thread thread = new Thread(task);
            // As a non-daemon thread, it keeps the JVM alive until loading finishes, even if all
            // other non-daemon threads have ended.
            thread.setDaemon( false );
            thread.start();
        }
    }

    @RequiresApi(19)
    private static class FontLoadTask implements Runnable {
        private final Context context;
        private final EmojiCompat.MetadataRepoLoaderCallback callback;

         FontLoadTask(Context context, EmojiCompat.MetadataRepoLoaderCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // Reading the asset font and parsing its metadata happens here, off the thread
                // that called load.
                final MetadataRepo repo = MetadataRepo
                        .create(context.getAssets(),
                        		"NotoColorEmojiCompat.ttf"   );

                callback.onLoaded(repo);
            } catch (Throwable t) {
                callback.onFailed(t);
            }
        }
    }
}
