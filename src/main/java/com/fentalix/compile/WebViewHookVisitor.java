/*
 * Rewrites a class so that its Alipay web view client callbacks report to static hooks in
 * UCWebViewInstrumentation. visitMethod compares each method's name and descriptor, wraps a match
 * in one of the AdviceAdapter subclasses, which insert the hook call at method entry, and sets a
 * flag for the four callbacks it tracks. visitEnd runs after every method has been seen, reads
 * those flags and generates an overriding method for each of the four the class did not declare,
 * calling the superclass first and the hook after. The flags live on the instance, so one visitor
 * handles one class. visitEnd then marks classInfo done, which AgentTransformer checks before it
 * returns rewritten bytes.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Instruments the APWebViewClient callbacks and adds the callbacks that the class does not declare itself.
 */
public class WebViewHookVisitor extends ClassVisitor implements Opcodes {
    public AbstractLogger logger;
    public ClassInfo classInfo;
    /**
     * Recorded in visit, which ASM calls before any method, and used as the owner of the super
     * calls in the generated methods.
     */
    public String superName;
    /**
     * Set in visitMethod once the class declares the callback; visitEnd generates the method only
     * while it is false.
     */
    public boolean pageFinishedHooked = false;
    public boolean sslErrorHooked = false;
    public boolean receivedErrorHooked = false;
    public boolean httpErrorHooked = false;

