/*
 * Small helpers for comma-joining string lists and converting arrays to ArrayList.
 */
package cn.pribetra.app.uilts;

import java.util.ArrayList;
import java.util.Collections;

public class StringLists {

    /**
     * 将非空字符串用逗号拼接
     *
     * @param stringList 原始字符串列表
     * @return 忽略空元素后的拼接结果
     */
    public static String joinNonEmpty(ArrayList<String> stringList) {
        StringBuilder sb = new StringBuilder();
        if (EmptyUtils.isEmpty2(stringList)) return "";
        for (String item : stringList) {
            // The first non-empty item starts the builder and each later one is prefixed with a
            // comma, so ["", "a", "b"] gives "a,b".
            if (EmptyUtils.isNotEmpty(item) && sb.length() == 0) {
                sb = new StringBuilder(item);
            } else if (EmptyUtils.isNotEmpty(item)) {
                sb.append(",").append(item);
            }
        }
        return sb.toString();
    }

    /**
     * 数组转 ArrayList
     */
    public static ArrayList<String> toArrayList(String[] array) {
        ArrayList<String> list = new ArrayList<>();
        // Null or empty input returns a new empty list, never null.
        if (array == null || array.length == 0) {
            return list;
        }
        Collections.addAll(list, array);
        return list;
    }
}
