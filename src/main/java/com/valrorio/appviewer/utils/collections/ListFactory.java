package com.valrorio.appviewer.utils.collections;

import java.util.ArrayList;
import java.util.List;

public class ListFactory {

    /**
     * A new, empty and mutable list.
     */
    public static <T> List<T> newList() {
        // Each call returns a separate list that callers may add to.
        return new ArrayList<>();
    }
}
