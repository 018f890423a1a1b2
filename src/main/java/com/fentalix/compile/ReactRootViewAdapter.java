/*
 * Class visitor that wraps two specific instance methods so each calls a static hook on entry and
 * before every exit, passing the receiver. visitMethod picks runApplication()V and
 * onViewAdded(View)V by exact name and descriptor, marks classInfo done for either, and hands
 * other methods through untouched; the hook name is the method name with Begin or End appended.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import org.objectweb.asm.Opcodes;

public class ReactRootViewAdapter extends ClassVisitor implements Opcodes {

    public static final String REACT_NATIVE_INSTRUMENTATION_CLASS = "com/openrum/sdk/agent/engine/external/ReactNativeInstrumentation";

    public final ClassInfo classInfo;

    public ReactRootViewAdapter(final ClassVisitor cv, final ClassInfo classInfo,
                                 final AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
    }

    @Override
    public void visit(final int version,
                      final int access,
                      final String name,
                      final String signature,
                      final String superName,
                      final String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(final int access,
                                        final String name,
                                        final String desc,
                                        final String signature, final String[] exceptions) {
        // Native methods and methods the next visitor drops come back unwrapped, since there is no
        // body to weave into.
        MethodVisitor mv = super.cv.visitMethod(access, name, desc, signature, exceptions);
        if ((mv == null) || (access & Opcodes.ACC_NATIVE) > 0) {
            return mv;
        }

        if(name.equals("runApplication") && desc.equals("()V")){
            classInfo.markDone();
            return new ReactNativeMethodAdapter(mv, access, name, desc, signature, exceptions);
        } else if(name.equals("onViewAdded") && desc.equals("(Landroid/view/View;)V")) {
            classInfo.markDone();
            return new ReactNativeMethodAdapter(mv, access, name, desc, signature, exceptions);
        }
        return mv;
    }

    /**
     * Emits its calls straight to the next visitor (mv), so the injected instructions skip this
     * adapter's own overrides.
     */
    public static class ReactNativeMethodAdapter extends AdviceAdapter {

        public String methodName;

        public ReactNativeMethodAdapter(final MethodVisitor mv,
                                         final int access, final String name,
                                         final String desc, final String signature, final String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.methodName = name;
        }

        @Override
        public void onMethodEnter() {

            mv.visitVarInsn(Opcodes.ALOAD, 0);

            // For runApplication this emits runApplicationBegin(Object); typing the receiver as
            // Object keeps one hook descriptor for either method.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    REACT_NATIVE_INSTRUMENTATION_CLASS, methodName + "Begin",
                    "(Ljava/lang/Object;)V", false);
        }

        @Override
        public void onMethodExit(final int opcode) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    REACT_NATIVE_INSTRUMENTATION_CLASS, methodName + "End",
                    "(Ljava/lang/Object;)V", false);
        }

    }
}
