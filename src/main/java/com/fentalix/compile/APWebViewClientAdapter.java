/*
 * Rewrites a class that overrides the APWebView client callbacks so that each of them also reports
 * to a static method on an external instrumentation class. As methods pass through visitMethod,
 * four known signatures are wrapped in an AdviceAdapter that inserts the static call at method
 * entry, and a matching boolean flag is set. A fifth onReceivedError overload, which takes a
 * resource request and error, is wrapped the same way but has no flag. At visitEnd, each of the
 * four callbacks whose flag is still false is generated as a public override that calls the
 * superclass and then the hook, so the hook runs even when the class never overrode that callback.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class APWebViewClientAdapter extends ClassVisitor implements Opcodes {
    /**
     * Each flag turns true when visitMethod meets the matching override, and visitEnd reads them
     * to choose which overrides to generate. They are never reset, so one instance holds the state
     * of one visited class.
     */
    public boolean pageFinishedHooked = false;
    public boolean sslErrorHooked = false;
    public boolean receivedErrorHooked = false;
    public boolean httpErrorHooked = false;

    /**
     * Internal name of the direct superclass, captured in visit. The generated overrides use it as
     * the INVOKESPECIAL owner, so visit must run before visitEnd.
     */
    public String superClassName;
    public AbstractLogger logger;
    public ClassInfo classInfo;

    public APWebViewClientAdapter(ClassVisitor classVisitor, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, classVisitor);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    @Override
    public void visit(int version, int access, String name,
                      String signature, String superName, String[] interfaces) {
        this.superClassName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(final String owner, final String name, final String desc) {
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(final String name, final String outerName, final String innerName, final int access) {
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String desc,
                                     final String signature, final String[] exceptions) {
        // The downstream visitor is obtained first so the original method is still written. The
        // wrappers returned below add instructions in front of its existing body instead of
        // replacing it.
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        // native methods have no code to instrument
        if (mv == null || (access & Opcodes.ACC_NATIVE) > 0) {
            // A null visitor means the downstream drops the method, so there is nothing to wrap.
            return mv;
        }
        // Both the name and the full descriptor must match. For example, an onPageFinished taking
        // only (APWebView, String), without the long, does not match and passes through unchanged.
        if (name.equals("onPageFinished") && desc.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;J)V")) {
            this.pageFinishedHooked = true;
            return new PageFinishedMethodVisitor(mv, access, name, desc, signature,
                    exceptions);
        } else if (name.equals("onReceivedSslError") && desc.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V")) {
            this.sslErrorHooked = true;
            return new SslErrorMethodVisitor(mv, access, name, desc, signature,
                    exceptions);
        } else if (name.equals("onReceivedError") && desc.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;Ljava/lang/String;)V")) {
            this.receivedErrorHooked = true;
            return new ReceivedErrorMethodVisitor(mv, access, name, desc, signature,
                    exceptions);
        } else if (name.equals("onReceivedHttpError") && desc.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;)V")) {
            this.httpErrorHooked = true;
            return new HttpErrorMethodVisitor(mv, access, name, desc, signature,
                    exceptions);
        } else if (name.equals("onReceivedError") && desc.startsWith("(Lcom/alipay/mobile/nebula/webview/APWebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)")) {
            return new WebResourceErrorMethodVisitor(mv, access, name, desc, signature, exceptions);
        }
        return mv;
    }

    @Override
    public void visitEnd() {
        // Generated methods call the superclass implementation, then the static hook, and return.
        if (!pageFinishedHooked){
            // Generated onPageFinished uses slots 0 for this, 1 for the view, 2 for the string,
            // and 3 and 4 for the long.
            MethodVisitor mv = cv.visitMethod(
                    Opcodes.ACC_PUBLIC,
                    "onPageFinished",
                    "(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;J)V",
                    null,
                    null);


            // The receiver and view are placed by loadTwoVars, then the string and long follow for
            // the superclass call. Here the superclass runs before the hook, which is the reverse
            // of the entry advice in the wrappers.
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.LLOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName, "onPageFinished", "(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;J)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.LLOAD, 3);
            // The three arguments are loaded again without this, because the hook is static.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "webViewPageFinished", "(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;J)V", false);

            // The two 5s match this body. The deepest stack holds this, two references and a
            // two-slot long (1+1+1+2). The locals are this, two references and the long in slots 3
            // and 4.
            MethodFinisher.finish(mv,
                    Opcodes.RETURN,
                    5,
                    5);

        }
        if (!sslErrorHooked){
            MethodVisitor mv = cv.visitMethod(
                    Opcodes.ACC_PUBLIC,
                    "onReceivedSslError",
                    "(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V",
                    null,
                    null);
            // The same forward-then-hook pattern is used for onReceivedSslError, with three
            // reference arguments in slots 1 to 3.
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName, "onReceivedSslError", "(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedSslError", "(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V", false);

            // 4 and 4: this plus three references, each one slot on the stack and in the locals.
            MethodFinisher.finish(mv,
                    Opcodes.RETURN,
                    4,
                    4);

        }
        if (!receivedErrorHooked){
            MethodVisitor mv = cv.visitMethod(
                    Opcodes.ACC_PUBLIC,
                    "onReceivedError",
                    "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;Ljava/lang/String;)V",
                    null,
                    null);

            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            // ILOAD is used because the error code is an int in slot 2. The two strings follow in
            // slots 3 and 4.
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, 4);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName, "onReceivedError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;Ljava/lang/String;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, 4);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;Ljava/lang/String;)V", false);

            // 5 and 5: this, the view, the int and two strings, each taking one slot.
            MethodFinisher.finish(mv,
                    Opcodes.RETURN,
                    5,
                    5);

        }
        if (!httpErrorHooked){
            MethodVisitor mv = cv.visitMethod(
                    Opcodes.ACC_PUBLIC,
                    "onReceivedHttpError",
                    "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;)V",
                    null,
                    null);

            // onReceivedHttpError takes the view, an int code in slot 2 and one string in slot 3.
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClassName, "onReceivedHttpError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedHttpError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;)V", false);

            // 4 and 4: this, the view, the int and one string.
            MethodFinisher.finish(mv,
                    Opcodes.RETURN,
                    4,
                    4);
        }

        // Runs after every missing override has been emitted and before the downstream visitEnd.
        classInfo.markDone();
        super.visitEnd();
    }

    public final void emptyHook(){

    }

    /**
     * Inserts the page-finished hook ahead of the original code of an existing onPageFinished. The
     * arguments are read from slots 1 and 2 and the long from slots 3 and 4, which requires an
     * instance method.
     */
    public class PageFinishedMethodVisitor extends AdviceAdapter {
        public final APWebViewClientAdapter outer;

        public PageFinishedMethodVisitor(MethodVisitor mv, int access, String name, String desc,
                                         String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv,  access, name, desc);
            this.outer = APWebViewClientAdapter.this;

        }

        /**
         * AdviceAdapter calls this once, before the first original instruction of the method body.
         */
        @Override
        public void onMethodEnter(){
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.LLOAD, 3);
            // The hook returns void, so the operand stack is empty again before the original body
            // starts.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "webViewPageFinished", "(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;J)V", false);
        }

        /**
         * Left empty, so nothing is added before returns or throws.
         */
        @Override
        public void onMethodExit(final int opcode){
        }

    }

    /**
     * Entry advice for onReceivedSslError, passing the view, the error handler and the SSL error
     * from slots 1 to 3.
     */
    public class SslErrorMethodVisitor extends AdviceAdapter {
        public final APWebViewClientAdapter outer;

        public SslErrorMethodVisitor(MethodVisitor mv, int access, String name, String desc,
                                         String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv,  access, name, desc);
            this.outer = APWebViewClientAdapter.this;

        }

        @Override
        public void onMethodEnter(){
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedSslError", "(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V", false);
        }

        @Override
        public void onMethodExit(final int opcode){
        }

    }

    /**
     * Entry advice for the four-argument onReceivedError, passing the view, the int code and two
     * strings from slots 1 to 4.
     */
    public class ReceivedErrorMethodVisitor extends AdviceAdapter {
        public final APWebViewClientAdapter outer;

        public ReceivedErrorMethodVisitor(MethodVisitor mv, int access, String name, String desc,
                                     String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv,  access, name, desc);
            this.outer = APWebViewClientAdapter.this;

        }

        @Override
        public void onMethodEnter(){
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, 4);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;Ljava/lang/String;)V", false);
        }

        @Override
        public void onMethodExit(final int opcode){
        }

    }

    /**
     * Entry advice for onReceivedHttpError, passing the view, the int code and the string from
     * slots 1 to 3.
     */
    public class HttpErrorMethodVisitor extends AdviceAdapter {
        public final APWebViewClientAdapter outer;

        public HttpErrorMethodVisitor(MethodVisitor mv, int access, String name, String desc,
                                          String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv,  access, name, desc);
            this.outer = APWebViewClientAdapter.this;

        }

        @Override
        public void onMethodEnter(){
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedHttpError", "(Lcom/alipay/mobile/nebula/webview/APWebView;ILjava/lang/String;)V", false);
        }

        @Override
        public void onMethodExit(final int opcode){
        }

    }

    /**
     * Entry advice for the request/error onReceivedError overload. It calls a void hook overload
     * that takes the view, the request and the error, even when the matched method has another
     * return type.
     */
    public class WebResourceErrorMethodVisitor extends AdviceAdapter{
        public final APWebViewClientAdapter outer;

        public WebResourceErrorMethodVisitor(MethodVisitor mv, int access, String name, String desc,
                                         String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv,  access, name, desc);
            this.outer = APWebViewClientAdapter.this;

        }

        @Override
        public void onMethodEnter(){
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedError", "(Lcom/alipay/mobile/nebula/webview/APWebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V", false);
        }

        @Override
        public void onMethodExit(final int opcode){
        }

    }

}
