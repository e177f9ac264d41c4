/*
 * Tests emptiness across strings, collections, maps and arrays of any element type; isEmpty2
 * copies isEmpty and isNotEmpty negates it.
 */
package cn.pribetra.app.uilts;

import java.util.Collection;
import java.util.Map;

/**
 * 判空：null、空串、空集合、空 Map、空数组都算空。
 */
public final class EmptyUtils {

    private EmptyUtils() {
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) return true;
        // Whitespace is not trimmed, so " " is not empty.
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        // Array.getLength works for primitive arrays too, so an int[0] counts as empty.
        if (obj.getClass().isArray()) return java.lang.reflect.Array.getLength(obj) == 0;
        // Any other object, such as a number, is never empty.
        return false;
    }

    public static boolean isEmpty2(Object obj) {
        return isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
