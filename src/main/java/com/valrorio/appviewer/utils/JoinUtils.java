package com.valrorio.appviewer.utils;

import com.valrorio.meridian.internal.util.Strings;

import java.util.Collection;
import java.util.Iterator;

public class JoinUtils extends Strings {

    /**
     * <p>A join method combines the contents of a collection into a single string
     * using a supplied delimiter. However, null elements are ignored (i.e. discarded).</p>
     *
     * @param strings   the collection to join, maybe null
     * @param delimiter the separator to use, maybe null
     * @return the joined string
     */
    public static String join(Collection<?> strings, String delimiter) {
        // A null collection gives an empty string.
        return strings == null ? "" : join(strings.iterator(), delimiter);
    }
    
    /**
     * <p>A join method combines the contents of a collection into a single string
     * using a supplied delimiter. However, null elements are ignored (i.e. discarded).</p>
     *
     * @param iterator  the iterator to join, maybe null or empty
     * @param separator the separator to use, maybe null or empty
     * @return the joined string
     */
    public static String join(Iterator<?> iterator, String separator) {
        if (iterator == null || !iterator.hasNext()) {
            return "";
        }

        // Null elements add no text but still get separators, e.g. a, null, b with "," gives
        // "a,,b".
        Object first = iterator.next();
        StringBuilder buf = new StringBuilder(256);

        if (first != null) {
            buf.append(first);
        }

        while (iterator.hasNext()) {
            // A null separator joins the elements with nothing between them.
            if (separator != null) {
                buf.append(separator);
            }
            Object obj = iterator.next();
            if (obj != null) {
                buf.append(obj);
            }
        }
        return buf.toString();
    }
    
    /**
     * <p>A join method combines the contents of an array into a single string
     * using a supplied delimiter.</p>
     *
     * @param strings   the array to join
     * @param delimeter the separator to use
     * @return the joined string
     */
    public static String join(String[] strings, String delimeter) {
        // A null array throws NullPointerException, and null entries print as "null". The
        // delimiter is added only once output is non-empty, so "" then "a" gives "a".
        StringBuilder jointString = new StringBuilder();
        for (String string : strings) {
            if (jointString.length() > 0) {
                jointString.append(delimeter);
            }
            jointString.append(string);
        }
        return jointString.toString();
    }
}
