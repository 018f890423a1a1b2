/*
 * Stores one method parameter's name and access flags and passes both to visitParameter on the
 * given ASM MethodVisitor.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

public class ParameterEntry {
    public String name;
    public int access;

    public ParameterEntry(String name, int access) {
        this.name = name;
        this.access = access;
    }

    public void applyTo(MethodVisitor mv) {
        mv.visitParameter(name, access);
    }
}
