/*
 * Instruments trade-client methods so that each matched method first passes this and its arguments
 * to a static method of the same name on TRADE_CLASS. Request, Start, Stop and SetConnect also
 * call a matching End hook on exit. visitMethod picks one adapter per method, by name and
 * descriptor prefix, and wraps the visitor that writes the method downstream. The class info is
 * marked done once a hook is attached, either in visitMethod or, for CtrlNotify, when its entry
 * code is emitted. Every hook reads slot 0 as the receiver, so the matched methods are expected to
 * be instance methods.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class TradeClassVisitor extends ClassVisitor implements Opcodes {
    /**
     * Internal name of the class whose static methods receive the hook calls; every adapter below
     * targets it.
     */
    public static final String TRADE_CLASS = "com/openrum/sdk/agent/engine/external/TradeInstrumentation";

    /**
     * Also given to CtrlNotifyAdapter, which marks it on its own.
     */
    public final ClassInfo classInfo;

    public TradeClassVisitor(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Written downstream first, so an unmatched method is copied unchanged and a matched one
        // gets its hooks added to the copy.
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        // native methods have no body to instrument
        if (methodVisitor == null || (access & Opcodes.ACC_NATIVE) > 0) {
            return methodVisitor;
        }
        // CtrlNotify(int, int) returning int is wrapped through the class info
        if (name.equals("CtrlNotify") && desc.equals("(II)I")) {
            return new CtrlNotifyAdapter(methodVisitor, access, name, desc, signature, exceptions, classInfo);
        }
        // The other hooks, each on the method its descriptor names
        MethodVisitor adapter = null;
        // These checks use startsWith on the parameter list, so any return type matches; Request
        // and Notify take the same parameters and are told apart only by name.
        if (name.equals("Request") && desc.startsWith("(Ljavaclient/TradeHeader;[BI)")) {
            adapter = new RequestAdapter(methodVisitor, access, name, desc, signature, exceptions);
        } else if (name.equals("Notify") && desc.startsWith("(Ljavaclient/TradeHeader;[BI)")) {
            adapter = new NotifyAdapter(methodVisitor, access, name, desc, signature, exceptions);
        } else if (name.equals("Start") && desc.startsWith("()")) {
            adapter = new StartAdapter(methodVisitor, access, name, desc, signature, exceptions);
        } else if (name.equals("Stop") && desc.startsWith("()")) {
            adapter = new StopAdapter(methodVisitor, access, name, desc, signature, exceptions);
        } else if (name.equals("SetConnect") && desc.startsWith("([Ljavaclient/ConnectItem;I)")) {
            adapter = new SetConnectAdapter(methodVisitor, access, name, desc, signature, exceptions);
        } else if (name.equals("DataNotify") && desc.startsWith("(IILjava/lang/String;)")) {
            adapter = new DataNotifyStringAdapter(methodVisitor, access, name, desc, signature, exceptions);
        } else if (name.equals("DataNotify") && desc.startsWith("([J)")) {
            adapter = new DataNotifyLongArrayAdapter(methodVisitor, access, name, desc, signature, exceptions);
        } else if (name.equals("DataNotify") && desc.startsWith("(J)")) {
            adapter = new DataNotifyLongAdapter(methodVisitor, access, name, desc, signature, exceptions);
        }
        // markDone runs here, while the method is being visited and before any of its code is
        // emitted; a class with no matched method stays unmarked unless CtrlNotify was found.
        if (adapter != null) {
            classInfo.markDone();
            return adapter;
        }
        return methodVisitor;
    }


    /**
     * Passes this and the two int arguments from slots 1 and 2 to the static hook before the body
     * runs; the method's int result is not touched.
     */
    public static class CtrlNotifyAdapter extends AdviceAdapter {
        public ClassInfo classInfo;

        public CtrlNotifyAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions, ClassInfo classInfo) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.classInfo = classInfo;
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "CtrlNotify", "(Ljava/lang/Object;II)V", false);
            // Runs when the method's entry code is emitted, so the class is marked for each wrapped
            // method.
            classInfo.markDone();
        }
    }

    /**
     * For DataNotify(int, int, String), slots 1 and 2 hold the ints and slot 3 holds the string.
     */
    public static class DataNotifyStringAdapter extends AdviceAdapter {
        public DataNotifyStringAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "DataNotify", "(Ljava/lang/Object;IILjava/lang/String;)V", false);
        }
    }

    /**
     * A long[] is a reference, so it is loaded from slot 1 with ALOAD.
     */
    public static class DataNotifyLongArrayAdapter extends AdviceAdapter {
        public DataNotifyLongArrayAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "DataNotify", "(Ljava/lang/Object;[J)V", false);
        }
    }

    /**
     * The long argument fills slots 1 and 2, so LLOAD 1 reads all of it.
     */
    public static class DataNotifyLongAdapter extends AdviceAdapter {
        public DataNotifyLongAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.LLOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "DataNotify", "(Ljava/lang/Object;J)V", false);
        }
    }

    /**
     * The static hook's name comes from the visited method, and visitMethod sends only Notify
     * here, so the call goes to Notify on TRADE_CLASS.
     */
    public static class NotifyAdapter extends AdviceAdapter {
        public String methodName;

        public NotifyAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
            methodName = name;
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ILOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, methodName, "(Ljava/lang/Object;Ljavaclient/TradeHeader;[BI)V", false);
        }
    }

    /**
     * On entry, calls Request with this, the header, the byte array and the int; on exit, calls
     * RequestEnd with only this.
     */
    public class RequestAdapter extends AdviceAdapter {

        public RequestAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ILOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "Request", "(Ljava/lang/Object;Ljavaclient/TradeHeader;[BI)V", false);
        }

        /**
         * AdviceAdapter calls this before each return and each athrow in the method, so the end
         * hook also runs when the method throws directly; the opcode is not checked.
         */
        @Override
        public void onMethodExit(int opcode) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "RequestEnd", "(Ljava/lang/Object;)V", false);
        }
    }

    /**
     * Start and StartEnd each get only this, on entry and on every exit.
     */
    public class StartAdapter extends AdviceAdapter {

        public StartAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "Start", "(Ljava/lang/Object;)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "StartEnd", "(Ljava/lang/Object;)V", false);
        }
    }

    /**
     * Stop and StopEnd each get only this, on entry and on every exit.
     */
    public class StopAdapter extends AdviceAdapter {

        public StopAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "Stop", "(Ljava/lang/Object;)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "StopEnd", "(Ljava/lang/Object;)V", false);
        }
    }

    /**
     * On entry, passes this, the ConnectItem array from slot 1 and the int from slot 2 to
     * SetConnect; on exit, passes this to SetConnectEnd.
     */
    public static class SetConnectAdapter extends AdviceAdapter {
        public SetConnectAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            // The descriptor's last parameter is int, so slot 2 is loaded with iload.
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "SetConnect", "(Ljava/lang/Object;[Ljavaclient/ConnectItem;I)V", false);
        }

        @Override
        public void onMethodExit(int opcode) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRADE_CLASS, "SetConnectEnd", "(Ljava/lang/Object;)V", false);
        }
    }
}
