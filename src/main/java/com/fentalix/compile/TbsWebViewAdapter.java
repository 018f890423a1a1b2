package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/****
 * Instruments loadUrl(String) of X5 WebView subclasses by adding a
 * "loadUrlInOverride" call at the top of the method. A class without
 * its own loadUrl(String) gets an override that makes this call and then
 * calls the super method.
 */
public class TbsWebViewAdapter extends ClassVisitor implements Opcodes {

    public final String WEBVIEW_OWNER = "com/openrum/sdk/agent/engine/external/X5WebViewInstrumentation";

    public ClassInfo classInfo;

    public AbstractLogger logger;

    public String superName;

    /**
     * Set when the class declares loadUrl(String) itself; visitEnd then skips adding the override.
     */
    public boolean loadUrlSeen;

    public TbsWebViewAdapter(ClassVisitor cv,  ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    @Override
    public void visit(int version, int access, String name, String signature,
                      String superName, String[] interfaces) {
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(String name, String outerName,
                                String innerName, int access) {
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(int access,
                                      String name, String desc, String signature,
                                      String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature,
                exceptions);
        // Native methods (0x100) are left as they are.
        if (mv != null && (Opcodes.ACC_NATIVE & access) <= 0) {
            // Only the exact (String)V descriptor matches, so other loadUrl overloads are left
            // unchanged.
            if (name.equals("loadUrl")
                    && desc.equals("(Ljava/lang/String;)V")) {
                this.loadUrlSeen = true;
                return new LoadUrlAdviceAdapter(mv, access, name, desc,
                        signature, exceptions );
            }
        }

        return mv;
    }

    @Override
    public void visitEnd() {
        // Must run before super.visitEnd, because the class cannot take new methods once it has
        // ended.
        if (!loadUrlSeen) {
            // Adds a public loadUrl(String) that reports the URL and calls the super method.
            MethodVisitor mv = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "loadUrl", "(Ljava/lang/String;)V",
                    null, null);

            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, WEBVIEW_OWNER,
                    "loadUrlInOverride", "(Ljava/lang/Object;Ljava/lang/String;)V", false);

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            // The super call names com/tencent/smtt/sdk/WebView as the owner, not superName.
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebView", "loadUrl", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 2, 2);
        }

        // Called for every class this adapter sees, whether loadUrl was found, added or neither.
        classInfo.markDone();
        super.visitEnd();
    }

    public class LoadUrlAdviceAdapter extends AdviceAdapter {

        public LoadUrlAdviceAdapter(
                MethodVisitor mv, int acc, String name, String desc,
                String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv, acc, name, desc);
        }

        @Override
        public void onMethodEnter() {
            // Passes this and the url argument to the static hook before the original body runs.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);

            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    WEBVIEW_OWNER, "loadUrlInOverride",
                    "(Ljava/lang/Object;Ljava/lang/String;)V", false);
        }
    }
}
