package com.fentalix.compile;

import org.objectweb.asm.MethodVisitor;

/**
 * Hands on to MethodFinisher.finish.
 */
public final class ReturnHelper {
    public static void emitReturn(MethodVisitor mv, int returnOpcode, int maxStack, int maxLocals) {
        MethodFinisher.finish(mv, returnOpcode, maxStack, maxLocals);
    }

    public static void finishMethod(MethodVisitor mv, int returnOpcode, int maxStack, int maxLocals) {
        MethodFinisher.finish(mv, returnOpcode, maxStack, maxLocals);
    }
}
