package com.fentalix.compile;

import org.objectweb.asm.MethodVisitor;

/**
 * Hands on to BytecodeHelper.loadTwoVars.
 */
public final class FrameHelper {
    public static void emitCodeAndLoads(MethodVisitor mv, int op1, int var1, int op2, int var2) {
        BytecodeHelper.loadTwoVars(mv, op1, var1, op2, var2);
    }

    public static void emitLoadPair(MethodVisitor mv, int op1, int var1, int op2, int var2) {
        BytecodeHelper.loadTwoVars(mv, op1, var1, op2, var2);
    }

    public static void visitVarInsns(MethodVisitor mv, int op1, int var1, int op2, int var2) {
        BytecodeHelper.loadTwoVars(mv, op1, var1, op2, var2);
    }
}
