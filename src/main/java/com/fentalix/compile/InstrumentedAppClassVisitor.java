/*
 * Rewrites an Android application class so that attachBaseContext and onCreate report their start
 * and end to static hooks on APP_STATE_CLASS. visitMethod wraps a declared method only when its
 * name and descriptor match exactly, and records each match in a flag. visitEnd then generates any
 * of the two methods the class lacked, with the superclass version called between the same hooks.
 * The superclass name saved in visit is the target of those super calls, so visit must run before
 * visitEnd, as ASM guarantees.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class InstrumentedAppClassVisitor extends ClassVisitor implements Opcodes {

    /**
     * Marked done in visitEnd, after any generated methods have been emitted.
     */
    public ClassInfo classInfo;

    /**
     * Set by visitMethod when a non-native attachBaseContext(Context) is declared; visitEnd reads
     * it to decide whether to generate one.
     */
    public boolean attachBaseContextFound = false;

    /**
     * Internal name of the direct superclass, taken in visit; the generated methods call super
     * through it with invokespecial.
     */
    public String superClassName;

    /**
     * Set when a non-native onCreate() is declared; if it is still false in visitEnd, an onCreate
     * is generated.
     */
    public boolean onCreateFound = false;

    public InstrumentedAppClassVisitor(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
    }


    public static final String APP_STATE_CLASS = "com/openrum/sdk/agent/engine/external/AppStateInfo";


    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.superClassName = superName;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

        // The method is written downstream first, and the adapters returned below wrap that
        // visitor, so the hook calls are added to the copied body.
        final MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        // native methods have no body to instrument
        if (mv == null || (access & Opcodes.ACC_NATIVE) > 0) {
            return mv;
        }

        // Only the exact descriptor counts, so an attachBaseContext overload with other parameters
        // passes through untouched and the Context version is still generated.
        if (name.equals("attachBaseContext") && desc.equals("(Landroid/content/Context;)V")) {
            this.attachBaseContextFound = true;
            return new AttachBaseContextAdapter(mv, access, name, desc, signature, exceptions);
        }

        if (name.equals("onCreate") && desc.equals("()V")) {
            this.onCreateFound = true;
            return new OnCreateAdapter(mv, access, name, desc);
        }

        return mv;
    }

    @Override
    public void visitEnd() {
        // the class does not declare attachBaseContext: generate one that calls the super method between the hooks
        if (!this.attachBaseContextFound) {
            // Generated body: the begin hook gets this and the context, then
            // super.attachBaseContext(context) runs, then the end hook is called, then the method
            // returns.
            MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "attachBaseContext", "(Landroid/content/Context;)V", null, null);
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, APP_STATE_CLASS, "attachBaseContextBegin", "(Landroid/app/Application;Landroid/content/Context;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD,0);
            mv.visitVarInsn(Opcodes.ALOAD,1);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superClassName, "attachBaseContext","(Landroid/content/Context;)V",false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, APP_STATE_CLASS, "attachBaseContextEnd", "()V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 2, 2);
        }

        // the class does not declare onCreate: generate one that calls the super method between the hooks
        if (!this.onCreateFound) {
            MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "onCreate", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // getClass().getName() gives the runtime class name, so for an instance of a subclass
            // the hooks get the subclass's name, not this class's.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object","getClass","()Ljava/lang/Class;",false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class","getName","()Ljava/lang/String;",false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, APP_STATE_CLASS, "onCreateAppBegin", "(Ljava/lang/String;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superClassName, "onCreate","()V",false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object","getClass","()Ljava/lang/Class;",false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class","getName","()Ljava/lang/String;",false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, APP_STATE_CLASS, "onCreateAppEnd", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 3, 3);
        }
        // Every visited class is marked, whether its methods were wrapped or generated;
        // super.visitEnd comes last so the generated methods are emitted before the class is
        // closed.
        classInfo.markDone();
        super.visitEnd();
    }

    /**
     * Adds onCreateAppBegin and onCreateAppEnd calls around a declared onCreate(), each passing
     * the runtime class name of this.
     */
    public static class OnCreateAdapter extends AdviceMethodAdapter {

        public OnCreateAdapter(final MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void insertEnterCode() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object","getClass","()Ljava/lang/Class;",false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class","getName","()Ljava/lang/String;",false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, APP_STATE_CLASS, "onCreateAppBegin", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void insertExitCode(int opcode) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object","getClass","()Ljava/lang/Class;",false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class","getName","()Ljava/lang/String;",false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, APP_STATE_CLASS, "onCreateAppEnd", "(Ljava/lang/String;)V", false);
        }
    }


    /**
     * Wraps a declared attachBaseContext(Context): the begin hook gets this and the context from
     * slot 1, while the end hook takes no arguments.
     */
    public static class AttachBaseContextAdapter extends AdviceMethodAdapter {

        /**
         * signature and exceptions are accepted but not passed on to the superclass.
         */
        public AttachBaseContextAdapter(final MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void insertEnterCode() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, APP_STATE_CLASS, "attachBaseContextBegin", "(Landroid/app/Application;Landroid/content/Context;)V", false);
        }

        @Override
        public void insertExitCode(int opcode) {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, APP_STATE_CLASS, "attachBaseContextEnd", "()V", false);
        }
    }
}
