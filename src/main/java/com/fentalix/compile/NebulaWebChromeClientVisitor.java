package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Makes sure the visited class has an onProgressChanged(APWebView, int) that reports progress. An
 * existing one gets a call at entry; otherwise visitEnd adds one.
 */
public class NebulaWebChromeClientVisitor extends ClassVisitor implements Opcodes {

    public AbstractLogger logger;
    public ClassInfo classInfo;
    public boolean hookInjected;
    public String className;
    public String superName;
    public String outerClassName = null;
    public String innerName = null;

    public NebulaWebChromeClientVisitor(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        this.hookInjected = false;
        this.classInfo = classInfo;
        this.logger = logger;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        // Only an owner name that contains a package separator is recorded.
        if (owner != null && owner.contains("/")) {
            outerClassName = owner;
        }
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        if (outerName != null && className.contains(outerName)) {
            this.innerName = outerName;
        }
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor methodEmitter = super.cv.visitMethod(access, name, descriptor, signature, exceptions);
        // Native methods have no body to instrument, and a null emitter means the method is
        // dropped downstream. Both are returned untouched.
        if (methodEmitter == null || (access & Opcodes.ACC_NATIVE) > 0) {
            return methodEmitter;
        }
        // Matching needs both name and descriptor, so overloads are skipped. The flag keeps
        // visitEnd from adding a duplicate method with the same signature.
        if (name.equals("onProgressChanged") && descriptor.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;I)V")) {
            this.hookInjected = true;
            methodEmitter = new NebulaProgressChangedMethodVisitor(methodEmitter, access, name, descriptor, signature, exceptions);
        }
        if (name.equals("onJsPrompt") && descriptor.startsWith("(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/webkit/JsPromptResult;)")) {
            methodEmitter = new NebulaJsPromptMethodVisitor(methodEmitter, access, name, descriptor, signature, exceptions);
        }
        return methodEmitter;
    }

    @Override
    public void visitEnd() {
        MethodVisitor methodEmitter;
        // The class has no onProgressChanged of its own: add one that reports the progress, then
        // calls the superclass method
        if (!hookInjected) {
            methodEmitter = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onProgressChanged", "(Lcom/alipay/mobile/nebula/webview/APWebView;I)V", null, null);
            // In the added public method, slot 0 is this, slot 1 the view and slot 2 the progress
            // int.
            BytecodeHelper.loadTwoVars(methodEmitter, Opcodes.ALOAD, 1, Opcodes.ILOAD, 2);
            methodEmitter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "setProgressChanged", "(Lcom/alipay/mobile/nebula/webview/APWebView;I)V", false);
            methodEmitter.visitVarInsn(Opcodes.ALOAD, 0);
            methodEmitter.visitVarInsn(Opcodes.ALOAD, 1);
            methodEmitter.visitVarInsn(Opcodes.ILOAD, 2);
            methodEmitter.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onProgressChanged", "(Lcom/alipay/mobile/nebula/webview/APWebView;I)V", false);
            MethodFinisher.finish(methodEmitter, Opcodes.RETURN, 3,3);
        }
        // Called whether or not a method was added. The extra method has to be emitted before
        // super.visitEnd, since no members can follow it.
        this.classInfo.markDone();
        super.visitEnd();
    }

    public static class NebulaProgressChangedMethodVisitor extends AdviceAdapter {

        public NebulaProgressChangedMethodVisitor(MethodVisitor visitor, int access, String name, String descriptor,String signature,
                                                  String[] exceptions) {
            super(Opcodes.ASM9, visitor, access, name, descriptor);
        }


        @Override
        public void onMethodEnter() {
            // Placed before the original body, so progress is reported even when that body returns
            // early or throws.
            super.mv.visitVarInsn(Opcodes.ALOAD, 1);
            super.mv.visitVarInsn(Opcodes.ILOAD, 2);
            super.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "setProgressChanged", "(Lcom/alipay/mobile/nebula/webview/APWebView;I)V", false);
        }
    }

    public class NebulaJsPromptMethodVisitor extends AdviceAdapter {

        public NebulaJsPromptMethodVisitor(MethodVisitor visitor, int access, String name, String descriptor,
                                           String signature, String[] exceptions) {
            super(Opcodes.ASM9, visitor, access, name, descriptor);
        }

        @Override
        public void onMethodEnter() {
        }

        @Override
        public void onMethodExit(int opCode) {
            // Slots 1 to 5 become the five setJsPrompt arguments, so the wrapped method must
            // declare those parameters in the same order.
            super.mv.visitVarInsn(Opcodes.ALOAD, 1);
            super.mv.visitVarInsn(Opcodes.ALOAD, 2);
            super.mv.visitVarInsn(Opcodes.ALOAD, 3);
            super.mv.visitVarInsn(Opcodes.ALOAD, 4);
            super.mv.visitVarInsn(Opcodes.ALOAD, 5);
            super.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation",
                    "setJsPrompt", "(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/webkit/JsPromptResult;)V", false);
        }
    }
}
