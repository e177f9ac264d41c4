/*
 * Builds the intent that opens the scene picker and stores the chosen scene codes in private
 * SharedPreferences as one comma-joined string. saveSceneCodes trims, drops blanks and removes
 * duplicates before writing. getSceneCodes reads the string back through readCodes and splitCodes,
 * which apply the same cleanup. Any read failure or empty result comes back as null rather than an
 * empty list.
 */
package app.study;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.pribetra.app.system.activity.learn.DocScenePickActivity;
import cn.pribetra.app.uilts.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 「按场景」选择页的入口，以及已选场景码的读写。
 */
public final class DocScenePicks {

    /**
     * The save and read methods do not check codes against this array.
     */
    public static final String[] SCENE_CODES = {"mnemo", "checklist", "mindmap", "template", "notes"};

    public static Intent newPickIntent(Context context) {
        Intent intent = new Intent(context, DocScenePickActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Returns null when nothing is stored or the stored value contains no usable code. For
     * example, " , ," produces null, not an empty list.
     */
    public static List<String> getSceneCodes(Context context) {
        String raw = readCodes(context);
        if (raw == null) {
            return null;
        }
        List<String> parts = splitCodes(raw);
        return parts.isEmpty() ? null : parts;
    }

    private static SharedPreferences getPrefs(Context context) {
        // Prefers the application context and falls back to the given one if that is null.
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        return app.getSharedPreferences("analyze_doc_scene_pick", Context.MODE_PRIVATE);
    }

    /**
     * A null context, a missing or blank value, or any thrown error all yield null.
     */
    private static String readCodes(Context context) {
        if (context == null) {
            return null;
        }
        try {
            SharedPreferences prefs = getPrefs(context);
            String raw = prefs.getString("codes", null);
            if (raw == null) {
                return null;
            }
            String trimmed = raw.trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Throwable t) {
            return null;
        }
    }

    public static void saveSceneCodes(Context context, Collection<String> codes) {
        if (context == null) {
            return;
        }
        // Keeps the first occurrence in input order. For example, [" notes", "notes", null,
        // "mindmap"] is saved as "notes,mindmap".
        List<String> normalized = new ArrayList<>();
        if (codes != null) {
            for (String c : codes) {
                if (c == null) {
                    continue;
                }
                String t = c.trim();
                if (!t.isEmpty() && !normalized.contains(t)) {
                    normalized.add(t);
                }
            }
        }
        try {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            // Saving an empty or null collection removes the key, so a later getSceneCodes returns
            // null.
            if (normalized.isEmpty()) {
                editor.remove("codes");
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < normalized.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(normalized.get(i));
                }
                editor.putString("codes", sb.toString());
            }
            // apply writes asynchronously. Any error is logged, not thrown.
            editor.apply();
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    /**
     * Uses the same trimming and de-duplication as saving, so a stored "a,,a " becomes [a].
     */
    private static List<String> splitCodes(String raw) {
        List<String> out = new ArrayList<>();
        String[] segs = raw.split(",");
        for (String seg : segs) {
            String t = seg.trim();
            if (!t.isEmpty() && !out.contains(t)) {
                out.add(t);
            }
        }
        return out;
    }
}
