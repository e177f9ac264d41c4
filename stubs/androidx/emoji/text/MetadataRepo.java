/*
 * create only totals the asset's bytes and builds a Typeface; the library's create also parses the
 * font's emoji metadata.
 */
package androidx.emoji.text;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for androidx.emoji's MetadataRepo (androidx.emoji is served by no registry here):
 * the emoji font read from the app's assets. Creating it fails when the font can't be read.
 */
public final class MetadataRepo {
    private final Typeface typeface;
    private final int fontSize;

    private MetadataRepo(Typeface typeface, int fontSize) {
        this.typeface = typeface;
        this.fontSize = fontSize;
    }

    public static MetadataRepo create(AssetManager assetManager, String assetPath) throws IOException {
        int size = 0;
        try (InputStream in = assetManager.open(assetPath)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) size += n;
        }
        return new MetadataRepo(Typeface.createFromAsset(assetManager, assetPath), size);
    }

    public Typeface getTypeface() {
        return typeface;
    }

    int getFontSize() {
        return fontSize;
    }
}
