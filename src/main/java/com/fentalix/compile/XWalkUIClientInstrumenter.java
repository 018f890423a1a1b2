/*
 * Class visitor that makes a subclass's two page-load callbacks report to static hooks on the
 * class named by instrumentationClass. visitMethod wraps an existing onPageLoadStarted or
 * onPageLoadStopped with the matching descriptor so the hook runs on entry, and records that it
 * was seen; visitEnd then generates any callback not seen, as a public method that calls the
 * XWalkUIClient implementation and then the hook. The flags rely on every visitMethod call
 * arriving before visitEnd, the order ASM visits a class in. classInfo is marked done whether or
 * not anything was generated.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import org.objectweb.asm.Opcodes;

public class XWalkUIClientInstrumenter  extends ClassVisitor implements Opcodes {

    /**
     * Set by visitMethod when the matching callback exists, so visitEnd does not generate a second
     * method with the same signature.
     */
    public boolean hasPageStartedHook = false;
    public boolean hasPageStoppedHook = false;

    public String instrumentationClass = "com/openrum/sdk/agent/engine/external/XwalkWebViewInstrumentation";
    public ClassInfo classInfo;
    /**
     * Superclass internal name recorded in visit; the generated super calls name XWalkUIClient
     * directly instead.
     */
    public String superName;
    public AbstractLogger logger;

    public XWalkUIClientInstrumenter(final ClassVisitor cv, final ClassInfo classInfo,
                                  final AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    private void resetHooks(){
    }

    @Override
    public void visit(final int version,
                      final int access,
                      final String name,
                      final String signature,
                      final String superName,
                      final String[] interfaces) {
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(final String owner,
                                final String name,
                                final String desc) {
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(final String name,
                                final String outerName,
                                final String innerName,
                                final int access) {
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(final int access,
                                   final String name,
                                   final String desc,
                                   final String signature, final String[] exceptions) {

        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        // Native methods and methods the next visitor drops are returned unwrapped, and their
        // flags stay false.
        if ((mv == null) || (access & Opcodes.ACC_NATIVE) > 0) {
            return mv;
        }


        if(name.equals("onPageLoadStarted") && desc.equals("(Lorg/xwalk/core/XWalkView;Ljava/lang/String;)V")) {
            hasPageStartedHook = true;
            return new PageStartedMethodAdapter(mv, access, name, desc, signature, exceptions);
        }else if(name.equals("onPageLoadStopped") &&
                desc.equals("(Lorg/xwalk/core/XWalkView;Ljava/lang/String;Lorg/xwalk/core/XWalkUIClient$LoadStatus;)V")) {

            hasPageStoppedHook = true;
            return new PageStoppedMethodAdapter(mv, access, name, desc, signature, exceptions) ;
        }

        return mv;
    }

    @Override
    public void visitEnd() {

        // if we didn't already see the onPageLoadStarted method, then we
        // should create it
        if (!hasPageStartedHook) {

            // Generated override with no signature or exceptions, requested from the next visitor
            // directly so it is not fed back through this visitMethod.
            final MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC,
                    "onPageLoadStarted", "(Lorg/xwalk/core/XWalkView;Ljava/lang/String;)V", null, null);


            // Invoke super
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            // With loadTwoVars given slots 0 and 1, this puts this, view and url on the stack for
            // the INVOKESPECIAL.
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "org/xwalk/core/XWalkUIClient", "onPageLoadStarted", "(Lorg/xwalk/core/XWalkView;Ljava/lang/String;)V", false);

            // The hook gets only the two arguments, without the receiver, after the super
            // implementation has returned.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, instrumentationClass, "onPageLoadStarted",
                    "(Lorg/xwalk/core/XWalkView;Ljava/lang/String;)V", false);


            // Three locals (this plus two arguments) and at most three stack slots, both passed as
            // 3.
            MethodFinisher.finish(mv,Opcodes.RETURN, 3,3);
        }
        if (!hasPageStoppedHook) {

            final MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC,
                    "onPageLoadStopped", "(Lorg/xwalk/core/XWalkView;Ljava/lang/String;Lorg/xwalk/core/XWalkUIClient$LoadStatus;)V", null, null);



            // Invoke super
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "org/xwalk/core/XWalkUIClient", "onPageLoadStopped", "(Lorg/xwalk/core/XWalkView;Ljava/lang/String;Lorg/xwalk/core/XWalkUIClient$LoadStatus;)V", false);

            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, instrumentationClass, "onPageLoadStopped",
                    "(Lorg/xwalk/core/XWalkView;Ljava/lang/String;Lorg/xwalk/core/XWalkUIClient$LoadStatus;)V", false);

            // Four locals and a peak of four stack slots for the super call with this and three
            // arguments.
            MethodFinisher.finish(mv,Opcodes.RETURN, 4,4);

        }
        // Marked done after both checks, whether a method was wrapped, generated or neither.
        classInfo.markDone();
        super.visitEnd();

    }



    /**
     * Inner adapter tied to the enclosing instrumenter, read through outer for the hook class
     * name.
     */
    public class PageStartedMethodAdapter extends AdviceAdapter {

        public final XWalkUIClientInstrumenter outer;

        public PageStartedMethodAdapter(final MethodVisitor mv, final int access,
                                        final String name, final String desc, final String signature,
                                        final String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.outer = XWalkUIClientInstrumenter.this;
        }

        @Override
        public void onMethodEnter() {

            // Slots 1 and 2 hold the view and url for instance methods; slot 0, the receiver, is
            // not passed.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);


            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    getInstrumentationClass(outer),
                    "onPageLoadStarted",
                    "(Lorg/xwalk/core/XWalkView;Ljava/lang/String;)V", false);
        }

        /**
         * Left empty so nothing is added before returns.
         */
        @Override
        public void onMethodExit(final int opcode) {
        }
    }


    public class PageStoppedMethodAdapter extends AdviceAdapter {

        public final XWalkUIClientInstrumenter outer;

        public PageStoppedMethodAdapter(final MethodVisitor mv, final int access,
                                        final String name, final String desc, final String signature,
                                        final String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.outer = XWalkUIClientInstrumenter.this;
        }

        @Override
        public void onMethodEnter() {

            // Passes the view, url and load status from slots 1 to 3 on entry, before the original
            // body runs.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    getInstrumentationClass(outer),
                    "onPageLoadStopped",
                    "(Lorg/xwalk/core/XWalkView;Ljava/lang/String;Lorg/xwalk/core/XWalkUIClient$LoadStatus;)V", false);

        }

        @Override
        public void onMethodExit(final int opcode) {
        }
    }


    /**
     * Lets the inner adapters fetch the hook class name from the enclosing instance they hold.
     */
    public static String getInstrumentationClass(XWalkUIClientInstrumenter outer) {
        return outer.instrumentationClass;
    }
}
