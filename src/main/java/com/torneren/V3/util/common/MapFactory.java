package com.torneren.V3.util.common;

import java.util.HashMap;

/**
 * Map creation without repeating the type arguments.
 */
public class MapFactory {

    private MapFactory() {
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        // Iteration order follows hashing, not the order of insertion.
        return new HashMap<K, V>();
    }
}
