/*
 * Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
 */
package com.valrorio.meridian.internal.util;

public class Obj {
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
