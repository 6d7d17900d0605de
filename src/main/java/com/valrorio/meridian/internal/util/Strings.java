/*
 * Tests whether a string is null or has no characters.
 */
package com.valrorio.meridian.internal.util;

public class Strings {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
