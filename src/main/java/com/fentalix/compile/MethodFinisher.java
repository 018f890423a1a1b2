package com.fentalix.compile;

import org.objectweb.asm.MethodVisitor;

/**
 * Ends a generated method: the return instruction, its maxs, and visitEnd.
 */
public final class MethodFinisher {
    public static void finish(MethodVisitor mv, int returnOpcode, int maxStack, int maxLocals) {
        mv.visitInsn(returnOpcode);
        mv.visitMaxs(maxStack, maxLocals);
        mv.visitEnd();
    }
}