    public WebViewHookVisitor(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
        // ASM9 api level
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName,
        String[] interfaces) {
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name,
                                     String desc, String signature, String[] exceptions) {
        // A null visitor means the next visitor dropped the method, so it is passed back unchanged
        // with nothing to wrap.
        MethodVisitor emitter = super.cv.visitMethod(access, name, desc, signature, exceptions);
        // native methods (0x100) have no code to instrument
        if (emitter == null || (access & Opcodes.ACC_NATIVE) > 0) {
            return emitter;
        }
        // Matching uses the exact descriptor, so an overload with other parameters is not wrapped
        // and the flag stays false.
        if (name.equals("onPageFinished") && desc.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;J)V")) {
            pageFinishedHooked = true;
            return new PageFinishedHook(emitter, access, name, desc, signature, exceptions);
        } else if (name.equals("onReceivedSslError") && desc.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V")) {
            sslErrorHooked = true;
            return new SslErrorHook(emitter, access, name, desc, signature, exceptions);
        } else if (name.equals("onReceivedError") && desc.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;Ljava/lang/String;)V")) {
            receivedErrorHooked = true;
            return new ReceivedErrorHook(emitter, access, name, desc, signature, exceptions);
        } else if (name.equals("onReceivedHttpError") && desc.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;)V")) {
            httpErrorHooked = true;
            return new HttpErrorHook(emitter, access, name, desc, signature, exceptions);
        } else if (name.equals("onReceivedError") && desc.startsWith("(Lcom/alipay/mobile/nebula/webview/APWebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)")) {
            return new ResourceErrorHook(emitter, access, name, desc, signature, exceptions);
        }
        return emitter;
    }

    /**
     * The hook runs at entry, before the original body; onMethodExit is empty, so nothing is added
     * at returns.
     */
    public class PageFinishedHook extends AdviceAdapter {

        public PageFinishedHook(MethodVisitor emitter, int access, String name, String desc, String signature,
                                String[] exceptions) {
            super(Opcodes.ASM9, emitter, access, name, desc);
        }

        /**
         * Loads the callback arguments and calls the onPageFinished hook.
         */
        @Override
        public void onMethodEnter() {
            // Slot 0 is this, so the callback's arguments start at slot 1; the long
            // is loaded from slot 3.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            // The long argument takes slots 3 and 4, so LLOAD reads it from slot 3.
            mv.visitVarInsn(Opcodes.LLOAD, 3);
            // this invoke insn is used for inject
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "webViewPageFinished", "(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;J)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
        }
    }

    /**
     * Passes the three callback arguments to the hook, but not the receiver.
     */
    public class SslErrorHook extends AdviceAdapter {

        public SslErrorHook(MethodVisitor emitter, int access, String name, String desc, String signature,
                                String[] exceptions) {
            super(Opcodes.ASM9, emitter, access, name, desc);
        }

        /**
         * Loads the callback arguments and calls the onReceivedSslError hook.
         */
        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            // this invoke insn is used for inject
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedSslError", "(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
        }
    }

    /**
     * The error code is an int in slot 2, so it is loaded with ILOAD while the others use ALOAD.
     */
    public class ReceivedErrorHook extends AdviceAdapter {

        public ReceivedErrorHook(MethodVisitor emitter, int access, String name, String desc, String signature,
                                String[] exceptions) {
            super(Opcodes.ASM9, emitter, access, name, desc);
        }

        /**
         * Loads the callback arguments and calls the onReceivedError hook.
         */
        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, 4);
            // this invoke insn is used for inject
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;Ljava/lang/String;)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
        }
    }

    /**
     * Same pattern as ReceivedErrorHook, without the trailing string.
     */
    public class HttpErrorHook extends AdviceAdapter {

        public HttpErrorHook(MethodVisitor emitter, int access, String name, String desc, String signature,
                                String[] exceptions) {
            super(Opcodes.ASM9, emitter, access, name, desc);
        }

        /**
         * Loads the callback arguments and calls the onReceivedHttpError hook.
         */
        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            // this invoke insn is used for inject
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedHttpError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
        }
    }

    /**
     * Forwards the request and error objects to the onReceivedError overload of the hook that
     * takes them.
     */
    public class ResourceErrorHook extends AdviceAdapter {

        public ResourceErrorHook(MethodVisitor emitter, int access, String name, String desc, String signature,
                                String[] exceptions) {
            super(Opcodes.ASM9, emitter, access, name, desc);
        }

        /**
         * Loads the callback arguments and calls the resource-error hook.
         */
        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            // this invoke insn is used for inject
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedError", "(Lcom/alipay/mobile/nebula/webview/APWebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
        }
    }

    /**
     * Adds every callback the class did not declare itself. Each added method is public (access 1)
     * and calls the superclass method, then forwards its arguments to the static hook, then
     * returns with opcode 177.
     */
    @Override
    public void visitEnd() {
        if (!pageFinishedHooked) {
            MethodVisitor emitter = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onPageFinished", "(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;J)V", null, null);
            BytecodeHelper.loadTwoVars(emitter, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            emitter.visitVarInsn(Opcodes.ALOAD, 2);
            emitter.visitVarInsn(Opcodes.LLOAD, 3);
            // The superclass implementation runs first, so the hook sees the state that call
            // leaves.
            emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onPageFinished", "(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;J)V", false);
            emitter.visitVarInsn(Opcodes.ALOAD, 1);
            emitter.visitVarInsn(Opcodes.ALOAD, 2);
            emitter.visitVarInsn(Opcodes.LLOAD, 3);
            emitter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "webViewPageFinished", "(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;J)V", false);
            // Max stack and max locals are both 5: the long in slot 3 takes two slots, so locals
            // are this, two references and the long (1 + 2 + 2 = 5), and the super call's stack
            // holds the same.
            MethodFinisher.finish(emitter, Opcodes.RETURN, 5, 5);
        }
        if (!sslErrorHooked) {
            MethodVisitor emitter = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedSslError", "(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V", null, null);
            BytecodeHelper.loadTwoVars(emitter, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            emitter.visitVarInsn(Opcodes.ALOAD, 2);
            emitter.visitVarInsn(Opcodes.ALOAD, 3);
            emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onReceivedSslError", "(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V", false);
            emitter.visitVarInsn(Opcodes.ALOAD, 1);
            emitter.visitVarInsn(Opcodes.ALOAD, 2);
            emitter.visitVarInsn(Opcodes.ALOAD, 3);
            emitter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedSslError", "(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V", false);
            // Locals are this plus three references, and the stack peaks at four references for
            // the super call, so both limits are 4.
            MethodFinisher.finish(emitter, Opcodes.RETURN, 4, 4);
        }
        if (!receivedErrorHooked) {
            MethodVisitor emitter = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;Ljava/lang/String;)V", null, null);
            BytecodeHelper.loadTwoVars(emitter, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            emitter.visitVarInsn(Opcodes.ILOAD, 2);
            emitter.visitVarInsn(Opcodes.ALOAD, 3);
            emitter.visitVarInsn(Opcodes.ALOAD, 4);
            emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onReceivedError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;Ljava/lang/String;)V", false);
            emitter.visitVarInsn(Opcodes.ALOAD, 1);
            emitter.visitVarInsn(Opcodes.ILOAD, 2);
            emitter.visitVarInsn(Opcodes.ALOAD, 3);
            emitter.visitVarInsn(Opcodes.ALOAD, 4);
            emitter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;Ljava/lang/String;)V", false);
            // Locals are this, a reference, an int and two strings; the stack holds this and the
            // four arguments, so both limits are 5.
            MethodFinisher.finish(emitter, Opcodes.RETURN, 5, 5);
        }
        if (!httpErrorHooked) {
            MethodVisitor emitter = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedHttpError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;)V", null, null);
            BytecodeHelper.loadTwoVars(emitter, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            emitter.visitVarInsn(Opcodes.ILOAD, 2);
            emitter.visitVarInsn(Opcodes.ALOAD, 3);
            emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onReceivedHttpError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;)V", false);
            emitter.visitVarInsn(Opcodes.ALOAD, 1);
            emitter.visitVarInsn(Opcodes.ILOAD, 2);
            emitter.visitVarInsn(Opcodes.ALOAD, 3);
            emitter.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedHttpError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;)V", false);
            // Locals are this, a reference, an int and a string, and the super call pushes the
            // same four values, so both limits are 4.
            MethodFinisher.finish(emitter, Opcodes.RETURN, 4, 4);
        }
        // Runs for every class this visitor sees, whether or not any method was generated, and
        // before the end event is passed on.
        classInfo.markDone();
        super.visitEnd();
    }

    public final void reset() {

    }
}
