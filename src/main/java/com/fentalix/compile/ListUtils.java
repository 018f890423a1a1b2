/*
 * Static helpers that build mutable raw ArrayLists. They can append to a list that may still be
 * null, pre-fill a list with nulls, copy an object array, or box each element of a primitive array
 * in order. Every from* method returns an empty list for a null array instead of returning null.
 */
package com.fentalix.compile;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
    /**
     * A null target is replaced by a new list of capacity 1, so callers must keep the returned
     * reference. For example, append(null, x) returns a fresh [x].
     */
    public static List append(List target, Object value) {
        if (target == null) {
            target = new ArrayList(1);
        }
        target.add(value);
        return target;
    }

    /**
     * Builds a list with size slots set to null, which can then be filled with set(i, v). For
     * example, 3 gives [null, null, null]. A negative size makes the ArrayList constructor throw
     * IllegalArgumentException.
     */
    public static List ofNulls(int size) {
        ArrayList result = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            result.add(null);
        }
        return result;
    }

    /**
     * This is a shallow copy: each list slot holds the same reference as the array slot.
     */
    public static List fromArray(Object[] array) {
        if (array == null) {
            return new ArrayList();
        }
        ArrayList list = new ArrayList(array.length);
        for (Object x : array) {
            list.add(x);
        }
        return list;
    }

    /**
     * Each byte is autoboxed to a Byte. The sibling methods below do the same for their primitive
     * types.
     */
    public static List fromBytes(byte[] array) {
        if (array == null) {
            return new ArrayList();
        }
        ArrayList list = new ArrayList(array.length);
        for (byte x : array) {
            list.add(x);
        }
        return list;
    }

    public static List fromBooleans(boolean[] array) {
        if (array == null) {
            return new ArrayList();
        }
        ArrayList list = new ArrayList(array.length);
        for (boolean x : array) {
            list.add(x);
        }
        return list;
    }

    public static List fromShorts(short[] array) {
        if (array == null) {
            return new ArrayList();
        }
        ArrayList list = new ArrayList(array.length);
        for (short x : array) {
            list.add(x);
        }
        return list;
    }

    public static List fromChars(char[] array) {
        if (array == null) {
            return new ArrayList();
        }
        ArrayList list = new ArrayList(array.length);
        for (char x : array) {
            list.add(x);
        }
        return list;
    }

    public static List fromInts(int[] array) {
        if (array == null) {
            return new ArrayList();
        }
        ArrayList list = new ArrayList(array.length);
        for (int x : array) {
            list.add(x);
        }
        return list;
    }

    public static List fromFloats(float[] array) {
        if (array == null) {
            return new ArrayList();
        }
        ArrayList list = new ArrayList(array.length);
        for (float x : array) {
            list.add(x);
        }
        return list;
    }

    public static List fromLongs(long[] array) {
        if (array == null) {
            return new ArrayList();
        }
        ArrayList list = new ArrayList(array.length);
        for (long x : array) {
            list.add(x);
        }
        return list;
    }

    public static List fromDoubles(double[] array) {
        if (array == null) {
            return new ArrayList();
        }
        ArrayList list = new ArrayList(array.length);
        for (double x : array) {
            list.add(x);
        }
        return list;
    }

    /**
     * Requires 0 <= n <= array.length, for example firstN(2, {a, b, c}) gives [a, b]. A larger n
     * throws ArrayIndexOutOfBoundsException. Unlike the from* methods, a null array throws
     * NullPointerException, except when n is 0, which returns an empty list.
     */
    public static List firstN(int n, Object[] array) {
        ArrayList list = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            list.add(array[i]);
        }
        return list;
    }
}
