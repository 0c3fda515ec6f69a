package com.torneren.V3.util.common;

/**
 * Guards that throw as soon as a caller's assumption does not hold.
 */
public class Preconditions {

    private Preconditions() {
    }

    /**
     * Returns the reference, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            // The exception has no message, so the stack trace is the only pointer to the failing
            // check.
            throw new NullPointerException();
        }
        // The reference is returned so the check can wrap an assignment, e.g. this.x =
        // checkNotNull(x).
        return reference;
    }

    /**
     * Throws IllegalArgumentException when an argument check fails.
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Throws IllegalStateException when the object is not in the state the call needs.
     */
    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
