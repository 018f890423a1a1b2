/*
 * Rewrites Android lifecycle methods so each one reports to static tracing hooks when it starts
 * and when it exits. The outer ClassVisitor saves the class and super names in visit. visitMethod
 * then matches each non-native method by exact name and descriptor and wraps the downstream
 * MethodVisitor in one of five AdviceAdapter subclasses; methods that match nothing pass through
 * unchanged. Each adapter loads this, gets getClass().getName() and passes that runtime class name
 * to a hook whose owner comes from getActivityInfoClassName. visitEnd marks the shared ClassInfo
 * done, and ContextClassAdapter requires that mark before it tags the class.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class ActivityInfoVisitor extends ClassVisitor {

    /**
     * Internal name of the class that owns every lifecycle hook. Each adapter reads it while it
     * emits code, so changing it before methods are visited redirects every INVOKESTATIC those
     * adapters emit.
     */
    public String activityInfoClassName = "com/openrum/sdk/agent/engine/external/ActivityInfo";
    public final boolean traceEnabled;
    public final boolean active;
    public final String simpleName = getClass().getSimpleName();
    public AbstractLogger logger;
    public ClassInfo classInfo;
    public String className;
    public String superClassName;


    public ActivityInfoVisitor(ClassVisitor classVisitor, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, classVisitor);
        // The options-menu wrapper is emitted only if AgentConfig.clickEnabled was true when this
        // visitor was built; the flag is read once here, so later config changes do not affect
        // this visitor.
        traceEnabled = AgentConfig.clickEnabled;
        active = true;
        this.classInfo = classInfo;
        this.logger = logger;
    }

    /**
     * Static accessor the inner adapters use to read the hook owner from the visitor they belong
     * to.
     */
    public static String getActivityInfoClassName(ActivityInfoVisitor visitor) {
        return visitor.activityInfoClassName;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // ASM calls visit before any visitMethod, so both names are set by the time methods are
        // seen.
        className = name;
        superClassName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // visit method
        MethodVisitor methodEmitter = super.cv.visitMethod(access, name, desc, signature, exceptions);
        // A null from the next visitor means the method is being dropped downstream, so there is
        // nothing to wrap.
        if (methodEmitter == null) { return null; }
        // native methods have no body to instrument
        boolean isTarget = (access & Opcodes.ACC_NATIVE) <= 0;
        if (isTarget) {
            // Both name and descriptor must match, so an overload such as onCreate(Bundle,
            // PersistableBundle) falls through unchanged.
            if (name.equals("onCreate") && desc.equals("(Landroid/os/Bundle;)V")) {
                return new OnCreateMethodVisitor(methodEmitter, access, name, desc, signature, exceptions);
            } else if (name.equals("onCreateView")
                && desc.equals("(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;")) {
                // The three-argument onCreateView(LayoutInflater, ViewGroup, Bundle) gets the
                // fragment hooks instead of the activity ones.
                return new OnCreateViewMethodVisitor(methodEmitter, access, name, desc, signature, exceptions);
            } else if (name.equals("onStart") && desc.equals("()V")) {
                return new OnStartMethodVisitor(methodEmitter, access, name, desc, signature, exceptions);
            } else if (name.equals("onResume") && desc.equals("()V")) {
                return new OnResumeMethodVisitor(methodEmitter, access, name, desc, signature, exceptions);
            } else if (traceEnabled) {
                if (name.equals("onOptionsItemSelected")
                    && desc.equals("(Landroid/view/MenuItem;)Z")) {
                    return new OptionsItemSelectedMethodVisitor(methodEmitter, access, name, desc, signature,
                        exceptions);
                }
            }
        }
        // Native methods and all unmatched methods get the plain downstream visitor, so their code
        // is left as it is.
        return methodEmitter;

    }

    @Override
    public void visitEnd() {
        // ClassInfo is marked before the end event is forwarded; ContextClassAdapter adds its
        // annotation only when isDone is true.
        classInfo.markDone();
        super.visitEnd();
    }

    /**
     * Wraps onOptionsItemSelected(MenuItem) so that it is bracketed by the MethodInfo enter and
     * end calls.
     */
    public class OptionsItemSelectedMethodVisitor extends AdviceAdapter {
        public final ActivityInfoVisitor outer;

        public OptionsItemSelectedMethodVisitor(MethodVisitor methodVisitor, int access, String name, String desc,
            String signature, String[] exceptions) {
            super(Opcodes.ASM9, methodVisitor, access, name, desc);
            this.outer = ActivityInfoVisitor.this;
        }

        @Override
        public void onMethodEnter() {
            // MethodInfo.onOptionsItemSelectedEnter(menuItem, getClass().getName())
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            // Slot 1 is the MenuItem parameter of this instance method and slot 0 is this. The
            // runtime class name of this becomes the second argument, so a subclass reports its
            // own name, not the name of the class that declares the method.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/MethodInfo",
                "onOptionsItemSelectedEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
        }

        @Override
        public void onMethodExit(int opCode) {
            // AdviceAdapter calls this before each return and before each athrow. The hook takes
            // no arguments, so a return value already on the stack stays intact under the call.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/MethodInfo",
                "onOptionsItemSelectedEnd", "()V", false);
        }
    }

    /**
     * Brackets onResume() with onResumeTrace on entry and endResumeTrace on every exit, passing
     * the runtime class name to each.
     */
    public class OnResumeMethodVisitor extends AdviceAdapter {
        public final ActivityInfoVisitor outer;

        public OnResumeMethodVisitor(MethodVisitor mv, int access, String name, String desc, String signature,
            String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.outer = ActivityInfoVisitor.this;
        }

        @Override
        public void onMethodEnter() {
            // Builds this.getClass().getName() on the stack; that string is the only argument of
            // the (Ljava/lang/String;)V hook.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, getActivityInfoClassName(outer), "onResumeTrace",
                "(Ljava/lang/String;)V", false);
        }

        @Override
        public void onMethodExit(int opCode) {
            // These instructions repeat at every exit. The call consumes the name it pushed, so
            // the stack height at the return is the same as before.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, getActivityInfoClassName(outer), "endResumeTrace",
                "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Same pattern for onStart(): onStartTrace on entry and endStartTrace on every exit.
     */
    public class OnStartMethodVisitor extends AdviceAdapter {
        public final ActivityInfoVisitor outer;

        public OnStartMethodVisitor(MethodVisitor mv, int access, String name, String desc, String signature,
            String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.outer = ActivityInfoVisitor.this;
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, getActivityInfoClassName(outer), "onStartTrace",
                "(Ljava/lang/String;)V", false);
        }

        @Override
        public void onMethodExit(int opCode) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, getActivityInfoClassName(outer), "endStartTrace",
                "(Ljava/lang/String;)V", false);
        }
    }


    /**
     * Brackets onCreateView with startTraceFragment and endTraceFragment. At an ARETURN exit the
     * returned View sits below the pushed name and is still there after the call.
     */
    public class OnCreateViewMethodVisitor extends AdviceAdapter {
        public final ActivityInfoVisitor outer;

        public OnCreateViewMethodVisitor(MethodVisitor mv, int access, String name, String desc, String signature,
            String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.outer = ActivityInfoVisitor.this;
        }

        @Override
        public void onMethodEnter() {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, getActivityInfoClassName(outer), "startTraceFragment",
                "(Ljava/lang/String;)V", false);
        }

        @Override
        public void onMethodExit(int opCode) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, getActivityInfoClassName(outer), "endTraceFragment",
                "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Brackets onCreate(Bundle) with startTraceActivity and endTraceActivity.
     */
    public class OnCreateMethodVisitor extends AdviceAdapter {
        public final ActivityInfoVisitor outer;

        public OnCreateMethodVisitor(MethodVisitor mv, int access, String name, String desc, String signature,
            String[] exceptions) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.outer = ActivityInfoVisitor.this;
        }

        @Override
        public void onMethodEnter() {
            // For an ordinary method AdviceAdapter fires this at the very start of the body, so
            // the hook runs before any super.onCreate call inside it.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, getActivityInfoClassName(outer), "startTraceActivity",
                "(Ljava/lang/String;)V", false);
        }

        @Override
        public void onMethodExit(int opCode) {
            // If the body throws, this code also runs before the athrow, so the end hook fires on
            // exceptional exits from this frame as well.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, getActivityInfoClassName(outer), "endTraceActivity",
                "(Ljava/lang/String;)V", false);
        }
    }
}
