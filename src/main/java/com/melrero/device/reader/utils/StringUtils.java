/*
 * Null-or-empty test, plus removal of a prefix or suffix that may repeat any number of times.
 */
package com.melrero.device.reader.utils;

public class StringUtils {
    public static boolean isNullOfEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** 去掉开头的 trim（可重复出现）。 */
    public static String trimStart(String s, String trim) {
        while (!trim.isEmpty() && s.startsWith(trim)) s = s.substring(trim.length());
        // The empty-trim check prevents an endless loop; example: trimStart("--a", "-") gives "a".
        return s;
    }

    /** 去掉结尾的 trim（可重复出现）。 */
    public static String trimEnd(String s, String trim) {
        while (!trim.isEmpty() && s.endsWith(trim)) s = s.substring(0, s.length() - trim.length());
        return s;
    }
}
