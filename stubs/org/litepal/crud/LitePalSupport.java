package org.litepal.crud;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LitePal's record base class (LitePal is served by no registry here): a record's
 * non-transient fields are kept as JSON, one list per class, in the app's preferences.
 * Conditions are the simple "field = ?" form with one argument, as the app writes them.
 */
public class LitePalSupport {
    private static final String PREFS = "litepal_records";
    private static final Gson GSON = new Gson();

    /** Replaces the stored records matching the conditions with this one, or adds it when none match. */
    public boolean saveOrUpdate(String... conditions) {
        synchronized (LitePalSupport.class) {
            JsonArray rows = rows(getClass());
            JsonElement me = GSON.toJsonTree(this);
            boolean replaced = false;
            JsonArray out = new JsonArray();
            for (JsonElement row : rows) {
                if (matches(row, conditions)) {
                    // Only the first match is swapped for this record and later matches are
                    // dropped, so several matching rows shrink to one, where LitePal's
                    // saveOrUpdate updates each matching row and keeps them all; the method also
                    // always returns true, while LitePal returns false when the save fails.
                    if (!replaced) out.add(me);
                    replaced = true;
                } else {
                    out.add(row);
                }
            }
            if (!replaced) out.add(me);
            store(getClass(), out);
            return true;
        }
    }

    public static <T> List<T> readAll(Class<T> modelClass) {
        synchronized (LitePalSupport.class) {
            List<T> list = new ArrayList<>();
            for (JsonElement row : rows(modelClass)) list.add(GSON.fromJson(row, modelClass));
            return list;
        }
    }

    public static int deleteMatching(Class<?> modelClass, String... conditions) {
        synchronized (LitePalSupport.class) {
            JsonArray out = new JsonArray();
            int removed = 0;
            for (JsonElement row : rows(modelClass)) {
                if (matches(row, conditions)) removed++;
                else out.add(row);
            }
            store(modelClass, out);
            return removed;
        }
    }

    /** No conditions match every record; "field = ?" matches when the field's value equals the argument. */
    private static boolean matches(JsonElement row, String... conditions) {
        if (conditions == null || conditions.length == 0) return true;
        String field = conditions[0].split("=")[0].trim();
        String arg = conditions.length > 1 ? conditions[1] : null;
        JsonObject o = row.getAsJsonObject();
        JsonElement v = o.get(field);
        String value = v == null || v.isJsonNull() ? null : v.getAsString();
        return value == null ? arg == null : value.equals(arg);
    }

    private static SharedPreferences prefs() {
        return LitePal.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JsonArray rows(Class<?> modelClass) {
        String raw = prefs().getString(modelClass.getName(), "[]");
        return JsonParser.parseString(raw).getAsJsonArray();
    }

    private static void store(Class<?> modelClass, JsonArray rows) {
        prefs().edit().putString(modelClass.getName(), rows.toString()).apply();
    }
}
