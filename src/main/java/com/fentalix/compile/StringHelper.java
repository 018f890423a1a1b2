package com.fentalix.compile;

/**
 * String building for the ASM copies.
 */
public final class StringHelper {
    public static String concat(String str, int value) {
        return MessageFormat.format(str, value);
    }
}
