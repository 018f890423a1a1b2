/*
 * Wraps Android listener callbacks in a class so that each one calls static MethodInfo hooks on
 * entry and exit. visit, visitOuterClass and visitInnerClass record the class, enclosing-class and
 * outer-class names. visitMethod then passes each non-native method to createEventAdapter, which
 * matches exact name and descriptor pairs and returns an AdviceMethodAdapter subclass wrapping the
 * next visitor's method visitor. Most enter hooks receive a Class constant chosen from those
 * names. The name fields must therefore be filled before methods are visited, which ClassReader
 * does by reporting these attributes before members.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class EventHookClassAdapter
        extends ClassVisitor {
    /**
     * Owner of the static hooks. ClickAdapter's enter call names the same owner as a literal, so
     * changing this field alone would not move that call.
     */
    public static String METHOD_INFO_CLASS;
    public AbstractLogger logger;
    public ClassInfo classInfo;
    public String className;
    public String superName;
    /**
     * Set only from visitOuterClass and cut at the first "$" once a matching callback is found; it
     * is the first choice for the pushed Class constant.
     */
    public String outerClassName;
    /**
     * Set from an InnerClasses entry whose outer name occurs in this class's name. It is used only
     * when outerClassName is null.
     */
    public String innerClassName;

    static {
        METHOD_INFO_CLASS = "com/openrum/sdk/agent/engine/external/MethodInfo";
    }

    /**
     * 根据事件类型，创建对应事件MethodEmitter
     *
     * @param access 访问类型
     * @param name 方法名
     * @param desc 方法描述
     * @param emitter 方法编写器
     * @return AdviceMethodAdapter 事件方法adapter
     */
    private AdviceMethodAdapter createEventAdapter(int access, String name, String desc, MethodVisitor emitter) {
        // Only exact descriptors match; for example, an onClick taking any parameter other than a
        // single View is left unwrapped. Returning null makes visitMethod hand back the plain
        // emitter.
        if (name.equals("onItemClick") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
            stripInnerSuffixes();
            return new ItemClickAdapter(emitter, access, name, desc);
        } else if (name.equals("onItemSelected") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
            stripInnerSuffixes();
            return new ItemSelectedAdapter(emitter, access, name, desc);
        } else if (name.equals("onClick") && desc.equals("(Landroid/view/View;)V")) {
            stripInnerSuffixes();
            return new ClickAdapter(emitter, access, name, desc);
        } else if (name.equals("onMenuItemClick") && desc.equals("(Landroid/view/MenuItem;)Z")) {
            stripInnerSuffixes();
            return new MenuItemClickAdapter(emitter, access, name, desc);
        }
        if (name.equals("onPageSelected") && desc.equals("(I)V")) {
            stripInnerSuffixes();
            return new PageSelectedAdapter(emitter, access, name, desc);
        }
        // No stripping here, because this adapter pushes no Class constant.
        if (name.equals("onPageScrollStateChanged") && desc.equals("(I)V")) {
            return new PageScrollStateAdapter(emitter, access, name, desc);
        }
        return null;
    }

    /**
     * Cuts both names at the first "$": com/a/Main$Inner$2 becomes com/a/Main. The fields are
     * overwritten, so later callbacks in the same class see the cut value, and repeat calls change
     * nothing.
     */
    private void stripInnerSuffixes() {
        if (outerClassName != null && outerClassName.contains("$")) {
            int sub = outerClassName.indexOf("$");
            outerClassName = outerClassName.substring(0, sub);
        }
        if (innerClassName != null && innerClassName.contains("$")) {
            int sub = innerClassName.indexOf("$");
            innerClassName = innerClassName.substring(0, sub);
        }
    }

    public EventHookClassAdapter(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    public static String getMethodInfoClass() {
        return METHOD_INFO_CLASS;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        // An owner without "/", that is, one in the default package, is ignored, leaving the inner
        // or own class name as the fallback.
        if (owner != null && owner.contains("/")) {
            this.outerClassName = owner;
        }
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        // A substring test, and the last matching entry wins. For member class com/a/Main$Inner,
        // the entry with outerName com/a/Main matches, so com/a/Main is recorded.
        if (outerName != null && className.contains(outerName)) {
            this.innerClassName = outerName;
        }
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor emitter = super.cv.visitMethod(access, name, desc, signature, exceptions);
        // 0x100 = native methods are left untouched
        if (emitter != null && (access & Opcodes.ACC_NATIVE) <= 0) {
            AdviceMethodAdapter eventAdapter = createEventAdapter(access, name, desc, emitter);
            if (eventAdapter != null) {
                return eventAdapter;
            }
        }
        return emitter;
    }

    @Override
    public void visitEnd() {
        // Marked done only after every method has been handed out, just before visitEnd goes on.
        classInfo.markDone();
        super.visitEnd();
    }

    public class ItemClickAdapter
            extends AdviceMethodAdapter {
        public final EventHookClassAdapter owner;

        public ItemClickAdapter(MethodVisitor emitter, int access, String name, String descriptor) {
            super(Opcodes.ASM9, emitter, access, name, descriptor);
            this.owner = EventHookClassAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            // For an instance onItemClick(AdapterView, View, int, long), slot 1 is the AdapterView
            // and slot 3 the int position. The parent view and the position are pushed.
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ILOAD, 3);
            // The pushed Class comes from the enclosing class, then the outer class, and otherwise
            // the class itself: an anonymous listener inside com/a/Main pushes com/a/Main.
            if (owner.outerClassName != null) {
                this.mv.visitLdcInsn(Type.getType("L" + owner.outerClassName + ";"));
            } else if (owner.innerClassName != null) {
                this.mv.visitLdcInsn(Type.getType("L" + owner.innerClassName + ";"));
            } else {
                this.mv.visitLdcInsn(Type.getType("L" + owner.className + ";"));
            }
            // The stack now holds view, int and Class, matching the hook's (View, int, Object)
            // parameters.
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, METHOD_INFO_CLASS, "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(int opcode) {
            // The opcode is ignored; the end hook takes no arguments, so every exit emits the same
            // call and leaves the return value on the stack untouched.
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, getMethodInfoClass(), "onItemClickEnd", "()V", false);
        }
    }

    public class ItemSelectedAdapter
            extends AdviceMethodAdapter {
        public final EventHookClassAdapter owner;

        public ItemSelectedAdapter(MethodVisitor emitter, int access, String name, String descriptor) {
            super(Opcodes.ASM9, emitter, access, name, descriptor);
            this.owner = EventHookClassAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            // Same slots as onItemClick: the parent AdapterView from slot 1 and the int position
            // from slot 3.
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitVarInsn(Opcodes.ILOAD, 3);
            if (owner.outerClassName != null) {
                this.mv.visitLdcInsn(Type.getType("L" + owner.outerClassName + ";"));
            } else if (owner.innerClassName != null) {
                this.mv.visitLdcInsn(Type.getType("L" + owner.innerClassName + ";"));
            } else {
                this.mv.visitLdcInsn(Type.getType("L" + owner.className + ";"));
            }
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, METHOD_INFO_CLASS, "onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(int opcode) {
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, getMethodInfoClass(), "onItemSelectedEnd", "()V", false);
        }
    }

    /**
     * This adapter and PageScrollStateAdapter wrap the ViewPager listener callbacks; both read
     * local 1 as an int.
     */
    public class PageSelectedAdapter
            extends AdviceMethodAdapter {
        public final EventHookClassAdapter owner;

        public PageSelectedAdapter(MethodVisitor emitter, int access, String name, String descriptor) {
            super(Opcodes.ASM9, emitter, access, name, descriptor);
            this.owner = EventHookClassAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            // Slot 1 holds the selected page index of an instance onPageSelected(int).
            this.mv.visitVarInsn(Opcodes.ILOAD, 1);
            if (owner.outerClassName != null) {
                this.mv.visitLdcInsn(Type.getType("L" + owner.outerClassName + ";"));
            } else if (owner.innerClassName != null) {
                this.mv.visitLdcInsn(Type.getType("L" + owner.innerClassName + ";"));
            } else {
                this.mv.visitLdcInsn(Type.getType("L" + owner.className + ";"));
            }
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, METHOD_INFO_CLASS, "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(int opcode) {
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, getMethodInfoClass(), "onPageSelectedEnd", "()V", false);
        }
    }

    /**
     * Static, with no owner reference, because it forwards only the int argument and pushes no
     * Class. It defines no exit code of its own.
     */
    public static class PageScrollStateAdapter
            extends AdviceMethodAdapter {

        public PageScrollStateAdapter(MethodVisitor emitter, int access, String name, String descriptor) {
            super(Opcodes.ASM9, emitter, access, name, descriptor);
        }

        @Override
        public void insertEnterCode() {
            // The scroll state from slot 1 is passed straight to the hook.
            this.mv.visitVarInsn(Opcodes.ILOAD, 1);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, getMethodInfoClass(), "onPageScrollStateChanged", "(I)V", false);
        }
    }

    /**
     * 点击事件适配器
     */
    public class ClickAdapter
            extends AdviceMethodAdapter {
        public final EventHookClassAdapter owner;

        public ClickAdapter(MethodVisitor emitter, int access, String name, String descriptor) {
            super(Opcodes.ASM9, emitter, access, name, descriptor);
            this.owner = EventHookClassAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            // Slot 1 holds the clicked View of an instance onClick(View).
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            if (owner.outerClassName != null) {
                this.mv.visitLdcInsn(Type.getType("L" + owner.outerClassName + ";"));
            } else if (owner.innerClassName != null) {
                this.mv.visitLdcInsn(Type.getType("L" + owner.innerClassName + ";"));
            } else {
                this.mv.visitLdcInsn(Type.getType("L" + owner.className + ";"));
            }
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/MethodInfo", "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(int opcode) {
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, getMethodInfoClass(), "onClickEventEnd", "()V", false);
        }
    }

    public class MenuItemClickAdapter
            extends AdviceMethodAdapter {
        public final EventHookClassAdapter owner;

        public MenuItemClickAdapter(MethodVisitor emitter, int access, String name, String descriptor) {
            super(Opcodes.ASM9, emitter, access, name, descriptor);
            this.owner = EventHookClassAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            // Slot 1 holds the MenuItem, passed as the first Object. Because the exit hook pushes
            // nothing, the callback's boolean result still reaches the return.
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            if (owner.outerClassName != null) {
                this.mv.visitLdcInsn(Type.getType("L" + owner.outerClassName + ";"));
            } else if (owner.innerClassName != null) {
                this.mv.visitLdcInsn(Type.getType("L" + owner.innerClassName + ";"));
            } else {
                this.mv.visitLdcInsn(Type.getType("L" + owner.className + ";"));
            }
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, METHOD_INFO_CLASS, "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(int opcode) {
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, getMethodInfoClass(), "onMenuItemClickEnd", "()V", false);
        }
    }
}
