/*
 * Compares two objects for equality, treating two nulls as equal.
 */
package com.TorbeRo;

/** Null-safe comparison. */
final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
