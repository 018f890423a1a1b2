/*
 * Instruments onProgressChanged and onJsPrompt overrides in a visited class so that they report to
 * static hooks on an external instrumentation class. visitMethod wraps a matching
 * onProgressChanged with entry advice and sets progressHooked. It wraps a matching onJsPrompt with
 * advice that runs before each return or throw. If no onProgressChanged was seen, visitEnd
 * generates one that calls the hook first and then the fixed WebChromeClient implementation. As
 * they pass through, visit, visitOuterClass and visitInnerClass record the class, outer and inner
 * names.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class UcWebViewClassVisitor extends ClassVisitor
        implements Opcodes {
    public String className;
    public String outerClassName = null;
    public String innerClassName = null;

    public String superClassName;
    public AbstractLogger logger;
    public ClassInfo classInfo;

    public boolean progressHooked = false;

    public UcWebViewClassVisitor(ClassVisitor classVisitor, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, classVisitor);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        this.superClassName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        // Only an owner containing '/' is kept, that is, an internal name inside a package. An
        // owner in the default package is not recorded.
        if ((owner != null) && (owner.contains("/")))
            this.outerClassName = owner;
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        // This is a substring test: outerName is kept when it appears anywhere within this class's
        // name, which needs visit to have set className first.
        if ((outerName != null) && (this.className.contains(outerName)))
            this.innerClassName = outerName;
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = super.cv.visitMethod(access, name, desc, signature, exceptions);
        // native methods have no code to instrument
        if ((methodVisitor == null) || ((access & Opcodes.ACC_NATIVE) > 0))
            return methodVisitor;

        // The name and the exact descriptor must both match. The flag stops visitEnd from adding a
        // second onProgressChanged.
        if ((name.equals("onProgressChanged")) && (desc.equals("(Lcom/uc/webview/export/WebView;I)V"))) {
            this.progressHooked = true;
            return new ProgressChangedMethodVisitor(methodVisitor, access, name, desc, signature, exceptions);
        }
        // Matched by a prefix of the argument list, so the return type is not checked and no flag
        // is set. A class without onJsPrompt is left as it is.
        if (name.equals("onJsPrompt") && desc.startsWith("(Lcom/uc/webview/export/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/uc/webview/export/JsPromptResult;)")) {
            return new JsPromptMethodVisitor(methodVisitor, access, name, desc, signature, exceptions);
        }

        return methodVisitor;
    }

    @Override
    public void visitEnd() {
        if (!(this.progressHooked)) {
            MethodVisitor methodVisitor = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onProgressChanged", "(Lcom/uc/webview/export/WebView;I)V", null, null);
            // Generated body uses slots 0 for this, 1 for the view and 2 for the int. The hook
            // receives the view and int before the superclass call.
            BytecodeHelper.loadTwoVars(methodVisitor, Opcodes.ALOAD, 1, Opcodes.ILOAD, 2);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "setProgressChanged", "(Lcom/uc/webview/export/WebView;I)V", false);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ILOAD, 2);
            // The owner is fixed to WebChromeClient and is not taken from superClassName.
            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/uc/webview/export/WebChromeClient", "onProgressChanged", "(Lcom/uc/webview/export/WebView;I)V", false);

            // 3 and 3: this, the view and the int each take one stack slot and one local slot.
            MethodFinisher.finish(methodVisitor, Opcodes.RETURN, 3, 3);
        }

        this.classInfo.markDone();

        super.visitEnd();
    }

    public class ProgressChangedMethodVisitor extends AdviceAdapter {
        public final UcWebViewClassVisitor outer;

        public ProgressChangedMethodVisitor(MethodVisitor methodVisitor, int access, String name, String desc, String signature, String[] exceptions)
        {
            super(Opcodes.ASM9, methodVisitor, access, name, desc);
            this.outer = UcWebViewClassVisitor.this;
        }

        @Override
        public void onMethodEnter()
        {
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ILOAD, 2);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "setProgressChanged", "(Lcom/uc/webview/export/WebView;I)V", false);
        }
    }

    public class JsPromptMethodVisitor extends AdviceAdapter{
        public final UcWebViewClassVisitor outer;

        public JsPromptMethodVisitor(MethodVisitor methodVisitor, int access, String name, String desc, String signature, String[] exceptions)
        {
            super(Opcodes.ASM9, methodVisitor, access, name, desc);
            this.outer = UcWebViewClassVisitor.this;
        }

        @Override
        public void onMethodEnter(){
        }

        /**
         * Runs before every return and throw, so the prompt hook sees each exit of the original
         * method. The void hook consumes the five pushed arguments, leaving any return value
         * beneath them untouched.
         */
        @Override
        public void onMethodExit(int opcode) {
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ALOAD, 2);
            this.mv.visitVarInsn(Opcodes.ALOAD, 3);
            this.mv.visitVarInsn(Opcodes.ALOAD, 4);
            this.mv.visitVarInsn(Opcodes.ALOAD, 5);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "setJsPrompt", "(Lcom/uc/webview/export/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/uc/webview/export/JsPromptResult;)V", false);
        }
    }
}
