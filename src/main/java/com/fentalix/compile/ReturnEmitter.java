package com.fentalix.compile;

import org.objectweb.asm.MethodVisitor;

/**
 * Hands on to MethodFinisher.finish.
 */
public final class ReturnEmitter {
    public static void emit(MethodVisitor mv, int returnOpcode, int maxStack, int maxLocals) {
        MethodFinisher.finish(mv, returnOpcode, maxStack, maxLocals);
    }

    public static void emitReturn(MethodVisitor mv, int returnOpcode, int maxStack, int maxLocals) {
        MethodFinisher.finish(mv, returnOpcode, maxStack, maxLocals);
    }
}
