/*
 * Shares one Gson instance for JSON conversion. Null or empty input short-circuits to null in both
 * directions without reaching Gson.
 */
package cn.pribetra.app.uilts;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * Description : GsonUtils
 */

public class GsonUtils {

    private static Gson gson = new Gson();

    /**
     * Returns null for null or "" input. Malformed non-empty JSON still throws JsonSyntaxException
     * to the caller.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {

        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson.fromJson(json, classOfT);
    }

    /**
     * Takes a full Type so generic targets such as lists keep their element type.
     */
    public static <T> T fromJsonType(String json, Type type) throws JsonSyntaxException {

        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    /**
     * 获取对象的JSON字符串，对象为 null 时返回 null
     */
    public static String toJson(Object object) {
        if (object == null) {
            return null;
        }
        return gson.toJson(object);
    }

    /**
     * 获取gson对象
     */
    public static Gson getGson() {
        return gson;
    }
}
