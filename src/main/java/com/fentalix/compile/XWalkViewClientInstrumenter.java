/*
 * Class visitor that makes three resource-client callbacks, onProgressChanged, onReceivedSslError
 * and onReceivedLoadError, report to static hooks on the class named by instrumentationClass.
 * visitMethod wraps each one present with the exact descriptor so the hook runs on entry with the
 * callback's arguments, and sets its flag; visitEnd generates every callback whose flag is still
 * false, calling both the XWalkResourceClient implementation and the hook. The flags are only
 * correct because ASM delivers all visitMethod calls before visitEnd. classInfo is marked done at
 * the end in every case.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import org.objectweb.asm.Opcodes;

public class XWalkViewClientInstrumenter extends ClassVisitor implements Opcodes {

    /**
     * One flag per callback; each stops visitEnd from generating a duplicate of a method the class
     * already declares.
     */
    public boolean hasProgressHook = false;
    public boolean hasSslErrorHook = false;
    public boolean hasLoadErrorHook = false;

    /**
     * Internal name of the class whose static methods receive every hook call, woven and generated
     * alike.
     */
    public String instrumentationClass = "com/openrum/sdk/agent/engine/external/XwalkWebViewInstrumentation";
    public ClassInfo classInfo;
    public String superName;
    public AbstractLogger logger;

    public XWalkViewClientInstrumenter(final ClassVisitor cv, final ClassInfo classInfo,
                                  final AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    private void initHooks(){
    }

    @Override
    public void visit(final int version,
                      final int access,
                      final String name,
                      final String signature,
                      final String superName,
                      final String[] interfaces) {
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(final String owner,
                                final String name,
                                final String desc) {
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(final String name,
                                final String outerName,
                                final String innerName,
                                final int access) {
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(final int access,
                                   final String name,
                                   final String desc,
                                   final String signature, final String[] exceptions) {

        // Methods are requested from the next visitor directly; a null result or a native method
        // is passed back unwrapped, leaving the flag false.
        MethodVisitor mv = super.cv.visitMethod(access, name, desc, signature, exceptions);
        if ((mv == null) || (access & Opcodes.ACC_NATIVE) > 0) {
            return mv;
        }


        // Matching needs both the name and the full descriptor, so an overload with other
        // parameter types stays untouched and the generated version is still added.
        if(name.equals("onProgressChanged") && desc.equals("(Lorg/xwalk/core/XWalkView;I)V")) {
            hasProgressHook = true;
            return new ProgressMethodAdapter(mv, access, name, desc, signature, exceptions);
        }else if(name.equals("onReceivedSslError") && desc.equals("(Lorg/xwalk/core/XWalkView;Landroid/webkit/ValueCallback;Landroid/net/http/SslError;)V")) {

            hasSslErrorHook = true;
            return new SslErrorMethodAdapter(mv, access, name, desc, signature, exceptions) ;
        }else if(name.equals("onReceivedLoadError") && desc.equals("(Lorg/xwalk/core/XWalkView;ILjava/lang/String;Ljava/lang/String;)V")) {

            hasLoadErrorHook = true;
            return new LoadErrorMethodAdapter(mv, access, name, desc, signature, exceptions);
        }
        return mv;
    }

    @Override
    public void visitEnd() {

        // if we didn't already see the onProgressChanged method, then we
        // should create it
        if (!hasProgressHook) {

            // Generated methods are written to the next visitor, not through this visitMethod, so
            // they are not wrapped again.
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC,
                    "onProgressChanged", "(Lorg/xwalk/core/XWalkView;I)V", null, null);

            // In this generated method the hook runs before the super call, with the view from
            // slot 1 and the int progress loaded by ILOAD from slot 2.
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 1, Opcodes.ILOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, instrumentationClass, "onProgressChanged",
                    "(Lorg/xwalk/core/XWalkView;I)V", false);

            // Invoke super
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "org/xwalk/core/XWalkResourceClient", "onProgressChanged", "(Lorg/xwalk/core/XWalkView;I)V", false);

            // Three locals and a stack of three (this, view, progress) for the super call.
            MethodFinisher.finish(mv,Opcodes.RETURN, 3,3);
        }
        if (!hasSslErrorHook) {

            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC,
                    "onReceivedSslError", "(Lorg/xwalk/core/XWalkView;Landroid/webkit/ValueCallback;Landroid/net/http/SslError;)V", null, null);

            // Invoke super
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            // Order is reversed from onProgressChanged: super first, then the hook with the same
            // three arguments.
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "org/xwalk/core/XWalkResourceClient", "onReceivedSslError", "(Lorg/xwalk/core/XWalkView;Landroid/webkit/ValueCallback;Landroid/net/http/SslError;)V", false);

            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, instrumentationClass, "onReceivedSslError",
                    "(Lorg/xwalk/core/XWalkView;Landroid/webkit/ValueCallback;Landroid/net/http/SslError;)V", false);

            // Four locals (this, view, callback, error) and four stack slots for the super call.
            MethodFinisher.finish(mv,Opcodes.RETURN, 4,4);

        }

        if (!hasLoadErrorHook) {

            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC,
                    "onReceivedLoadError", "(Lorg/xwalk/core/XWalkView;ILjava/lang/String;Ljava/lang/String;)V", null, null);

            // Invoke super
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            // The int error code in slot 2 must be loaded with ILOAD; the two strings follow in
            // slots 3 and 4.
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, 4);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "org/xwalk/core/XWalkResourceClient", "onReceivedLoadError", "(Lorg/xwalk/core/XWalkView;ILjava/lang/String;Ljava/lang/String;)V", false);

            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, 4);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, instrumentationClass, "onReceivedLoadError",
                    "(Lorg/xwalk/core/XWalkView;ILjava/lang/String;Ljava/lang/String;)V", false);

            // Five locals and five stack slots: this plus four arguments for the super call.
            MethodFinisher.finish(mv,Opcodes.RETURN, 5,5);

        }

        // Runs after all three checks, so the class is marked done even when nothing was
        // generated.
        classInfo.markDone();
        super.visitEnd();
    }

    /**
     * Adds the progress hook at method entry and keeps AdviceAdapter's default empty exit
     * behaviour.
     */
    public class ProgressMethodAdapter extends AdviceAdapter {

        public final XWalkViewClientInstrumenter outer;

        public ProgressMethodAdapter(final MethodVisitor mv,
                                     final int access, final String name,
                                     final String desc, final String signature, final String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.outer = XWalkViewClientInstrumenter.this;
        }

        @Override
        public void onMethodEnter() {

            // Emitted via mv, the next visitor, so these loads bypass this adapter's own
            // visitVarInsn handling.
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ILOAD, 2);

            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    getInstrumentationClass(outer),
                    "onProgressChanged",
                    "(Lorg/xwalk/core/XWalkView;I)V", false);

        }
    }
    /**
     * Sends the view, value callback and SSL error to the hook on entry; exit is left empty.
     */
    public class SslErrorMethodAdapter extends AdviceAdapter {

        public final XWalkViewClientInstrumenter outer;

        public SslErrorMethodAdapter(final MethodVisitor mv,
                                        final int access, final String name,
                                        final String desc, final String signature, final String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.outer = XWalkViewClientInstrumenter.this;
        }

        @Override
        public void onMethodEnter() {

            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ALOAD, 2);
            this.mv.visitVarInsn(Opcodes.ALOAD, 3);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    getInstrumentationClass(outer),
                    "onReceivedSslError",
                    "(Lorg/xwalk/core/XWalkView;Landroid/webkit/ValueCallback;Landroid/net/http/SslError;)V", false);

        }

        @Override
        public void onMethodExit(final int opcode) {
        }
    }

    /**
     * Same entry-only scheme for load errors, forwarding the int code and the two strings along
     * with the view.
     */
    public class LoadErrorMethodAdapter extends AdviceAdapter {

        public final XWalkViewClientInstrumenter outer;

        public LoadErrorMethodAdapter(final MethodVisitor mv,
                                     final int access, final String name,
                                     final String desc, final String signature, final String[] exceptions) {
            super(Opcodes.ASM9, mv,  access, name, desc);
            this.outer = XWalkViewClientInstrumenter.this;
        }

        @Override
        public void onMethodEnter() {

            // Slot types follow the descriptor (reference, int, reference, reference), hence one
            // ILOAD among the ALOADs.
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ILOAD, 2);
            this.mv.visitVarInsn(Opcodes.ALOAD, 3);
            this.mv.visitVarInsn(Opcodes.ALOAD, 4);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    getInstrumentationClass(outer),
                    "onReceivedLoadError",
                    "(Lorg/xwalk/core/XWalkView;ILjava/lang/String;Ljava/lang/String;)V", false);

        }

        @Override
        public void onMethodExit(final int opcode) {
        }
    }

    /**
     * Gives the inner adapters the hook class name from the enclosing instance stored in their
     * outer field.
     */
    public static String getInstrumentationClass(XWalkViewClientInstrumenter outer) {
        return outer.instrumentationClass;
    }
}
