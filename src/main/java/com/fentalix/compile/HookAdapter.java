package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Wraps every non-native run()V with calls to threadRunBegin at entry and threadRunEnd at exit.
 */
public class HookAdapter extends ClassVisitor {

    public final ClassInfo classInfo;

    public String className;

    public String superName;

    public HookAdapter(ClassVisitor classVisitor,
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
        // The next visitor is asked first; a null result means the method was dropped and there is
        // nothing to wrap.
        MethodVisitor methodVisitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
        // Native methods (0x100) are left as they are.
        if (methodVisitor != null
                && (Opcodes.ACC_NATIVE & access) <= 0) {
                // Only the name and descriptor are checked, not the class's supertypes.
                if (name.equals("run") && descriptor.equals("()V")) {
                    return new AsyncRunAdviceAdapter(
                            methodVisitor, access, name, descriptor, signature,
                            exceptions, classInfo);
                }
            return methodVisitor;
        } else {
            return methodVisitor;
        }
    }

    public static class AsyncRunAdviceAdapter extends AdviceAdapter {

        public ClassInfo classInfo;

        public AsyncRunAdviceAdapter(
                MethodVisitor mv, int access, String name,
                String desc, String signature, String[] exceptions,
                ClassInfo classInfo ) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.classInfo = classInfo;
        }

        @Override
        public void onMethodEnter() {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AsynchronousInstrumentation",
                    "threadRunBegin", "()V", false);
            // Marked once for each run()V whose entry is instrumented.
            classInfo.markDone();
        }

        /**
         * The end call is emitted for whatever opcode is passed in.
         */
        @Override
        public void onMethodExit(int opcode) {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AsynchronousInstrumentation",
                    "threadRunEnd", "()V", false);
        }
    }
}
