/*
 * Rewrites a WebView client class so five page and error callbacks report to static hooks on the
 * instrumentation class. visitMethod wraps each matching override in an advice adapter that calls
 * the hook with the same arguments before the original body, and sets that callback's flag.
 * visitEnd then generates every callback whose flag is still false, calling the base WebViewClient
 * version and then the hook. The flags live on the instance, so one adapter serves one class.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class TbsViewClientAdapter extends ClassVisitor implements Opcodes {
   public ClassInfo classInfo;
   public AbstractLogger logger;
   /**
    * Set in visitMethod when the class already declares the matching callback; visitEnd generates
    * only the callbacks whose flag is still false.
    */
   public boolean pageFinishedPatched = false;
   public boolean sslErrorPatched = false;
   public boolean receivedErrorPatched = false;
   public boolean resourceErrorPatched = false;
   public boolean httpErrorPatched = false;
   public String superClassName;
   /**
    * Internal name of the class whose static hooks receive the callback arguments; the advice
    * classes read it through their outer reference.
    */
   public String instrumentationOwner = "com/openrum/sdk/agent/engine/external/X5WebViewInstrumentation";

   public TbsViewClientAdapter(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
      super(Opcodes.ASM9, cv);
      this.classInfo = classInfo;
      this.logger = logger;
   }

   private void noOp() {
   }

   public static String getInstrumentationOwner(TbsViewClientAdapter p) {
      return p.instrumentationOwner;
   }

   public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.superClassName = superName;
      super.visit(version, access, name, signature, superName, interfaces);
   }

   public void visitOuterClass(String owner, String name, String descriptor) {
      super.visitOuterClass(owner, name, descriptor);
   }

   public void visitInnerClass(String name, String outerName, String innerName, int access) {
      super.visitInnerClass(name, outerName, innerName, access);
   }

   public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      // The method is forwarded first, so the advice wraps the downstream visitor and the original
      // body is kept.
      MethodVisitor mv = this.cv.visitMethod(access, name, descriptor, signature, exceptions);
      // Null visitors and native methods, which have no code, pass through untouched.
      if (mv != null && (access & Opcodes.ACC_NATIVE) <= 0) {
         // Matching needs both the exact name and the exact descriptor; the two onReceivedError
         // overloads, one with an int code and two strings and one with request and error objects,
         // are told apart by descriptor alone.
         if (name.equals("onPageFinished") && descriptor.equals("(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V")) {
            this.pageFinishedPatched = true;
            return this.new PageFinishedAdvice(mv, access, name, descriptor, signature, exceptions);
         } else if (name.equals("onReceivedSslError") && descriptor.equals("(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/SslErrorHandler;Lcom/tencent/smtt/export/external/interfaces/SslError;)V")) {
            this.sslErrorPatched = true;
            return this.new SslErrorAdvice(mv, access, name, descriptor, signature, exceptions);
         } else if (name.equals("onReceivedError") && descriptor.equals("(Lcom/tencent/smtt/sdk/WebView;ILjava/lang/String;Ljava/lang/String;)V")) {
            this.receivedErrorPatched = true;
            return this.new ReceivedErrorAdvice(mv, access, name, descriptor, signature, exceptions);
         } else if (name.equals("onReceivedError") && descriptor.equals("(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceError;)V")) {
            this.resourceErrorPatched = true;
            return this.new ResourceErrorAdvice(mv, access, name, descriptor, signature, exceptions);
         } else if (name.equals("onReceivedHttpError") && descriptor.equals("(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceResponse;)V")) {
            this.httpErrorPatched = true;
            return this.new HttpErrorAdvice(mv, access, name, descriptor, signature, exceptions);
         } else {
            // Other methods, including same-named callbacks with another descriptor, are forwarded
            // without change.
            return mv;
         }
      } else {
         return mv;
      }
   }

   public void visitEnd() {
      // Callbacks the client does not override are generated: call the WebViewClient version, then report
      if (!this.pageFinishedPatched) {
         MethodVisitor mw = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V", null, null);
         BytecodeHelper.loadTwoVars(mw, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         mw.visitVarInsn(Opcodes.ALOAD, 2);
         // The super call is bound with INVOKESPECIAL to the base client class named in the
         // instruction, not to superClassName; the hook then gets the same arguments without this.
         mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebViewClient", "onPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V", false);
         mw.visitVarInsn(Opcodes.ALOAD, 1);
         mw.visitVarInsn(Opcodes.ALOAD, 2);
         // Unlike an existing override, where the hook runs before the body, a generated callback
         // reports only after the base version returns.
         mw.visitMethodInsn(Opcodes.INVOKESTATIC, this.instrumentationOwner, "webViewPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V", false);
         // 3, 3 matches the three local slots used (this, view, url) and the deepest stack
         // reached, three values for the super call.
         MethodFinisher.finish(mw, Opcodes.RETURN, 3, 3);
      }

      if (!this.sslErrorPatched) {
         MethodVisitor mw = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedSslError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/SslErrorHandler;Lcom/tencent/smtt/export/external/interfaces/SslError;)V", null, null);
         BytecodeHelper.loadTwoVars(mw, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         mw.visitVarInsn(Opcodes.ALOAD, 2);
         mw.visitVarInsn(Opcodes.ALOAD, 3);
         mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebViewClient", "onReceivedSslError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/SslErrorHandler;Lcom/tencent/smtt/export/external/interfaces/SslError;)V", false);
         mw.visitVarInsn(Opcodes.ALOAD, 1);
         mw.visitVarInsn(Opcodes.ALOAD, 2);
         mw.visitVarInsn(Opcodes.ALOAD, 3);
         mw.visitMethodInsn(Opcodes.INVOKESTATIC, this.instrumentationOwner, "onReceivedSslError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/SslErrorHandler;Lcom/tencent/smtt/export/external/interfaces/SslError;)V", false);
         // 4, 4 follows the same count: this plus three arguments, all pushed at once for the
         // super call.
         MethodFinisher.finish(mw, Opcodes.RETURN, 4, 4);
      }

      if (!this.receivedErrorPatched) {
         MethodVisitor mw = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;ILjava/lang/String;Ljava/lang/String;)V", null, null);
         BytecodeHelper.loadTwoVars(mw, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         // The int error code sits in slot 2 and is loaded with ILOAD; the two strings follow in
         // slots 3 and 4, which gives the 5, 5 passed to the finisher.
         mw.visitVarInsn(Opcodes.ILOAD, 2);
         mw.visitVarInsn(Opcodes.ALOAD, 3);
         mw.visitVarInsn(Opcodes.ALOAD, 4);
         mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebViewClient", "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;ILjava/lang/String;Ljava/lang/String;)V", false);
         mw.visitVarInsn(Opcodes.ALOAD, 1);
         mw.visitVarInsn(Opcodes.ILOAD, 2);
         mw.visitVarInsn(Opcodes.ALOAD, 3);
         mw.visitVarInsn(Opcodes.ALOAD, 4);
         mw.visitMethodInsn(Opcodes.INVOKESTATIC, this.instrumentationOwner, "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;ILjava/lang/String;Ljava/lang/String;)V", false);
         MethodFinisher.finish(mw, Opcodes.RETURN, 5, 5);
      }

      if (!this.resourceErrorPatched) {
         // This overload shares the name onReceivedError with the one above; its own flag,
         // resourceErrorPatched, decides whether it is generated.
         MethodVisitor mw = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceError;)V", null, null);
         BytecodeHelper.loadTwoVars(mw, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         mw.visitVarInsn(Opcodes.ALOAD, 2);
         mw.visitVarInsn(Opcodes.ALOAD, 3);
         mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebViewClient", "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceError;)V", false);
         mw.visitVarInsn(Opcodes.ALOAD, 1);
         mw.visitVarInsn(Opcodes.ALOAD, 2);
         mw.visitVarInsn(Opcodes.ALOAD, 3);
         mw.visitMethodInsn(Opcodes.INVOKESTATIC, this.instrumentationOwner, "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceError;)V", false);
         MethodFinisher.finish(mw, Opcodes.RETURN, 4, 4);
      }

      if (!this.httpErrorPatched) {
         MethodVisitor mw = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedHttpError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceResponse;)V", null, null);
         BytecodeHelper.loadTwoVars(mw, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         mw.visitVarInsn(Opcodes.ALOAD, 2);
         mw.visitVarInsn(Opcodes.ALOAD, 3);
         mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebViewClient", "onReceivedHttpError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceResponse;)V", false);
         mw.visitVarInsn(Opcodes.ALOAD, 1);
         mw.visitVarInsn(Opcodes.ALOAD, 2);
         mw.visitVarInsn(Opcodes.ALOAD, 3);
         mw.visitMethodInsn(Opcodes.INVOKESTATIC, this.instrumentationOwner, "onReceivedHttpError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceResponse;)V", false);
         MethodFinisher.finish(mw, Opcodes.RETURN, 4, 4);
      }

      // Called after all missing callbacks have been generated, just before the end event is
      // forwarded.
      this.classInfo.markDone();
      super.visitEnd();
   }

   /**
    * Advice for an existing onReceivedHttpError override; it holds the enclosing adapter to read
    * instrumentationOwner.
    */
   public class HttpErrorAdvice extends AdviceAdapter {
      public final TbsViewClientAdapter outer;

      public HttpErrorAdvice(MethodVisitor mv, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, mv, access, name, descriptor);
         this.outer = TbsViewClientAdapter.this;
      }

      /**
       * AdviceAdapter runs this at the start of the body, where the stack is empty; the static
       * call consumes all three pushed arguments, so the original code starts with the same stack.
       */
      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitVarInsn(Opcodes.ALOAD, 2);
         this.mv.visitVarInsn(Opcodes.ALOAD, 3);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.outer.instrumentationOwner, "onReceivedHttpError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceResponse;)V", false);
      }

      /**
       * Left empty so returns are emitted unchanged; the hook runs only on entry.
       */
      public void onMethodExit(int opcode) {
      }
   }

   /**
    * Advice for the request-and-error overload of onReceivedError; the int-code overload uses
    * ReceivedErrorAdvice.
    */
   public class ResourceErrorAdvice extends AdviceAdapter {
      public final TbsViewClientAdapter outer;

      public ResourceErrorAdvice(MethodVisitor mv, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, mv, access, name, descriptor);
         this.outer = TbsViewClientAdapter.this;
      }

      /**
       * Passes the request and error objects from slots 2 and 3 to the hook overload with the same
       * descriptor.
       */
      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitVarInsn(Opcodes.ALOAD, 2);
         this.mv.visitVarInsn(Opcodes.ALOAD, 3);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.outer.instrumentationOwner, "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/WebResourceRequest;Lcom/tencent/smtt/export/external/interfaces/WebResourceError;)V", false);
      }

      public void onMethodExit(int opcode) {
      }
   }

   public class ReceivedErrorAdvice extends AdviceAdapter {
      public final TbsViewClientAdapter outer;

      public ReceivedErrorAdvice(MethodVisitor mv, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, mv, access, name, descriptor);
         this.outer = TbsViewClientAdapter.this;
      }

      /**
       * Slot 2 holds the int error code, so it needs ILOAD; an ALOAD on that slot would fail
       * verification.
       */
      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitVarInsn(Opcodes.ILOAD, 2);
         this.mv.visitVarInsn(Opcodes.ALOAD, 3);
         this.mv.visitVarInsn(Opcodes.ALOAD, 4);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.outer.instrumentationOwner, "onReceivedError", "(Lcom/tencent/smtt/sdk/WebView;ILjava/lang/String;Ljava/lang/String;)V", false);
      }

      public void onMethodExit(int opcode) {
      }
   }

   public class SslErrorAdvice extends AdviceAdapter {
      public final TbsViewClientAdapter outer;

      public SslErrorAdvice(MethodVisitor mv, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, mv, access, name, descriptor);
         this.outer = TbsViewClientAdapter.this;
      }

      /**
       * Hands view, handler and error to the hook in declaration order; this in slot 0 is not
       * passed.
       */
      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitVarInsn(Opcodes.ALOAD, 2);
         this.mv.visitVarInsn(Opcodes.ALOAD, 3);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.outer.instrumentationOwner, "onReceivedSslError", "(Lcom/tencent/smtt/sdk/WebView;Lcom/tencent/smtt/export/external/interfaces/SslErrorHandler;Lcom/tencent/smtt/export/external/interfaces/SslError;)V", false);
      }

      public void onMethodExit(int opcode) {
      }
   }

   public class PageFinishedAdvice extends AdviceAdapter {
      public final TbsViewClientAdapter outer;

      public PageFinishedAdvice(MethodVisitor mv, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, mv, access, name, descriptor);
         this.outer = TbsViewClientAdapter.this;
      }

      /**
       * Reports view and url on entry, before the override's own code; the hook is named
       * webViewPageFinished rather than after the callback.
       */
      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitVarInsn(Opcodes.ALOAD, 2);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.outer.instrumentationOwner, "webViewPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V", false);
      }

      public void onMethodExit(int opcode) {
      }
   }
}
