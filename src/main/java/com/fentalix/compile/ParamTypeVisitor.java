/*
 * Callback with two methods: accept takes an int length and an ASM Label, and finish takes
 * nothing.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

public interface ParamTypeVisitor {
    void accept(int length, Label type);

    void finish();
}
