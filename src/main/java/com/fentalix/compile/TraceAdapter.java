/*
 * Instruments an Android application class so attachBaseContext and onCreate report begin and end
 * events to static hooks. Existing methods get advice that calls the begin hook on entry and the
 * end hook before each exit; missing ones are generated in visitEnd, calling the superclass method
 * between the two hooks. superClassName is captured in visit, which ASM calls before any method,
 * and those generated super calls use it.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class TraceAdapter extends ClassVisitor implements Opcodes {
   public ClassInfo classInfo;
   public String superClassName;
   public static final String APP_STATE_OWNER = "com/openrum/sdk/agent/engine/external/AppStateInfo";
   public boolean onCreatePatched;
   public boolean attachBaseContextPatched;

   public TraceAdapter(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
      super(Opcodes.ASM9, cv);
      this.classInfo = classInfo;
   }

   public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      super.visit(version, access, name, signature, superName, interfaces);
      this.superClassName = superName;
   }

   public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor mv = this.cv.visitMethod(access, name, descriptor, signature, exceptions);
      // Null visitors and native methods pass through; only exact name and descriptor matches get
      // advice.
      if (mv != null && (access & Opcodes.ACC_NATIVE) <= 0) {
         if (name.equals("attachBaseContext") && descriptor.equals("(Landroid/content/Context;)V")) {
            this.attachBaseContextPatched = true;
            return new AttachBaseContextAdvice(mv, access, name, descriptor, signature, exceptions);
         } else if (name.equals("onCreate") && descriptor.equals("()V")) {
            this.onCreatePatched = true;
            return new OnCreateMethodAdvice(mv, access, name, descriptor);
         } else {
            return mv;
         }
      } else {
         return mv;
      }
   }

   public void visitEnd() {
      // Methods the application class does not declare are generated, wrapping the superclass call
      if (!this.attachBaseContextPatched) {
         MethodVisitor mw = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "attachBaseContext", "(Landroid/content/Context;)V", null, null);
         BytecodeHelper.loadTwoVars(mw, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
         // The hook's descriptor types slot 0 as an Application, so the generated code expects the
         // visited class to be one.
         mw.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AppStateInfo", "attachBaseContextBegin", "(Landroid/app/Application;Landroid/content/Context;)V", false);
         mw.visitVarInsn(Opcodes.ALOAD, 0);
         mw.visitVarInsn(Opcodes.ALOAD, 1);
         // The super call goes to the recorded superclass, so the generated method chains to
         // whatever the class extends.
         mw.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superClassName, "attachBaseContext", "(Landroid/content/Context;)V", false);
         mw.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AppStateInfo", "attachBaseContextEnd", "()V", false);
         // 2, 2 matches the two local slots (this, context) and the two values pushed for each
         // call.
         MethodFinisher.finish(mw, Opcodes.RETURN, 2, 2);
      }

      if (!this.onCreatePatched) {
         MethodVisitor mw = this.cv.visitMethod(Opcodes.ACC_PUBLIC, "onCreate", "()V", null, null);
         mw.visitCode();
         mw.visitVarInsn(Opcodes.ALOAD, 0);
         // The class name is read with getClass at run time, so a subclass of the visited class
         // reports its own name.
         mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         mw.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AppStateInfo", "onCreateAppBegin", "(Ljava/lang/String;)V", false);
         mw.visitVarInsn(Opcodes.ALOAD, 0);
         mw.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superClassName, "onCreate", "()V", false);
         mw.visitVarInsn(Opcodes.ALOAD, 0);
         mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         mw.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AppStateInfo", "onCreateAppEnd", "(Ljava/lang/String;)V", false);
         MethodFinisher.finish(mw, Opcodes.RETURN, 3, 3);
      }

      // Runs after both generators and before visitEnd is forwarded, since no methods can be added
      // after it.
      this.classInfo.markDone();
      super.visitEnd();
   }

   /**
    * Static nested, since it reads nothing from the enclosing adapter; the hook owner is a
    * constant string.
    */
   public static class AttachBaseContextAdvice extends AdviceAdapter {
      public AttachBaseContextAdvice(MethodVisitor mv, int access, String name, String descriptor, String signature, String[] exceptions) {
         super(Opcodes.ASM9, mv, access, name, descriptor);
      }

      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 0);
         this.mv.visitVarInsn(Opcodes.ALOAD, 1);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AppStateInfo", "attachBaseContextBegin", "(Landroid/app/Application;Landroid/content/Context;)V", false);
      }

      /**
       * AdviceAdapter calls this before every return and athrow in the body, so the end hook also
       * runs on an explicit throw, though exceptions raised inside callees bypass it; the call
       * neither pops nor pushes, leaving any thrown value in place.
       */
      public void onMethodExit(int opcode) {
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AppStateInfo", "attachBaseContextEnd", "()V", false);
      }
   }

   public static class OnCreateMethodAdvice extends AdviceAdapter {
      public OnCreateMethodAdvice(MethodVisitor mv, int access, String name, String descriptor) {
         super(Opcodes.ASM9, mv, access, name, descriptor);
      }

      public void onMethodEnter() {
         this.mv.visitVarInsn(Opcodes.ALOAD, 0);
         this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AppStateInfo", "onCreateAppBegin", "(Ljava/lang/String;)V", false);
      }

      /**
       * The pushed this is reduced to a class name and consumed by the hook, a net stack change of
       * zero, so the return or thrown value below it is untouched.
       */
      public void onMethodExit(int opcode) {
         this.mv.visitVarInsn(Opcodes.ALOAD, 0);
         this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/AppStateInfo", "onCreateAppEnd", "(Ljava/lang/String;)V", false);
      }
   }
}
