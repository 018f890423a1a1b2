package com.fentalix.compile;

import org.objectweb.asm.MethodVisitor;

/**
 * Starts the code of a generated method and loads two locals onto the stack.
 */
public final class BytecodeHelper {
    public static void loadTwoVars(MethodVisitor mv, int op1, int var1, int op2, int var2) {
        mv.visitCode();
        mv.visitVarInsn(op1, var1);
        mv.visitVarInsn(op2, var2);
    }
}
