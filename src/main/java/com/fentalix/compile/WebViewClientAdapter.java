/*
 * Rewrites a class as it streams to the next ClassVisitor, so that five WebView callback
 * signatures also pass their arguments to static methods of WebViewInstrumentation. visitMethod
 * checks each method's name and exact descriptor. A match sets its flag and wraps the method's
 * visitor in an AdviceAdapter that inserts the static call at method entry. visitEnd then emits,
 * through the next visitor, a public override for each callback whose flag is still clear. Each
 * override calls the WebViewClient implementation first and the instrumentation second, and
 * visitEnd finally marks the ClassInfo done. The flags are the only state shared between the two
 * phases, and nothing here clears them.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Instruments a WebViewClient subclass so five callbacks also report to WebViewInstrumentation.
 * Callbacks the class declares are wrapped as they are visited, and the others are generated in
 * visitEnd.
 */
public class WebViewClientAdapter extends ClassVisitor implements Opcodes {
   public final String instrumentationClass = "com/openrum/sdk/agent/engine/external/WebViewInstrumentation";
   /**
    * Its only use in this class is the markDone call that follows the generated overrides.
    */
   public final ClassInfo classInfo;
   /**
    * Each flag is set in visitMethod when the class declares that callback, and tells visitEnd
    * not to generate a second method with the same name and descriptor.
    */
   public boolean pageFinishedHooked = false;
   public boolean sslErrorHooked = false;
   public boolean receivedErrorHooked = false;
   public boolean resourceErrorHooked = false;
   public boolean httpErrorHooked = false;

   public WebViewClientAdapter(ClassVisitor next, ClassInfo classInfo, AbstractLogger logger) {
      super(Opcodes.ASM9, next);
      this.classInfo = classInfo;
   }

   private void init() {
   }

