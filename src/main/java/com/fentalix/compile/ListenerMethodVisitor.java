/*
 * Rewrites Android listener callbacks: each non-native instance method matching one of five
 * callback name and descriptor pairs is returned as an AdviceMethodAdapter subclass whose
 * insertEnterCode pushes arguments and calls a static enter hook, and whose insertExitCode calls a
 * matching no-argument end hook. The hook class comes from agentOwner, read through each inner
 * visitor's outer reference at the moment code is emitted. visit records the class and superclass
 * names, and visitEnd marks classInfo done before forwarding, so the flag is set for every visited
 * class whether or not anything matched.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class ListenerMethodVisitor extends ClassVisitor {

	public static final String METHOD_INFO_OWNER = "com/openrum/sdk/agent/engine/external/MethodInfo";
	public String agentOwner = METHOD_INFO_OWNER;

	public ClassInfo classInfo;

	public AbstractLogger logger;

	public String className;

	public String superClassName;

	public ListenerMethodVisitor(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
		super(Opcodes.ASM9, cv);
		this.classInfo = classInfo;
		this.logger = logger;

	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		className = name;
		superClassName = superName;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.cv.visitMethod(access, name, desc, signature, exceptions);
		// Static methods are skipped because every enter hook loads slot 0 as this, and native
		// ones have no code; a null downstream visitor means the method is dropped, so it is
		// returned as is.
		if ((mv != null) && ((access & Opcodes.ACC_NATIVE) <= 0) && (access & Opcodes.ACC_STATIC) == 0) {

			AdviceMethodAdapter visitor = selectVisitor(access, name, desc, mv);

			if (visitor != null) {
				return visitor;
			}
			return mv;
		} else {
			return mv;
		}
	}

	/**
	 * The first match on exact name and descriptor wins; null tells visitMethod to return the
	 * plain downstream visitor.
	 */
	private AdviceMethodAdapter selectVisitor(int access, String name, String desc, MethodVisitor mv) {
		if (name.equals("onItemClick") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
			return new ItemClickVisitor(mv, access, name, desc);
		} else if (name.equals("onItemSelected") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
			return new ItemSelectedVisitor(mv, access, name, desc);
		} else if (name.equals("onClick") && desc.equals("(Landroid/view/View;)V")) {
			return new ClickVisitor(mv, access, name, desc);
		} else if (name.equals("onMenuItemClick")
				&& desc.equals("(Landroid/view/MenuItem;)Z")) {
			return new MenuItemClickVisitor(mv, access, name, desc);
		} else if (name.equals("onPageSelected") && desc.equals("(I)V")) {
			return new PageSelectedVisitor(mv, access, name, desc);
		} else {
			return null;
		}

	}

	public static String getAgentOwner(ListenerMethodVisitor lsnv) {
		return lsnv.agentOwner;
	}

	@Override
	public void visitEnd() {
		classInfo.markDone();
		super.visitEnd();
	}

	public class ItemClickVisitor extends AdviceMethodAdapter {
		/**
		 * Enclosing visitor, so agentOwner is read when the hook is emitted.
		 */
		public final ListenerMethodVisitor outer = ListenerMethodVisitor.this;

		public ItemClickVisitor(MethodVisitor mv, int access, String name, String desc) {
			super(Opcodes.ASM9, mv, access, name, desc);
		}

		@Override
		public void insertEnterCode() {
			// For (AdapterView, View, int, long) the locals are this in 0, AdapterView in 1, View
			// in 2, position in 3 and id in 4 and 5; the AdapterView is passed as the hook's View
			// argument.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ILOAD, 3);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer), "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V",
                    false);
		}

		@Override
		public void insertExitCode(int opcode) {
			// Emits the same no-argument end call whatever the exit opcode.
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer), "onItemClickEnd", "()V", false);
		}

	}

	public class ItemSelectedVisitor extends AdviceMethodAdapter {
		public final ListenerMethodVisitor outer = ListenerMethodVisitor.this;

		public ItemSelectedVisitor(MethodVisitor mv, int access, String name, String desc) {
			super(Opcodes.ASM9, mv, access, name, desc);
		}

		@Override
		public void insertEnterCode() {
			// Same layout as onItemClick: parent view, position, then this.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ILOAD, 3);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer), "onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V",
                    false);
		}

		@Override
		public void insertExitCode(int opcode) {
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer), "onItemSelectedEnd", "()V", false);
		}

	}

	public class ClickVisitor extends AdviceMethodAdapter {
		public final ListenerMethodVisitor outer = ListenerMethodVisitor.this;

		public ClickVisitor(MethodVisitor mv, int access, String name, String desc) {
			super(Opcodes.ASM9, mv, access, name, desc);
		}

		@Override
		public void insertEnterCode() {

			// Slot 1 is the clicked View.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer), "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V",
                    false);
		}

		@Override
		public void insertExitCode(int opcode) {
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer), "onClickEventEnd", "()V", false);
		}

	}

	public class MenuItemClickVisitor extends AdviceMethodAdapter {
		public final ListenerMethodVisitor outer = ListenerMethodVisitor.this;

		public MenuItemClickVisitor(MethodVisitor mv, int access, String name, String desc) {
			super(Opcodes.ASM9, mv, access, name, desc);
		}

		@Override
		public void insertEnterCode() {

			// The MenuItem in slot 1 is passed as a plain Object.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer), "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V",
                    false);
		}

		@Override
		public void insertExitCode(int opcode) {
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer), "onMenuItemClickEnd", "()V", false);
		}

	}

	public class PageSelectedVisitor extends AdviceMethodAdapter {
		public final ListenerMethodVisitor outer = ListenerMethodVisitor.this;

		public PageSelectedVisitor(MethodVisitor mv, int access, String name, String desc) {
			super(Opcodes.ASM9, mv, access, name, desc);
		}

		@Override
		public void insertEnterCode() {

			// onPageSelected's only argument is an int, hence ILOAD.
			mv.visitVarInsn(Opcodes.ILOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer), "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
		}

		@Override
		public void insertExitCode(int opcode) {

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer), "onPageSelectedEnd", "()V", false);

		}

	}

}
