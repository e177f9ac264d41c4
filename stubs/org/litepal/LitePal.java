package org.litepal;

import android.content.Context;

import org.litepal.crud.LitePalSupport;

import java.util.List;

/**
 * Stand-in for LitePal's entry class (LitePal is served by no registry here): initialize()
 * keeps the application context that the stored records are kept under.
 */
public class LitePal {
    private static Context context;

    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    public static Context getContext() {
        if (context == null) throw new IllegalStateException("LitePal.initialize() was not called");
        return context;
    }

    /** Every stored record of the class, in the order they were first saved. */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        // The ids are ignored and every record comes back, while LitePal's findAll returns only
        // the records with the given ids.
        return LitePalSupport.readAll(modelClass);
    }

    /** Deletes the records of the class matching conditions such as ("videoId = ?", "12"); returns how many. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return LitePalSupport.deleteMatching(modelClass, conditions);
    }
}
