/*
 * Class adapter for subclasses of a third-party WebViewClient that makes onPageFinished(WebView,
 * String) report to a static instrumentation hook. visitMethod wraps an existing non-native
 * onPageFinished so the hook runs before its body, and it records that it did so. If no such
 * method was seen, visitEnd, which ASM calls after all methods, adds a public override that calls
 * the base-class method and then the hook. visitEnd always marks classInfo done, which lets
 * instrumentClass return the rewritten bytes.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class UcViewClientAdapter extends ClassVisitor implements Opcodes
{
  public ClassInfo classInfo;
  public String superName;
  public AbstractLogger logger;
  /**
   * Set by visitMethod when onPageFinished is found and read in visitEnd, so that a second method
   * with the same signature is never emitted.
   */
  public boolean pageFinishedInjected = false;

  public UcViewClientAdapter(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger)
  {
    super(Opcodes.ASM9, cv);
    this.classInfo = classInfo;
    this.logger = logger;
  }

  private void clearState()
  {
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    this.superName = superName;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public void visitOuterClass(String owner, String name, String desc)
  {
    super.visitOuterClass(owner, name, desc);
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    super.visitInnerClass(name, outerName, innerName, access);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
  {
    // Asks the next visitor first; a null means it dropped the method, so there is nothing to
    // wrap.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, descriptor, signature, exceptions);

    if (methodVisitor == null)
    {
      return methodVisitor;
    }

    // Native methods have no body to change.
    boolean isNative = ((access & Opcodes.ACC_NATIVE) > 0);

    if (isNative)
    {
      return methodVisitor;
    }

    // Both the name and the full descriptor must match. An overload with other parameter types
    // passes through untouched and does not stop visitEnd from adding the override.
    if (name.equals("onPageFinished") && descriptor.equals("(Lcom/uc/webview/export/WebView;Ljava/lang/String;)V"))
    {
      pageFinishedInjected = true;
      return new PageFinishedMethodAdapter(methodVisitor, access, name, descriptor, signature, exceptions);
    }
    
    return methodVisitor;
  }

  @Override
  public void visitEnd()
  {
    if (!pageFinishedInjected)
    {
      // Generated body: super.onPageFinished(view, url) through INVOKESPECIAL on the fixed base
      // class, then the static hook with the same arguments; slots 0 to 2 hold this, the WebView
      // and the URL.
      MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PUBLIC, "onPageFinished", "(Lcom/uc/webview/export/WebView;Ljava/lang/String;)V", null, null);
      
      BytecodeHelper.loadTwoVars(methodVisitor, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
      methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
      methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/uc/webview/export/WebViewClient", "onPageFinished", "(Lcom/uc/webview/export/WebView;Ljava/lang/String;)V", false);
        
      methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
      methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
      methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "webViewPageFinished", "(Lcom/uc/webview/export/WebView;Ljava/lang/String;)V", false);
      
      MethodFinisher.finish(methodVisitor, Opcodes.RETURN, 3, 3);
    }

    this.classInfo.markDone();
    super.visitEnd();
  }

  public class PageFinishedMethodAdapter extends AdviceAdapter
  {
    public PageFinishedMethodAdapter(MethodVisitor methodVisitor, int access, String name, String descriptor, String signature, String[] exceptions)
    {
      super(Opcodes.ASM9, methodVisitor, access, name, descriptor);

    }

    @Override
    public void onMethodEnter()
    {
      // AdviceAdapter calls this before the original first instruction, so the hook gets the
      // WebView and URL from slots 1 and 2 before the body can overwrite them.
      this.mv.visitVarInsn(Opcodes.ALOAD, 1);
      this.mv.visitVarInsn(Opcodes.ALOAD, 2);
      this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/UCWebViewInstrumentation", "webViewPageFinished", "(Lcom/uc/webview/export/WebView;Ljava/lang/String;)V", false);
    }

    @Override
    public void onMethodExit(int opcode)
    {
    }
  }
}
