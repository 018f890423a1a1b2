package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Makes sure the visited class has an onProgressChanged(WebView, int) that reports progress. An
 * existing one gets a call at entry; otherwise visitEnd adds one.
 */
public class UcChromeClientAdapter extends ClassVisitor implements Opcodes {
    public AbstractLogger logger;
    public ClassInfo classInfo;
    public boolean hookInjected;
    public String className;
    public String superName;
    public String outerClassName = null;
    public String innerName = null;

    public UcChromeClientAdapter(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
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
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        // Native methods have no body to add code to, and a null visitor means the method is
        // dropped downstream. Both are returned as they are.
        if (mv == null || (access & Opcodes.ACC_NATIVE) > 0) {
            return mv;
        }
        // Only this exact name and descriptor match, so overloads are left unchanged. The flag
        // stops visitEnd from adding a second method with the same signature.
        if(name.equals("onProgressChanged") && desc.equals("(Lcom/uc/webview/export/WebView;I)V")){
            this.hookInjected = true;
            mv = new UcProgressChangedMethodVisitor(mv, access, name, desc, signature, exceptions);
        }
        if (name.equals("onJsPrompt") && desc.startsWith("(Lcom/uc/webview/export/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/uc/webview/export/JsPromptResult;)")) {
            mv = new UcJsPromptMethodVisitor(mv, access, name, desc, signature, exceptions);
        }
        return mv;
    }

    @Override
    public void visitEnd() {
        MethodVisitor mv;
        // The class has no onProgressChanged of its own: add one that reports and calls the super method
        if (!hookInjected) {
            mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "onProgressChanged", "(Lcom/uc/webview/export/WebView;I)V", null, null);
            // In the new public method, slot 0 is this, slot 1 the view and slot 2 the progress
            // int.
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 1, Opcodes.ILOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "setProgressChanged", "(Lcom/uc/webview/export/WebView;I)V",false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            // INVOKESPECIAL on the fixed WebChromeClient owner runs the inherited handler, so the
            // added method keeps the parent's behaviour.
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/uc/webview/export/WebChromeClient", "onProgressChanged", "(Lcom/uc/webview/export/WebView;I)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 3, 3);
        }
        // Runs whether or not a method was added. Adding has to happen before super.visitEnd,
        // after which the class takes no more members.
        this.classInfo.markDone();
        super.visitEnd();
    }


    public class UcProgressChangedMethodVisitor extends AdviceAdapter {

        public UcProgressChangedMethodVisitor(MethodVisitor visitor, int access, String name, String descriptor,String signature,
                                              String[] exceptions) {
            super(Opcodes.ASM9, visitor, access, name, descriptor);
        }


        @Override
        public void onMethodEnter() {
            // Runs before the original body, so the report happens even if the body returns early
            // or throws.
            super.mv.visitVarInsn(Opcodes.ALOAD, 1);
            super.mv.visitVarInsn(Opcodes.ILOAD, 2);
            super.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "setProgressChanged", "(Lcom/uc/webview/export/WebView;I)V", false);
        }
    }

    public class UcJsPromptMethodVisitor extends AdviceAdapter {

        public UcJsPromptMethodVisitor(MethodVisitor visitor, int access, String name, String descriptor,
                                       String signature, String[] exceptions) {
            super(Opcodes.ASM9, visitor, access, name, descriptor);
        }

        @Override
        public void onMethodEnter() {
        }

        @Override
        public void onMethodExit(int opCode) {
            // Loads slots 1 to 5 as the five arguments of setJsPrompt, so the wrapped method must
            // take those five parameters in that order.
            super.mv.visitVarInsn(Opcodes.ALOAD, 1);
            super.mv.visitVarInsn(Opcodes.ALOAD, 2);
            super.mv.visitVarInsn(Opcodes.ALOAD, 3);
            super.mv.visitVarInsn(Opcodes.ALOAD, 4);
            super.mv.visitVarInsn(Opcodes.ALOAD, 5);
            super.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation",
                    "setJsPrompt", "(Lcom/uc/webview/export/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/uc/webview/export/JsPromptResult;)V",false);
        }
    }
}
