/*
 * Wraps the app's default SharedPreferences in one lazily created instance, with lenient typed
 * getters and setters that commit synchronously. Most getters read the raw stored object through
 * getRaw and convert it with the static toX helpers. A value stored under one type can therefore
 * be read as another, and any failed read or parse falls back to the caller's default. Each writer
 * opens its own editor and calls commit, so the value is on disk when the call returns.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.pribetra.app.app.HjApplication;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppPreferences {

    private static AppPreferences instance;
    private SharedPreferences prefs;

    /**
     * Accepts a Boolean, a "true" or "false" string in any case with surrounding spaces, or a
     * number. A number is truncated to int first and is true when nonzero, so 0.5 reads as false.
     * Anything else, including null and strings like "yes", yields the default.
     */
    private static boolean toBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) {
            String v = ((String) value).trim();
            if ("true".equalsIgnoreCase(v)) return true;
            if ("false".equalsIgnoreCase(v)) return false;
        }
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return defaultValue;
    }

    /**
     * Numbers are converted with floatValue. Strings are trimmed and parsed, so " 1.5 " gives
     * 1.5f, while "abc" falls back to the default.
     */
    private static float toFloat(Object value, float defaultValue) {
        if (value instanceof Number) return ((Number) value).floatValue();
        if (value instanceof String) {
            try {
                return Float.parseFloat(((String) value).trim());
            } catch (Throwable ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * A stored float or long is truncated by intValue, so 2.9f gives 2. A string must be a plain
     * integer: "2.9" fails to parse and returns the default.
     */
    private static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (Throwable ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * Follows the same rules as toInt but yields a long, so a stored int widens without loss.
     */
    private static long toLong(Object value, long defaultValue) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (Throwable ignored) {
            }
        }
        return defaultValue;
    }

    private AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Creates the instance on first call under the class lock, from the application context
     * returned by HjApplication.getInstance().
     */
    public static AppPreferences getInstance() {
        synchronized (AppPreferences.class) {
            if (instance == null) {
                instance = new AppPreferences(HjApplication.getInstance().getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Takes a snapshot of the whole map and looks up one key. Any exception becomes null, which
     * every caller treats as an absent key and maps to its default.
     */
    private Object getRaw(String key) {
        try {
            Map<String, ?> all = prefs.getAll();
            return all.get(key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return toBoolean(getRaw(key), defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return toFloat(getRaw(key), defaultValue);
    }

    /**
     * A missing or unparsable value reads as 0.
     */
    public int getInt(String key) {
        return getIntOrDefault(key, 0);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        return toInt(getRaw(key), defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return toLong(getRaw(key), defaultValue);
    }

    /**
     * Reads SharedPreferences directly instead of going through getRaw, so a key holding another
     * type throws ClassCastException rather than falling back. The boolean argument is ignored,
     * and a missing key returns a new empty set.
     */
    public Set getStringSet(String key, boolean b) {
        Set<String> iv = new HashSet<>();
        return prefs.getStringSet(key, iv);
    }

    /**
     * Same direct read as getStringSet: a missing key gives "" and the boolean is ignored.
     */
    public String getStringValue(String key, boolean b) {
        return prefs.getString(key, "");
    }

    /**
     * Any stored type is rendered with String.valueOf, so an int 5 reads as "5" and true as
     * "true".
     */
    public String getStringOrEmpty(String key) {
        Object v = getRaw(key);
        return v == null ? "" : String.valueOf(v);
    }

    /**
     * A stored empty string is returned as is; only an absent key yields defaultValue.
     */
    public String getStringOrDefault(String key, String defaultValue) {
        Object v = getRaw(key);
        return v != null ? String.valueOf(v) : defaultValue;
    }

    public String getString(String key) {
        return getStringOrEmpty(key);
    }

    public String getString(String key, String defaultValue) {
        return getStringOrDefault(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return getIntOrDefault(key, defaultValue);
    }

    public String getUserId() {
        return getStringOrEmpty("user_id");
    }

    public void putBooleanCompat(String key, boolean value, boolean b) {
        putBoolean(key, value);
    }

    public void putStringSet(String key, Set values, boolean b) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, values);
        editor.commit();
    }

    public void putStringCompat(String key, String value, boolean b) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * The boxed value is unboxed for editor.putBoolean, so a null argument throws
     * NullPointerException.
     */
    public void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