   @Override
   public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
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
      // The next visitor is asked first so that its MethodVisitor can be wrapped. A null result
      // means the next visitor wants no code for this method, and a native method has no bytecode,
      // so both are returned untouched and set no flag.
      MethodVisitor visitor = this.cv.visitMethod(access, name, descriptor, signature, exceptions);
      if (visitor == null || (Opcodes.ACC_NATIVE & access) > 0) {
         return visitor;
      } else if (name.equals("onPageFinished") && descriptor.equals("(Landroid/webkit/WebView;Ljava/lang/String;)V")) {
         this.pageFinishedHooked = true;
         // The hook writes into the next visitor's MethodVisitor, so the inserted call appears
         // ahead of the declared body in the output.
         return new PageFinishedHook(visitor, access, name, descriptor, signature, exceptions);
      } else if (name.equals("onReceivedSslError") && descriptor.equals("(Landroid/webkit/WebView;Landroid/webkit/SslErrorHandler;Landroid/net/http/SslError;)V")) {
         this.sslErrorHooked = true;
         return new SslErrorHook(visitor, access, name, descriptor, signature, exceptions);
      } else if (name.equals("onReceivedError") && descriptor.equals("(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)V")) {
         this.receivedErrorHooked = true;
         return new ReceivedErrorHook(visitor, access, name, descriptor, signature, exceptions);
      } else if (name.equals("onReceivedError") && descriptor.equals("(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V")) {
         this.resourceErrorHooked = true;
         return new ResourceErrorHook(visitor, access, name, descriptor, signature, exceptions);
      } else {
         if (name.equals("onReceivedHttpError") && descriptor.equals("(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceResponse;)V")) {
            this.httpErrorHooked = true;
            visitor = new HttpErrorHook(visitor, access, name, descriptor, signature, exceptions);
         }

         // Methods that match none of the five forms get the next visitor's MethodVisitor without
         // a wrapper.
         return visitor;
      }
   }

   // Generates overrides for callbacks the class does not declare: each calls super, then the instrumentation.
   @Override
   public void visitEnd() {
      MethodVisitor visitor;
      // This relies on visitMethod having already seen every declared method; if it ran earlier,
      // every flag would still be false and duplicate methods would be generated.
      if (!this.pageFinishedHooked) {
         // The method is created through this.cv rather than this.visitMethod, so it skips the
         // matching above and does not get an entry hook on top of its own instrumentation call.
         visitor = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V", null, null);
         // The INVOKESPECIAL below needs the receiver from slot 0, then the WebView from slot 1
         // and the String from slot 2 on the stack.
         BytecodeHelper.loadTwoVars(visitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         visitor.visitVarInsn(Opcodes.ALOAD, 2);
         // Calling WebViewClient's implementation first keeps the platform behaviour ahead of the
         // report. The call returns void, so the stack is empty again afterwards.
         visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/webkit/WebViewClient", "onPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V", false);
         visitor.visitVarInsn(Opcodes.ALOAD, 1);
         visitor.visitVarInsn(Opcodes.ALOAD, 2);
         // The static report receives the same two arguments, this time without the receiver.
         visitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "webViewPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V", false);
      
         // Both 3s match the code above. The deepest stack holds three references (this plus two
         // arguments before INVOKESPECIAL), and the locals are this plus two parameters.
         MethodFinisher.finish(visitor, Opcodes.RETURN, 3, 3);
      }

      if (!this.sslErrorHooked) {
         // This follows the same super-then-report pattern, with three reference parameters in
         // slots 1 to 3.
         visitor = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedSslError", "(Landroid/webkit/WebView;Landroid/webkit/SslErrorHandler;Landroid/net/http/SslError;)V", null, null);
         BytecodeHelper.loadTwoVars(visitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         visitor.visitVarInsn(Opcodes.ALOAD, 2);
         visitor.visitVarInsn(Opcodes.ALOAD, 3);
         visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/webkit/WebViewClient", "onReceivedSslError", "(Landroid/webkit/WebView;Landroid/webkit/SslErrorHandler;Landroid/net/http/SslError;)V", false);
         visitor.visitVarInsn(Opcodes.ALOAD, 1);
         visitor.visitVarInsn(Opcodes.ALOAD, 2);
         visitor.visitVarInsn(Opcodes.ALOAD, 3);
         visitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "onReceivedSslError", "(Landroid/webkit/WebView;Landroid/webkit/SslErrorHandler;Landroid/net/http/SslError;)V", false);
         // The values 4 and 4 follow the same count: this plus three reference parameters, all on
         // the stack together for the super call.
         MethodFinisher.finish(visitor, Opcodes.RETURN, 4, 4);
      }

      if (!this.receivedErrorHooked) {
         visitor = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedError", "(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)V", null, null);
         BytecodeHelper.loadTwoVars(visitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         // The error code is an int, so it is loaded with ILOAD. It takes one slot, which leaves
         // the two strings in slots 3 and 4.
         visitor.visitVarInsn(Opcodes.ILOAD, 2);
         visitor.visitVarInsn(Opcodes.ALOAD, 3);
         visitor.visitVarInsn(Opcodes.ALOAD, 4);
         visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/webkit/WebViewClient", "onReceivedError", "(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)V", false);
         visitor.visitVarInsn(Opcodes.ALOAD, 1);
         visitor.visitVarInsn(Opcodes.ILOAD, 2);
         visitor.visitVarInsn(Opcodes.ALOAD, 3);
         visitor.visitVarInsn(Opcodes.ALOAD, 4);
         visitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "onReceivedError", "(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)V", false);
         // Five stack entries and five locals: this, the WebView, the int and two strings, each
         // one slot wide.
         MethodFinisher.finish(visitor, Opcodes.RETURN, 5, 5);
      }

      if (!this.resourceErrorHooked) {
         // It has the same name as the block above but a different descriptor, so both overrides
         // can exist side by side in the class.
         visitor = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedError", "(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V", null, null);
         BytecodeHelper.loadTwoVars(visitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         visitor.visitVarInsn(Opcodes.ALOAD, 2);
         visitor.visitVarInsn(Opcodes.ALOAD, 3);
         visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/webkit/WebViewClient", "onReceivedError", "(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V", false);
         visitor.visitVarInsn(Opcodes.ALOAD, 1);
         visitor.visitVarInsn(Opcodes.ALOAD, 2);
         visitor.visitVarInsn(Opcodes.ALOAD, 3);
         visitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "onReceivedError", "(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V", false);
         // As with the SSL override, this is this plus three reference parameters.
         MethodFinisher.finish(visitor, Opcodes.RETURN, 4, 4);
      }

      if (!this.httpErrorHooked) {
         // Generated only when the class declares no onReceivedHttpError with this exact
         // descriptor.
         visitor = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onReceivedHttpError", "(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceResponse;)V", null, null);
         BytecodeHelper.loadTwoVars(visitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         visitor.visitVarInsn(Opcodes.ALOAD, 2);
         visitor.visitVarInsn(Opcodes.ALOAD, 3);
         visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/webkit/WebViewClient", "onReceivedHttpError", "(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceResponse;)V", false);
         visitor.visitVarInsn(Opcodes.ALOAD, 1);
         visitor.visitVarInsn(Opcodes.ALOAD, 2);
         visitor.visitVarInsn(Opcodes.ALOAD, 3);
         visitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "onReceivedHttpError", "(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceResponse;)V", false);
         // The stack and local counts are again 4: the receiver plus three references.
         MethodFinisher.finish(visitor, Opcodes.RETURN, 4, 4);
      }

      // The class info is marked done before the next visitor's visitEnd runs.
      this.classInfo.markDone();
      super.visitEnd();
   }

   /**
    * Adds the report at the start of a declared onPageFinished, before its original body runs.
    * Because onMethodExit is empty, nothing is added at returns or throws.
    */
   public class PageFinishedHook extends AdviceAdapter {
      public final WebViewClientAdapter owner;

      @Override
      public void onMethodExit(int opcode) {
      }

      public PageFinishedHook(MethodVisitor visitor, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, visitor, access, name, descriptor);
         this.owner = WebViewClientAdapter.this;
      }

      @Override
      public void onMethodEnter() {
         // Slot 0 holds this, so the WebView and the String are read from slots 1 and 2.
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitVarInsn(Opcodes.ALOAD, 2);
         // The static call consumes both references and returns void, so the stack is as the
         // original code expects on entry.
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "webViewPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V", false);
      
      }
   }

   /**
    * Applies the same entry injection to onReceivedSslError, passing all three parameters from
    * slots 1 to 3.
    */
   public class SslErrorHook extends AdviceAdapter {
      public final WebViewClientAdapter owner;

      public SslErrorHook(MethodVisitor visitor, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, visitor, access, name, descriptor);
         this.owner = WebViewClientAdapter.this;
      }

      @Override
      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitVarInsn(Opcodes.ALOAD, 2);
         this.mv.visitVarInsn(Opcodes.ALOAD, 3);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "onReceivedSslError", "(Landroid/webkit/WebView;Landroid/webkit/SslErrorHandler;Landroid/net/http/SslError;)V", false);
      }

      @Override
      public void onMethodExit(int opcode) {
      }
   }

   /**
    * Instruments the onReceivedError form that takes an int error code and two strings.
    */
   public class ReceivedErrorHook extends AdviceAdapter {
      public final WebViewClientAdapter owner;

      public ReceivedErrorHook(MethodVisitor visitor, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, visitor, access, name, descriptor);
         this.owner = WebViewClientAdapter.this;
      }

      @Override
      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         // ILOAD is used because slot 2 holds the int; the two strings follow in slots 3 and 4.
         this.mv.visitVarInsn(Opcodes.ILOAD, 2);
         this.mv.visitVarInsn(Opcodes.ALOAD, 3);
         this.mv.visitVarInsn(Opcodes.ALOAD, 4);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "onReceivedError", "(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)V", false);
      }

      @Override
      public void onMethodExit(int opcode) {
      }
   }

   /**
    * Instruments the onReceivedError form that takes a WebResourceRequest and a WebResourceError.
    * visitMethod tells it apart from ReceivedErrorHook only by descriptor.
    */
   public class ResourceErrorHook extends AdviceAdapter {
      public final WebViewClientAdapter owner;

      public ResourceErrorHook(MethodVisitor visitor, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, visitor, access, name, descriptor);
         this.owner = WebViewClientAdapter.this;
      }

      @Override
      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitVarInsn(Opcodes.ALOAD, 2);
         this.mv.visitVarInsn(Opcodes.ALOAD, 3);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "onReceivedError", "(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V", false);
      }

      @Override
      public void onMethodExit(int opcode) {
      }
   }

   /**
    * Applies the entry injection to onReceivedHttpError. visitMethod assigns it to the local
    * visitor and returns it through the shared final return.
    */
   public class HttpErrorHook extends AdviceAdapter {
      public final WebViewClientAdapter owner;

      public HttpErrorHook(MethodVisitor visitor, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, visitor, access, name, descriptor);
         this.owner = WebViewClientAdapter.this;
      }

      @Override
      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitVarInsn(Opcodes.ALOAD, 2);
         this.mv.visitVarInsn(Opcodes.ALOAD, 3);
         // The request and response are passed along with the WebView, in parameter order.
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "onReceivedHttpError", "(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceResponse;)V", false);
      }

      /**
       * Left empty, so the report runs only on entry and nothing is added on return or exception.
       */
      @Override
      public void onMethodExit(int opcode) {
      }
   }
}
