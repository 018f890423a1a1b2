/*
 * Instruments a WebChromeClient subclass so that page progress and JS prompt results reach static
 * WebViewInstrumentation hooks. visitMethod wraps a matching onProgressChanged in an adapter that
 * reports on entry and sets progressHooked, and wraps onJsPrompt so it reports after the body. If
 * the class has no such onProgressChanged, visitEnd generates one that reports and then calls the
 * WebChromeClient version, so the hook fires in both cases. visitEnd then marks the shared
 * ClassInfo done.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class WebChromeClientAdapter extends ClassVisitor implements Opcodes {
    public AbstractLogger logger;
    public String className;
    public String superName;
    public String outerOwner = null;
    public String outerName = null;
    public ClassInfo classInfo;
    /**
     * Set to true when an onProgressChanged with the exact descriptor is wrapped. visitEnd reads
     * it to decide whether to generate the method, so it has to be set before visitEnd runs.
     */
    public boolean progressHooked = false;
    private static final String SET_JS_PROMPT = "setJsPrompt";

    private static final String METHOD_ON_PROGRESS_CHANGED = "onProgressChanged";
    private static final String METHOD_DESC_ON_PROGRESS_CHANGED = "(Landroid/webkit/WebView;I)V";

    public WebChromeClientAdapter(ClassVisitor classVisitor, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, classVisitor);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        // Records the owner only if it contains a slash, that is, a packaged internal name.
        if (owner != null && owner.contains("/")) {
            outerOwner = owner;
        }
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        // Records outerName only if it is a substring of this class's name, for example outer a/B
        // for class a/B$1. ASM calls visit first, so className is already set here.
        if (outerName != null && className.contains(outerName)) {
            this.outerName = outerName;
        }
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null) { return null; }
        boolean isTarget = true;
        // native methods have no body to instrument
        if ((access & Opcodes.ACC_NATIVE) > 0) {
            isTarget = false;
        }
        if (isTarget) {
            // Needs an exact name and descriptor match; an overload with different parameters
            // passes through unchanged.
            if (name.equals(METHOD_ON_PROGRESS_CHANGED) && desc.equals(METHOD_DESC_ON_PROGRESS_CHANGED)) {
                progressHooked = true;
                return new ProgressChangedMethodVisitor(mv, access, name, desc, signature, exceptions);

            }
            // startsWith checks only the parameter list, so the method matches whatever its return
            // type is.
            if (name.equals("onJsPrompt") && desc.startsWith("(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/webkit/JsPromptResult;)")) {
                return new JsPromptMethodVisitor(mv, access, name, desc, signature, exceptions);
            }
        }
        return mv;
    }

    @Override
    public void visitEnd() {
        // Without an existing override the progress hook would never fire, so this adds a public
        // method with the same descriptor that reports and then delegates.
        if (!progressHooked) {
            MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PUBLIC, METHOD_ON_PROGRESS_CHANGED,
                METHOD_DESC_ON_PROGRESS_CHANGED, null, null);
            // BytecodeHelper.loadTwoVars is given the view in slot 1 and the progress in slot 2,
            // the two arguments the (WebView, int) hook takes.
            BytecodeHelper.loadTwoVars(methodVisitor, Opcodes.ALOAD, 1, Opcodes.ILOAD, 2);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation",
                "setProgressChanged", "(" + "Landroid/webkit/WebView;" + "I)V", false);
            // Calls WebChromeClient's own onProgressChanged with this, the view and the progress,
            // so its default behaviour still runs after the hook.
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
            methodVisitor.visitVarInsn(Opcodes.ILOAD, 2);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL,
                "android/webkit/WebChromeClient", METHOD_ON_PROGRESS_CHANGED, METHOD_DESC_ON_PROGRESS_CHANGED, false);
            // The 3 and 3 passed here fit this code: three stack entries at the super call, and
            // three locals, namely this, the view and the progress.
            MethodFinisher.finish(methodVisitor, Opcodes.RETURN, 3, 3);
        }
        // Marked done after any generated method is emitted, so ContextClassAdapter can tag the
        // class.
        classInfo.markDone();
        super.visitEnd();
    }

    /**
     * Wraps onJsPrompt and passes its five arguments to setJsPrompt at each exit; nothing is added
     * on entry.
     */
    public class JsPromptMethodVisitor extends AdviceAdapter {
        public final WebChromeClientAdapter outer;

        public JsPromptMethodVisitor(MethodVisitor methodVisitor, int access, String name, String desc, String signature,
            String[] exceptions) {
            super(Opcodes.ASM9, methodVisitor, access, name, desc);
            outer = WebChromeClientAdapter.this;
        }

        @Override
        public void onMethodEnter() {

        }

        @Override
        public void onMethodExit(int opcode) {
            // Slots 1 to 5 hold the WebView, three strings and the JsPromptResult. The hook
            // returns void, so a boolean return value, or an exception about to be thrown, stays
            // on the stack beneath it.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, 4);
            mv.visitVarInsn(Opcodes.ALOAD, 5);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", SET_JS_PROMPT,
                "(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/webkit/JsPromptResult;)V",
                false);
        }
    }

    /**
     * Reports the view and progress on entry only; no exit code is emitted.
     */
    public class ProgressChangedMethodVisitor extends AdviceAdapter {
        public final WebChromeClientAdapter outer;

        public ProgressChangedMethodVisitor(MethodVisitor methodVisitor, int access, String name, String desc,
            String signature, String[] exceptions) {
            super(Opcodes.ASM9, methodVisitor, access, name, desc);
            outer = WebChromeClientAdapter.this;
        }

        @Override
        public void onMethodEnter() {
            // Slot 1 is the WebView and slot 2 is the progress. ILOAD is used because the second
            // parameter is a primitive int.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation",
                "setProgressChanged", "(" + "Landroid/webkit/WebView;" + "I)V", false);
        }
    }
}
