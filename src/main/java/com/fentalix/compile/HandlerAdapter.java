/*
 * Instruments each non-native handleMessage(Message) method through ASM's AdviceAdapter: on entry
 * it calls a static begin hook with this and the Message, on exit a static end hook with no
 * arguments. Other methods, and any method whose downstream visitor is null, pass through
 * unchanged.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class HandlerAdapter extends ClassVisitor {

	public final ClassInfo classInfo;

	public String className;

	public String superClassName;

	public HandlerAdapter(ClassVisitor cv, ClassInfo classInfo,
                          AbstractLogger logger) {
		super(Opcodes.ASM9, cv);
		this.classInfo = classInfo;
	}

	@Override
	public void visit(final int version, final int access, final String name,
			final String signature, final String superName,
			final String[] interfaces) {
		className = name;
		superClassName = superName;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(final int access,
			final String name, final String desc, final String signature,
			final String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature,
				exceptions);
		if (mv != null && ((access & Opcodes.ACC_NATIVE) <= 0))
			if (name.equals("handleMessage")
					&& desc.equals("(Landroid/os/Message;)V"))
				return new HandleMessageAdvice(mv, access, name, desc,
						signature, exceptions, classInfo);
		return mv;
	}

	public static class HandleMessageAdvice extends AdviceAdapter {

		public ClassInfo classInfo;

		public HandleMessageAdvice(MethodVisitor mv, int access,
				String name, String desc, String signature,
				String[] exceptions, ClassInfo classInfo) {
			super(Opcodes.ASM9, mv, access, name, desc);
			this.classInfo = classInfo;
		}

		@Override
		public void onMethodEnter() {
			// Slot 0 is this and slot 1 the Message parameter, matching the (Object, Message) hook
			// descriptor.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitMethodInsn(
					Opcodes.INVOKESTATIC,
					"com/openrum/sdk/agent/engine/external/AsynchronousInstrumentation",
					"handlerMessageBegin", "(Ljava/lang/Object;Landroid/os/Message;)V", false);
			// Marking here flags classInfo only when a matching handler body is actually visited.
			classInfo.markDone();
		}

		@Override
		public void onMethodExit(int opcode) {
			// AdviceAdapter invokes this before each return and athrow, so the end hook runs on
			// normal exits and on explicit throws alike.
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/openrum/sdk/agent/engine/external/AsynchronousInstrumentation",
					"handlerMessageEnd", "()V", false);
		}

	}

}
