/*
 * Static text comparisons and a currency conversion; each returns false or "0" instead of throwing
 * on null or bad input.
 */
package cn.pribetra.app.uilts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TextCompareUtils {

    /**
     * Compares only the set of letters, upper-cased, ignoring digits, punctuation, repeats and
     * order, so "Abba!" and "ab" count as equal.
     */
    public static boolean sameLetters(String a, String b) {
        if (a == null || b == null) return false;

        Set<Character> setA = new HashSet<>();
        Set<Character> setB = new HashSet<>();

        for (char c : a.toCharArray()) {
            if (Character.isLetter(c)) {
                setA.add(Character.toUpperCase(c));
            }
        }

        for (char c : b.toCharArray()) {
            if (Character.isLetter(c)) {
                setB.add(Character.toUpperCase(c));
            }
        }

        return setA.equals(setB);
    }

    /**
     * 判断逗号分隔的单词是否完全一致
     *
     * @return 是否完全一致（忽略顺序）
     */
    public static boolean sameCommaItems(String a, String b) {
        if (a == null || a.isEmpty()) return false;
        if (b == null) return false;

        // Items are not trimmed and duplicates count, so "a, b" differs from "b,a" because " b" is
        // not "b", and "a,a" differs from "a".
        List<String> listA = new ArrayList<>(Arrays.asList(a.split(",")));
        List<String> listB = new ArrayList<>(Arrays.asList(b.split(",")));

        Collections.sort(listA);
        Collections.sort(listB);

        return listA.equals(listB);
    }

    /**
     * Rounds to the nearest cent, so "12.34" gives "1234" and "-1.5" gives "-150". Null, blank or
     * unparsable input gives "0".
     */
    public static String toCentString(String yuanString) {
        try {
            if (yuanString == null || yuanString.trim().isEmpty()) return "0";
            double yuan = Double.parseDouble(yuanString.trim());
            return String.valueOf(Math.round(yuan * 100));
        } catch (Exception ignored) {
        }
        return "0";
    }
}
