/*
 * Compares two values that may be null: two nulls are equal, and otherwise the result is a's
 * equals.
 */
package com.IxneNo;

/**
 * Null-safe equality for comparing fields that may be null.
 */
public final class EqualsHelper {

    private EqualsHelper() {
    }

    /**
     * Returns true when both are null, or when a is not null and a.equals(b).
     */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
