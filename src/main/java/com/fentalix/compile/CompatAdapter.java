/*
 * Instruments Android listener callbacks: each non-native instance method whose name and exact
 * descriptor match one of five callbacks gets a LocalVarsMethodAdapter subclass, wrapped in
 * MethodAdapterWrapper, whose enter hook pushes chosen arguments and calls a static enter method
 * and whose exit hook calls a no-argument end method. The hook class name comes from agentOwner,
 * which each inner advice reads through its outer reference when it emits code, so changing the
 * field before methods are visited redirects every hook. visit records the class and superclass
 * names, and visitEnd marks classInfo done before forwarding, whether or not any method matched.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class CompatAdapter extends ClassVisitor {

	public static final String METHOD_INFO_OWNER = "com/openrum/sdk/agent/engine/external/MethodInfo";
	public String agentOwner = METHOD_INFO_OWNER;

	public ClassInfo classInfo;

	public AbstractLogger logger;

	public String className;

	public String superClassName;

	public CompatAdapter(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
		super(Opcodes.ASM9, cv);
		this.classInfo = classInfo;
		this.logger = logger;
	}

	@Override
	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		className = name;
		superClassName = superName;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature,
				exceptions);
		// Native methods have no code to instrument and static ones have no this in slot 0, which
		// every hook loads; ACC_NATIVE is a single bit, so the masked value is either 0 or
		// positive.
		if (mv != null
				&& ((access & Opcodes.ACC_NATIVE) <= 0 && (access & Opcodes.ACC_STATIC) == 0)) {
			LocalVarsMethodAdapter visitor = selectAdvice(access, name,
					desc, mv);
			if (visitor != null) {
				return new MethodAdapterWrapper(api,
						access, name, desc, signature, exceptions, visitor);
			}
		}

		return mv;
	}

	@Override
	public void visitEnd() {
		classInfo.markDone();
		super.visitEnd();
	}

	private LocalVarsMethodAdapter selectAdvice(int access, String name,
			String desc, MethodVisitor mv) {
		// The first match on name plus exact descriptor wins, so overloads with other signatures
		// stay untouched; any other method gets null and is returned without instrumentation.
		if (name.equals("onItemClick")
				&& desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
			return new ItemClickAdvice(mv, access, name, desc);
		} else if (name.equals("onItemSelected")
				&& desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
			return new ItemSelectedAdvice(mv, access, name, desc);
		} else if (name.equals("onClick")
				&& desc.equals("(Landroid/view/View;)V")) {
			return new ClickAdvice(mv, access, name, desc);
		} else if (name.equals("onMenuItemClick")
				&& desc.equals("(Landroid/view/MenuItem;)Z")) {
			return new MenuItemClickAdvice(mv, access, name, desc);
		} else if (name.equals("onPageSelected") && desc.equals("(I)V")) {
			return new PageSelectedAdvice(mv, access, name, desc);
		} else
			return null;
	}

	/**
	 * Static accessor through which the inner advice classes read the owner of the hook methods.
	 */
	public static String getAgentOwner(CompatAdapter adapter) {
		return adapter.agentOwner;
	}

	public class ItemClickAdvice extends LocalVarsMethodAdapter {

		/**
		 * Link to the enclosing adapter, so the hooks read agentOwner when they emit code rather
		 * than when the advice is built.
		 */
		public final CompatAdapter outer = CompatAdapter.this;

		public ItemClickAdvice(MethodVisitor mv, int access,
				String name, String desc) {
			super(Opcodes.ASM9, mv, access, name, desc);
		}

		@Override
		public void onEnterHook() {
			// Locals are this in 0, the AdapterView in 1, the View in 2, the int position in 3 and
			// the long id in 4 and 5; the AdapterView, the position and this are pushed to fit the
			// (View, int, Object) hook, the AdapterView being passed as its View.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ILOAD, 3);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer),
					"onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
		}

		@Override
		public void onExitHook(final int opcode) {
			// The end call takes nothing from the stack and is the same for every exit opcode.
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer),
					"onItemClickEnd", "()V", false);
		}

	}

	public class ItemSelectedAdvice extends LocalVarsMethodAdapter {

		public final CompatAdapter outer = CompatAdapter.this;

		public ItemSelectedAdvice(MethodVisitor mv,
				int access, String name, String desc) {
			super(Opcodes.ASM9, mv, access, name, desc);
		}

		@Override
		public void onEnterHook() {
			// Same slot layout as onItemClick, so slot 3 is again the int position.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ILOAD, 3);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer),
					"onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
		}

		@Override
		public void onExitHook(final int opcode) {
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer),
					"onItemSelectedEnd", "()V", false);
		}

	}

	public class ClickAdvice extends LocalVarsMethodAdapter {

		public final CompatAdapter outer = CompatAdapter.this;

		public ClickAdvice(MethodVisitor mv, int access,
				String name, String desc) {
			super(Opcodes.ASM9, mv, access, name, desc);
		}

		@Override
		public void onEnterHook() {
			// Slot 1 holds the clicked View, passed together with this.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer),
					"onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);
		}

		@Override
		public void onExitHook(final int opcode) {
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer),
					"onClickEventEnd", "()V", false);
		}

	}

	public class MenuItemClickAdvice extends LocalVarsMethodAdapter {

		public final CompatAdapter outer = CompatAdapter.this;

		public MenuItemClickAdvice(MethodVisitor mv, int access,
				String name, String desc) {
			super(Opcodes.ASM9, mv, access, name, desc);
		}

		@Override
		public void onEnterHook() {
			// The MenuItem in slot 1 goes out typed as Object, followed by this.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer),
					"onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
		}

		@Override
		public void onExitHook(final int opcode) {
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer),
					"onMenuItemClickEnd", "()V", false);
		}

	}

	public class PageSelectedAdvice extends LocalVarsMethodAdapter {

		public final CompatAdapter outer = CompatAdapter.this;

		public PageSelectedAdvice(MethodVisitor mv,
				int access, String name, String desc) {
			super(Opcodes.ASM9, mv, access, name, desc);
		}

		@Override
		public void onEnterHook() {
			// The page index in slot 1 is an int, so it is loaded with ILOAD rather than ALOAD.
			mv.visitVarInsn(Opcodes.ILOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer),
					"onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
		}

		@Override
		public void onExitHook(final int opcode) {
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, getAgentOwner(outer),
					"onPageSelectedEnd", "()V", false);
		}

	}

}
