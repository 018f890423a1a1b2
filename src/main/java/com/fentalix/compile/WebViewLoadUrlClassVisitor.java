/*
 * Instruments a WebView subclass so each loadUrl(String) call reports the view and URL to a static
 * hook before the page loads. An existing override gets the hook inserted at the start of its
 * code; a class without one gets a generated loadUrl that reports and then calls the base WebView
 * version.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class WebViewLoadUrlClassVisitor extends ClassVisitor implements Opcodes {
   public ClassInfo classInfo;
   public AbstractLogger logger;
   public final String instrumentationOwner = "com/openrum/sdk/agent/engine/external/X5WebViewInstrumentation";
   public String superClassName;
   /**
    * Set when the class declares loadUrl(String) itself; visitEnd generates the method only while
    * it is false.
    */
   public boolean loadUrlPatched;

   public WebViewLoadUrlClassVisitor(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
      super(Opcodes.ASM9, cv);
      this.classInfo = classInfo;
      this.logger = logger;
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
      MethodVisitor mw = super.cv.visitMethod(access, name, descriptor, signature, exceptions);
      if (mw != null && (access & Opcodes.ACC_NATIVE) <= 0) {
         // Only the single-String overload is matched; any other descriptor passes through
         // unchanged.
         if (name.equals("loadUrl") && descriptor.equals("(Ljava/lang/String;)V")) {
            this.loadUrlPatched = true;
            return new WebViewLoadUrlClassVisitor.LoadUrlMethodVisitor(mw, access, name, descriptor, signature, exceptions);
         } else {
            return mw;
         }
      } else {
         return mw;
      }
   }

   public void visitEnd() {
      // The class has no loadUrl(String) of its own: add one that reports the URL and then calls WebView.loadUrl
      if (!this.loadUrlPatched) {
         MethodVisitor mw = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "loadUrl", "(Ljava/lang/String;)V", null, null);
         BytecodeHelper.loadTwoVars(mw, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         // The hook takes the view as Object and runs before the page load, the same order the
         // override advice uses.
         mw.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/X5WebViewInstrumentation", "loadUrlInOverride", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
         mw.visitVarInsn(Opcodes.ALOAD, 0);
         mw.visitVarInsn(Opcodes.ALOAD, 1);
         // The super call is bound to the base WebView class named here rather than to
         // superClassName.
         mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebView", "loadUrl", "(Ljava/lang/String;)V", false);
         // 2, 2 matches the two local slots (this, url) and the two values pushed for each call.
         MethodFinisher.finish(mw, Opcodes.RETURN, 2, 2);
      }

      this.classInfo.markDone();
      super.visitEnd();
   }

   public class LoadUrlMethodVisitor extends AdviceAdapter {
      public final WebViewLoadUrlClassVisitor outer;

      public LoadUrlMethodVisitor(MethodVisitor mw, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, mw, access, name, descriptor);
         this.outer = WebViewLoadUrlClassVisitor.this;
      }

      /**
       * Overrides visitCode rather than onMethodEnter, so the hook is written straight to the next
       * visitor as soon as the body starts, ahead of every original instruction; the static call
       * consumes both pushed values.
       */
      public void visitCode() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 0);
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/X5WebViewInstrumentation", "loadUrlInOverride", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
      }
   }
}
