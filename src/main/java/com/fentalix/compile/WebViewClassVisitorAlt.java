/*
 * ASM class visitor wrapping every method in WebViewMethodVisitorAlt, which replaces each
 * invokevirtual setWebViewClient(WebViewClient) call on exactly WebView or CordovaWebView with a
 * branch. The receiver and client are parked in fresh locals, and the receiver is checked with
 * instanceof java/lang/Object. A non-null receiver goes to
 * WebViewInstrumentation.setsetWebViewClient as (receiver, receiver, client), and a null one goes
 * to the original call. ClassInfo is marked done after every rewritten site.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wraps calls to setWebViewClient on WebView and CordovaWebView so that
 * WebViewInstrumentation.setsetWebViewClient gets invoked.
 */
public class WebViewClassVisitorAlt extends ClassVisitor {
    public final ClassInfo classInfo;
    public final String arrow = "==>";
    public final AbstractLogger logger;

    public WebViewClassVisitorAlt(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Wrapping applies to all methods, whatever their access flags.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        mv = new WebViewMethodVisitorAlt(mv, access, name, desc, classInfo, logger);
        return mv;
    }

    /**
     * GeneratorAdapter subclass performing the rewrite, using its newLocal, storeLocal and
     * loadLocal helpers.
     */
    public static final class WebViewMethodVisitorAlt extends GeneratorAdapter {
        public final String owner;
        public final String desc;
        public final ClassInfo classInfo;
        public final AbstractLogger logger;
        /**
         * A NEW marks sawNew and resets sawDup, and a DUP after it marks sawDup, so the pair
         * tracks the latest allocation.
         */
        public boolean sawNew = false;
        public boolean sawDup = false;

        /**
         * Owners must equal one of these internal names exactly; calls compiled against subclasses
         * do not match.
         */
        public ArrayList webViewClasses = new ArrayList(Arrays.asList("android/webkit/WebView", "org/apache/cordova/CordovaWebView"));

        public WebViewMethodVisitorAlt(MethodVisitor mv, int access, String owner, String desc,
                                       ClassInfo classInfo, AbstractLogger logger) {
            super(Opcodes.ASM9, mv, access, owner, desc);
            this.owner = owner;
            this.desc = desc;
            this.classInfo = classInfo;
            this.logger = logger;

            // The constructor sets these to false again, the same value as their initializers.
            sawNew = false;
            sawDup = false;
        }

        /**
         * Emits the original call followed by a static call to the target returned by
         * ClassInfo.resolve and marks the class done; with no target, it emits nothing and returns
         * false, leaving the caller to emit the call.
         */
        public final boolean instrumentMethodCall(int opcode, String owner, String name, String desc, boolean isInterface) {
            // Follow the call with a static call if a replacement is registered
            MethodKey src = new MethodKey(owner, name, desc);

            MethodKey dst;
            if ((dst = classInfo.resolve(src)) != null) {
                super.visitMethodInsn(opcode, owner, name, desc, isInterface);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, dst.getOwner(), dst.getName(), dst.getDesc(), false);
                classInfo.markDone();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
            // Requires invokevirtual, the exact name and descriptor, a listed owner and a
            // non-interface call; everything else passes through as is.
            if (opcode == Opcodes.INVOKEVIRTUAL && name.equals("setWebViewClient") && desc.equals("(Landroid/webkit/WebViewClient;)V") &&
                webViewClasses.contains(owner) && !isInterface) {
                // We're in a WebView.setWebViewClient call
                injectSetWebViewClient(opcode, owner, name, desc, isInterface);
                return;
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, isInterface);
                return;
            }
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            if (opcode == Opcodes.NEW)
            {
                sawNew = true;
                sawDup = false;
            }

            super.visitTypeInsn(opcode, type);
        }

        @Override
        public void visitInsn(int opcode) {
            if (opcode == Opcodes.DUP)
            {
                sawDup = true;
            }

            super.visitInsn(opcode);
        }

        public final void injectSetWebViewClient(int opcode, String owner, String name, String desc, boolean isInterface) {
            // Wrap the original call with a check that routes it to
            // WebViewInstrumentation.setsetWebViewClient
            MethodSignature src = new MethodSignature("setsetWebViewClient", "(Ljava/lang/Object;Landroid/webkit/WebView;Landroid/webkit/WebViewClient;)V");
            MethodSignature dst = new MethodSignature(name, desc);

            // The descriptor has one parameter, so count is 1 and the client ends up in locals[0].
            int count = Type.getArgumentTypes(dst.descriptor).length;
            int[] locals = new int[count];

            // Put the call's arguments into new locals, last one first
            for (int i = count - 1; i >= 0; i--) {
                // Popping in reverse order works because the last argument is on top of the stack;
                // each newLocal slot lies beyond the method's existing locals.
                locals[i] = newLocal(Type.getArgumentTypes(dst.descriptor)[i]);
                storeLocal(locals[i]);
            }

            // Local for the object that setWebViewClient is called on
            int thisLocal = newLocal(Type.getObjectType(owner));
            // The receiver is now on top, and after this store the stack is empty.
            storeLocal(thisLocal);

            // Load the object for our check
            loadLocal(thisLocal);

            // Check the object against the first parameter type of setsetWebViewClient
            Type type = Type.getArgumentTypes(src.descriptor)[0];
            // Because the tested type is java/lang/Object, the IFNE below jumps for every non-null
            // receiver, and only null reaches the original call.
            instanceOf(type);

            // Do the check and jump if true
            Label jump = new Label();
            visitJumpInsn(Opcodes.IFNE, jump);

            // Reload the object and the stored arguments
            loadLocal(thisLocal);
            for (int local : locals) {
                loadLocal(local);
            }

            // If it's a false, then we call the original
            super.visitMethodInsn(opcode, owner, name, desc, isInterface);

            Label end = new Label();
            // Jumps past the static branch; both paths end with an empty stack, as the void
            // original call did.
            visitJumpInsn(Opcodes.GOTO, end);

            // Otherwise call WebViewInstrumentation.setsetWebViewClient
            visitLabel(jump);
            loadLocal(thisLocal);
            checkCast(Type.getArgumentTypes(src.descriptor)[0]);
            // The second load supplies the WebView argument, and the loop then supplies the
            // client.
            loadLocal(thisLocal);

            for (int local : locals) {
                loadLocal(local);
            }

            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/WebViewInstrumentation", "setsetWebViewClient",
                    "(Ljava/lang/Object;Landroid/webkit/WebView;Landroid/webkit/WebViewClient;)V", false);
            visitLabel(end);
            // Runs once for each rewritten call site.
            classInfo.markDone();
        }
    }
}
