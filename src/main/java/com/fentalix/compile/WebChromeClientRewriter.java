/*
 * Rewrites a class so that onProgressChanged(view, progress) calls a static instrumentation hook
 * first. If the class declares that method and it is not native, the method is wrapped so the call
 * is injected at entry. Otherwise visitEnd synthesizes a public override that calls the hook and
 * then the superclass method. visit must run first, because it sets internalName, which
 * visitInnerClass reads.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class WebChromeClientRewriter extends ClassVisitor implements Opcodes {

    public ClassInfo classInfo;

    public AbstractLogger logger;

    /**
     * Set only when a non-native matching method is seen; visitEnd reads it to decide whether to
     * add the method.
     */
    public boolean progressHookAdded = false;

    public String internalName;

    public WebChromeClientRewriter(ClassVisitor classVisitor, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, classVisitor);
        this.classInfo = classInfo;
        this.logger = logger;

    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.internalName = name;

        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {

        // ASM calls visit before visitInnerClass, so internalName is already set. Entries with a
        // null outerName are dropped. contains is a substring test, so outer a/B matches the class
        // a/B$C.
        if (outerName != null && internalName.contains(outerName)) {
            super.visitInnerClass(name, outerName, innerName, access);
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // If the next visitor returns null to drop the method, nothing is wrapped and the flag
        // stays false.
        MethodVisitor methodEmitter = super.cv.visitMethod(access, name, desc, signature, exceptions);
        // native methods are left untouched
        if ((methodEmitter == null) || (access & Opcodes.ACC_NATIVE) > 0) {
            return methodEmitter;
        }

        if (name.equals("onProgressChanged") && desc.equals("(Lcom/tencent/smtt/sdk/WebView;I)V")) {
            progressHookAdded = true;
            // The wrapper passes the original body through after the injected call.
            return new ProgressChangedMethodAdapter(methodEmitter, access, name, desc, signature, exceptions);
        } else {
            return methodEmitter;
        }
    }

    @Override
    public void visitEnd() {
        // 不存在时添加方法
        if (!progressHookAdded) {
            MethodVisitor methodEmitter = super.cv.visitMethod(Opcodes.ACC_PUBLIC,
                    "onProgressChanged",
                    "(Lcom/tencent/smtt/sdk/WebView;I)V",
                    null,
                    null);
            // Loads slot 1 as a reference and slot 2 as an int, the two parameters of the hook.
            BytecodeHelper.loadTwoVars(methodEmitter,
                    Opcodes.ALOAD, 1,
                    Opcodes.ILOAD, 2);
            methodEmitter.visitMethodInsn(Opcodes.INVOKESTATIC,
                    "com/openrum/sdk/agent/engine/external/X5WebViewInstrumentation",
                    "setProgressChanged",
                    "(Lcom/tencent/smtt/sdk/WebView;I)V",
                    false
            );
            // Pushes this, the view and the progress for INVOKESPECIAL, so the superclass
            // implementation still runs after the hook.
            methodEmitter.visitVarInsn(Opcodes.ALOAD, 0);
            methodEmitter.visitVarInsn(Opcodes.ALOAD, 1);
            methodEmitter.visitVarInsn(Opcodes.ILOAD, 2);
            methodEmitter.visitMethodInsn(Opcodes.INVOKESPECIAL,
                    "com/tencent/smtt/sdk/WebChromeClient",
                    "onProgressChanged",
                    "(Lcom/tencent/smtt/sdk/WebView;I)V",
                    false);
            // Three values are pushed for the super call, and this, the view and the progress
            // occupy three local slots.
            MethodFinisher.finish(methodEmitter, Opcodes.RETURN, 3, 3);
        }
        // Called after any synthesized method is emitted and before the end event is forwarded.
        classInfo.markDone();
        super.visitEnd();
    }


    public class ProgressChangedMethodAdapter extends AdviceAdapter {

        public ProgressChangedMethodAdapter(MethodVisitor methodEmitter, int access, String name, String descriptor, String signature, String[] exceptions) {
            super(Opcodes.ASM9, methodEmitter, access, name, descriptor);
        }

        @Override
        public void onMethodEnter() {
            // Slot 0 holds this, so the view and the progress are in slots 1 and 2, as the
            // descriptor declares.
            mv.visitVarInsn(Opcodes.ALOAD, 1);//web view
            mv.visitVarInsn(Opcodes.ILOAD, 2);//progress
            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    "com/openrum/sdk/agent/engine/external/X5WebViewInstrumentation",
                    "setProgressChanged",
                    "(Lcom/tencent/smtt/sdk/WebView;I)V",
                    false
            );
        }
    }
}
