/*
 * ASM class visitor that wraps instance methods named dispatchOnPageSelected or
 * dispatchOnScrollStateChanged, each taking an int and returning void, with static calls into
 * MethodInfo. Page selection gets calls at both entry and exit, while a scroll-state change gets a
 * call only at exit; the calls that take arguments pass the int argument and this. All other
 * methods are forwarded unchanged. At class end, the ClassInfo is marked done.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class ViewPagerHookVisitor extends ClassVisitor {
    public static final String METHOD_INFO_CLASS = "com/openrum/sdk/agent/engine/external/MethodInfo";
    public ClassInfo classInfo;
    public String className;
    public String superName;
    public AbstractLogger logger;

    public ViewPagerHookVisitor(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    /**
     * Matches on both name and descriptor, so overloads with other signatures are skipped; a null
     * result tells visitMethod to pass the method through.
     */
    private AdviceMethodAdapter createHook(int access, String name, String desc, MethodVisitor mv) {
        if (name.equals("dispatchOnScrollStateChanged") && desc.equals("(I)V")) {
            return new ScrollStateHook(mv, access, name, desc);
        } else if (name.equals("dispatchOnPageSelected") && desc.equals("(I)V")) {
            return new PageSelectedHook(mv, access, name, desc);
        }
        return null;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The names are stored and the call is still forwarded, so the delegate writes the class
        // header.
        this.className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor mv = this.cv.visitMethod(access, name, descriptor, signature, exceptions);
        // Native and static methods are passed through unchanged; the hooks below read
        // local 0 as this and local 1 as the int argument, so both need an instance method with
        // code.
        if (mv == null) {
            return mv;
        } else if ((access & Opcodes.ACC_NATIVE) > 0) {
            return mv;
        } else if ((access & Opcodes.ACC_STATIC) != 0) {
            return mv;
        } else {
            AdviceMethodAdapter adapter = this.createHook(access, name, descriptor, mv);
            if (adapter != null) {
                return adapter;
            } else {
                return mv;
            }
        }
    }

    @Override
    public void visitEnd() {
        // The class info is marked done before the delegate's visitEnd runs, so it completes while the
        // class is still being written.
        this.classInfo.markDone();
        super.visitEnd();
    }

    public static class PageSelectedHook extends AdviceMethodAdapter {
        public PageSelectedHook(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void insertEnterCode() {
            // Pushes the int argument and then this, in the order that the (ILjava/lang/Object;)V
            // descriptor requires.
            this.mv.visitVarInsn(Opcodes.ILOAD, 1);
            this.mv.visitVarInsn(Opcodes.ALOAD, 0);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/MethodInfo", "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(int opcode) {
            // opcode is not read, so the same no-argument call is emitted whatever exit the method
            // is given.
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/MethodInfo", "onPageSelectedEnd", "()V", false);
        }
    }

    public static class ScrollStateHook extends AdviceMethodAdapter {
        public ScrollStateHook(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void insertExitCode(int opcode) {
            // Local 1 is read at exit, so the call receives that slot's current value, which
            // equals the argument unless the method body stores over it.
            this.mv.visitVarInsn(Opcodes.ILOAD, 1);
            this.mv.visitVarInsn(Opcodes.ALOAD, 0);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/MethodInfo", "onPageScrollStateChanged", "(ILjava/lang/Object;)V", false);
        }
    }
}
