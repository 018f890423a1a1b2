/*
 * Rewrites a WebViewClient subclass with ASM so that five page and error callbacks also call
 * static hooks on the class named in instrumentationOwner. As the class streams through,
 * visitMethod replaces the visitor of each matching callback with an AdviceAdapter that inserts
 * the hook call on entry, and sets that callback's flag. visitEnd then reads the flags and
 * generates every callback that was never seen, calling the WebViewClient version first and the
 * hook second. The flags start false and are only ever set, so they describe the one class this
 * instance visited. classInfo.markDone runs after the generated methods, just before the end of
 * the class is passed on.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class TbsWebViewClientAdapter extends ClassVisitor implements Opcodes {
    /**
     * Internal name of the class that owns every static hook called by injected or generated code;
     * the inner advice classes read it through getInstrumentationOwner.
     */
    public String instrumentationOwner = "com/openrum/sdk/agent/engine/external/X5WebViewInstrumentation";
    /**
     * Notified through markDone once visitEnd has emitted all methods.
     */
    public ClassInfo classInfo;
    public AbstractLogger logger;
    /**
     * Each of the five flags is set by visitMethod when its callback is declared, and visitEnd
     * generates that callback only while its flag is still false.
     */
    public boolean pageFinishedWrapped = false;
    public boolean sslErrorWrapped = false;
    public boolean receivedErrorWrapped = false;
    /**
     * The two onReceivedError overloads have separate flags because they share a name and differ
     * only by descriptor.
     */
    public boolean receivedErrorResourceWrapped = false;
    public boolean httpErrorWrapped = false;
    public String superName;

    public TbsWebViewClientAdapter(ClassVisitor classVisitor, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, classVisitor);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    private void reset() {
    }

    /**
     * Static accessor the inner advice classes use to read the hook owner from their enclosing
     * adapter.
     */
    public static String getInstrumentationOwner(TbsWebViewClientAdapter instrumenter) {
        return instrumenter.instrumentationOwner;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String descriptor) {
        super.visitOuterClass(owner, name, descriptor);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor methodVisitor;
        // Existing callbacks are wrapped so they also report to the instrumentation class; native methods are skipped
        if ((methodVisitor = super.cv.visitMethod(access, name, descriptor, signature, exceptions)) != null && (access & Opcodes.ACC_NATIVE) <= 0) {
            // A match needs both the name and the full descriptor, so an overload with other
            // parameters gets no advice and sets no flag.
            if (name.equals("onPageFinished") && descriptor.equals("(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V")) {
                // The flag is set before returning so that visitEnd will not emit a second
                // onPageFinished.
                this.pageFinishedWrapped = true;
                return new TbsWebViewClientAdapter.PageFinishedAdvice(methodVisitor, access, name, descriptor, signature, exceptions);
            }
            if (name.equals("onReceivedSslError") && descriptor.equals("(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/SslErrorHandler;Lcom/tencent/smtt/export/external/interfaces/SslError;)V")) {
                this.sslErrorWrapped = true;
                return new TbsWebViewClientAdapter.SslErrorAdvice(methodVisitor, access, name, descriptor, signature, exceptions);
            }
            if (name.equals("onReceivedError") && descriptor.equals("(Lcom/tencent/smtt/sdk/WebView;ILjava/lang/String;Ljava/lang/String;)V")) {
                this.receivedErrorWrapped = true;
                return new TbsWebViewClientAdapter.ErrorAdvice(methodVisitor, access, name, descriptor, signature, exceptions);
            }
            // This is the request/error form of onReceivedError; the int/String/String form above
            // sets receivedErrorWrapped instead.
            if (name.equals("onReceivedError") && descriptor.equals("(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceError;)V")) {
                this.receivedErrorResourceWrapped = true;
                return new TbsWebViewClientAdapter.ResourceErrorAdvice(methodVisitor, access, name, descriptor, signature, exceptions);
            }
            if (name.equals("onReceivedHttpError") && descriptor.equals("(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceResponse;)V")) {
                this.httpErrorWrapped = true;
                return new TbsWebViewClientAdapter.HttpErrorAdvice(methodVisitor, access, name, descriptor, signature, exceptions);
            }
            // A method matching none of the five keeps the plain downstream visitor.
            return methodVisitor;
        }
        return methodVisitor;
    }

    @Override
    public void visitEnd() {
        // Callbacks the class does not override are added: call super, then the instrumentation class
        MethodVisitor methodVisitor;
        if (!this.pageFinishedWrapped) {
            methodVisitor = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V", null, null);
            // loadTwoVars is given ALOAD 0 and ALOAD 1, the receiver and the WebView; the URL in
            // slot 2 then completes the arguments for the INVOKESPECIAL, so the inherited
            // behaviour runs before the hook.
            BytecodeHelper.loadTwoVars(methodVisitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebViewClient", "onPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V", false);
            // The hook is static, so only the parameters are loaded again, without the receiver.
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, this.instrumentationOwner, "webViewPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V", false);
            // Both sizes are 3: the locals are this, the WebView and the URL, and the deepest
            // stack is the three values pushed for the super call.
            MethodFinisher.finish(methodVisitor, Opcodes.RETURN, 3, 3);
        }

        // Same pattern with three parameters, so slots 0 to 3 are used and finish gets 4 and 4.
        if (!this.sslErrorWrapped) {
            methodVisitor = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedSslError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/SslErrorHandler;Lcom/tencent/smtt/export/external/interfaces/SslError;)V", null, null);
            BytecodeHelper.loadTwoVars(methodVisitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebViewClient", "onReceivedSslError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/SslErrorHandler;Lcom/tencent/smtt/export/external/interfaces/SslError;)V", false);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, this.instrumentationOwner, "onReceivedSslError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/SslErrorHandler;Lcom/tencent/smtt/export/external/interfaces/SslError;)V", false);
            MethodFinisher.finish(methodVisitor, Opcodes.RETURN, 4, 4);
        }

        if (!this.receivedErrorWrapped) {
            methodVisitor = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;ILjava/lang/String;Ljava/lang/String;)V", null, null);
            BytecodeHelper.loadTwoVars(methodVisitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            // The error code is an int in slot 2 and needs ILOAD; it takes one slot, so the two
            // strings sit in slots 3 and 4 and finish gets 5 and 5.
            methodVisitor.visitVarInsn(Opcodes.ILOAD, 2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 4);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebViewClient", "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;ILjava/lang/String;Ljava/lang/String;)V", false);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ILOAD, 2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 4);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, this.instrumentationOwner, "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;ILjava/lang/String;Ljava/lang/String;)V", false);
            MethodFinisher.finish(methodVisitor, Opcodes.RETURN, 5, 5);
        }

        // The second onReceivedError overload, generated independently of the int form; three
        // reference parameters give sizes of 4 and 4 as in the SSL case.
        if (!this.receivedErrorResourceWrapped) {
            methodVisitor = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceError;)V", null, null);
            BytecodeHelper.loadTwoVars(methodVisitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebViewClient", "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceError;)V", false);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, this.instrumentationOwner, "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceError;)V", false);
            MethodFinisher.finish(methodVisitor, Opcodes.RETURN, 4, 4);
        }

        // The HTTP error callback follows the same order: the super call first, then the hook with
        // the WebView, request and response.
        if (!this.httpErrorWrapped) {
            methodVisitor = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedHttpError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceResponse;)V", null, null);
            BytecodeHelper.loadTwoVars(methodVisitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebViewClient", "onReceivedHttpError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceResponse;)V", false);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, this.instrumentationOwner, "onReceivedHttpError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceResponse;)V", false);
            MethodFinisher.finish(methodVisitor, Opcodes.RETURN, 4, 4);
        }

        // markDone runs only after every missing callback is emitted, and super.visitEnd comes
        // last so the added methods reach the downstream visitor before the class is closed.
        this.classInfo.markDone();
        super.visitEnd();
    }

    /**
     * Advice for a declared onPageFinished. onMethodEnter only emits the hook call;
     * AdviceAdapter decides where it lands in the body.
     */
    public class PageFinishedAdvice extends AdviceAdapter {
        /**
         * The enclosing adapter, captured so onMethodEnter can read its hook owner.
         */
        public final TbsWebViewClientAdapter owner;

        public PageFinishedAdvice(MethodVisitor methodVisitor, int access, String name, String descriptor, String signature, String[] exceptions) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
            this.owner = TbsWebViewClientAdapter.this;
        }

        @Override
        public void onMethodEnter() {
            // Slot 1 holds the WebView and slot 2 the URL; no receiver is loaded because the hook
            // is static.
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ALOAD, 2);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, TbsWebViewClientAdapter.getInstrumentationOwner(this.owner), "webViewPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V", false);
        }

        /**
         * No code is added on exit; the entry hook is the only insertion.
         */
        @Override
        public void onMethodExit(int opcode) {
        }
    }

    /**
     * Advice for a declared onReceivedSslError that passes the WebView, handler and error from
     * slots 1 to 3 to the static hook on entry.
     */
    public class SslErrorAdvice extends AdviceAdapter {
        public final TbsWebViewClientAdapter owner;

        public SslErrorAdvice(MethodVisitor methodVisitor, int access, String name, String descriptor, String signature, String[] exceptions) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
            this.owner = TbsWebViewClientAdapter.this;
        }

        @Override
        public void onMethodEnter() {
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ALOAD, 2);
            this.mv.visitVarInsn(Opcodes.ALOAD, 3);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, TbsWebViewClientAdapter.getInstrumentationOwner(this.owner), "onReceivedSslError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/SslErrorHandler;Lcom/tencent/smtt/export/external/interfaces/SslError;)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
        }
    }

    /**
     * Advice for the request/error overload of onReceivedError; its hook shares a name with the
     * one ErrorAdvice calls and is told apart only by descriptor.
     */
    public class ResourceErrorAdvice extends AdviceAdapter {
        public final TbsWebViewClientAdapter owner;

        public ResourceErrorAdvice(MethodVisitor methodVisitor, int access, String name, String descriptor, String signature, String[] exceptions) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
            this.owner = TbsWebViewClientAdapter.this;
        }

        @Override
        public void onMethodEnter() {
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ALOAD, 2);
            this.mv.visitVarInsn(Opcodes.ALOAD, 3);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, TbsWebViewClientAdapter.getInstrumentationOwner(this.owner), "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceError;)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
        }
    }

    public class ErrorAdvice extends AdviceAdapter {
        public final TbsWebViewClientAdapter owner;

        /**
         * signature and exceptions are accepted to match the visitMethod call, but AdviceAdapter
         * takes only access, name and descriptor.
         */
        public ErrorAdvice(MethodVisitor methodVisitor, int access, String name, String descriptor, String signature, String[] exceptions) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
            this.owner = TbsWebViewClientAdapter.this;
        }

        @Override
        public void onMethodEnter() {
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ILOAD, 2);
            this.mv.visitVarInsn(Opcodes.ALOAD, 3);
            this.mv.visitVarInsn(Opcodes.ALOAD, 4);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, TbsWebViewClientAdapter.getInstrumentationOwner(this.owner), "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;ILjava/lang/String;Ljava/lang/String;)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
        }
    }

    /**
     * Advice for onReceivedHttpError that passes the WebView with the request and response from
     * slots 2 and 3 to the hook on entry.
     */
    public class HttpErrorAdvice extends AdviceAdapter {
        public final TbsWebViewClientAdapter owner;

        public HttpErrorAdvice(MethodVisitor methodVisitor, int access, String name, String descriptor, String signature, String[] exceptions) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
            this.owner = TbsWebViewClientAdapter.this;
        }

        @Override
        public void onMethodEnter() {
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ALOAD, 2);
            this.mv.visitVarInsn(Opcodes.ALOAD, 3);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, TbsWebViewClientAdapter.getInstrumentationOwner(this.owner), "onReceivedHttpError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceResponse;)V", false);
        }

        /**
         * As in the other advice classes, nothing is added at method exit.
         */
        @Override
        public void onMethodExit(int opcode) {
        }
    }
}
