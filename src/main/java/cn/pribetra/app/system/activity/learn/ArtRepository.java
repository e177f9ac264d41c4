/*
 * Stores saved artwork records as one JSON array string in a private preferences file. saveArtwork
 * builds a record stamped with the current time and writes it ahead of the existing ones.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's saved artworks (exported long images, pages, squares and print PDFs), newest first,
 * kept in the app's preferences.
 */
final class ArtRepository {
    static final String PREFS = "doc_artworks";
    static final String KEY = "works";

    private ArtRepository() {
    }

    static void saveArtwork(Context context, String title, String kind, String filePath,
                            int width, int height, int pageCount) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A stored string that fails to parse throws JSONException to the caller, and nothing is
        // written.
        JSONArray old = new JSONArray(prefs.getString(KEY, "[]"));
        JSONArray works = new JSONArray();
        works.put(new JSONObject().put("title", title).put("kind", kind).put("path", filePath)
                .put("width", width).put("height", height).put("pageCount", pageCount)
                .put("savedAt", System.currentTimeMillis()));
        // Copying the old entries after the new one keeps the array newest first. Nothing is
        // removed, so saving the same path twice keeps both entries.
        for (int i = 0; i < old.length(); i++) works.put(old.get(i));
        prefs.edit().putString(KEY, works.toString()).apply();
    }
}
