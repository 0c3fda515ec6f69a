package com.torneren.V3.util.common;

import java.util.HashSet;

/**
 * Set creation without repeating the type arguments.
 */
public class SetFactory {

    private SetFactory() {
    }

    public static <T> HashSet<T> newHashSet() {
        // Elements equal by equals and hashCode are kept once; order is not kept.
        return new HashSet<T>();
    }
}
