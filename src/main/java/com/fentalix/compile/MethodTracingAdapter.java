package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Wraps every non-native run()V with threadRunBegin and threadRunEnd static calls.
 */
public class MethodTracingAdapter extends ClassVisitor {

    public final ClassInfo classInfo;

    public String className;

    public String superName;

    public MethodTracingAdapter(ClassVisitor classVisitor,
                                ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, classVisitor);
        this.classInfo = classInfo;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access,
                                      String name, String descriptor, String signature,
                                      String[] exceptions) {
        // The downstream visitor is asked first; if it returns null the method is dropped and left
        // unwrapped.
        MethodVisitor methodVisitor = super.cv.visitMethod(access, name, descriptor, signature, exceptions);
        // Native methods (0x100) are left as they are.
        if (methodVisitor != null
                && (Opcodes.ACC_NATIVE & access) <= 0) {
                // Matches any run()V by name and descriptor alone, whatever the class's
                // supertypes.
                if (name.equals("run") && descriptor.equals("()V")) {
                    return new MethodTracingAdapter.AsyncRunMethodAdapter(
                            methodVisitor, access, name, descriptor, signature,
                            exceptions, classInfo);
                }
            return methodVisitor;
        } else {
            return methodVisitor;
        }
    }

    /**
     * Emits the same calls as AsyncRunClassVisitor.AsyncRunAdviceAdapter, but is built on
     * AdviceAdapter and MethodVisitor.
     */
    public static class AsyncRunMethodAdapter extends AdviceAdapter {

        public ClassInfo classInfo;
        public AsyncRunMethodAdapter(
                MethodVisitor mv, int access, String name,
                String desc, String signature, String[] exceptions,
                ClassInfo classInfo ) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.classInfo = classInfo;
        }

        @Override
        public void onMethodEnter() {
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AsynchronousInstrumentation",
                    "threadRunBegin", "()V", false);
            // Marked once per run()V whose entry is instrumented.
            classInfo.markDone();
        }

        /**
         * The end call is emitted for any opcode passed in.
         */
        @Override
        public void onMethodExit(int opcode) {
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AsynchronousInstrumentation",
                    "threadRunEnd", "()V", false);
        }
    }
}
