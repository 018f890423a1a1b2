package com.fentalix.compile;

import org.objectweb.asm.MethodVisitor;

/**
 * Hands on to BytecodeHelper.loadTwoVars.
 */
public final class LoadHelper {
    public static void emitLoads(MethodVisitor mv, int op1, int var1, int op2, int var2) {
        BytecodeHelper.loadTwoVars(mv, op1, var1, op2, var2);
    }

    public static void emitVarInsns(MethodVisitor mv, int op1, int var1, int op2, int var2) {
        BytecodeHelper.loadTwoVars(mv, op1, var1, op2, var2);
    }

    public static void loadArgs(MethodVisitor mv, int op1, int var1, int op2, int var2) {
        BytecodeHelper.loadTwoVars(mv, op1, var1, op2, var2);
    }

    public static void loadTwoVars(MethodVisitor mv, int op1, int var1, int op2, int var2) {
        BytecodeHelper.loadTwoVars(mv, op1, var1, op2, var2);
    }
}
