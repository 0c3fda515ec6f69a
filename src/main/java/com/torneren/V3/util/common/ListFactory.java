package com.torneren.V3.util.common;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List creation without repeating the type arguments.
 */
public class ListFactory {

    private ListFactory() {
    }

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<T>();
    }

    /**
     * A new list holding the given elements in their iteration order.
     */
    public static <T> ArrayList<T> newArrayList(Collection<? extends T> elements) {
        // A separate list: later changes to either list do not reach the other. A null collection
        // throws NullPointerException.
        return new ArrayList<T>(elements);
    }
}
