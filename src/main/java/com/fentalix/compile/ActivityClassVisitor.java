/*
 * Instruments Android Activity and Fragment subclasses through ASM so that their lifecycle methods
 * call static tracing helpers on the ActivityInfo class named by infoClassName. visit records the
 * class name and the direct superclass name. visitMethod sends each non-static, non-native method
 * to createMethodWrapper, which sets a has-flag and returns an inner LocalVarsMethodAdapter that
 * emits helper calls from its enter and exit hooks. visitEnd then generates overrides for the
 * lifecycle methods whose flags are still false. A class is treated as a Fragment only when its
 * direct superclass is listed in fragmentSuperclasses. Three static maps, shared by every
 * instance, carry the names of final lifecycle methods from a superclass to its subclasses, so
 * visitEnd does not generate an override of a method the superclass declared final.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ActivityClassVisitor - Activity 生命周期与 Fragment 回调注入
 *
 * <p>目标生命周期集: onCreate / onStart / onRestart / onResume /
 * onPause / onStop / finish / onCreateView / setUserVisibleHint / onHiddenChanged /
 * onOptionsItemSelected
 *
 */
public class ActivityClassVisitor extends ClassVisitor implements Opcodes {

    /**
     * Supplied by the caller. visitEnd calls markDone on it just before forwarding visitEnd
     * downstream, both on the non-activity path and after all generation.
     */
    public final ClassInfo classInfo;
    /**
     * Copied from AgentConfig.clickEnabled once, in the constructor. When it is false,
     * createMethodWrapper never matches onOptionsItemSelected, so that method passes through
     * untouched.
     */
    public final boolean traceMenuItem;
    /**
     * The constructor argument always replaces this initializer. When the flag is false, visitEnd
     * skips the superclass merge and all generation, but visitMethod still instruments the methods
     * the class declares.
     */
    public boolean isActivity = true;
    /**
     * Internal name of the class being visited, with slashes, set in visit. It keys methodGroups
     * and pendingMethods and is looked up in parentMethods.
     */
    public String className;
    /**
     * Internal name of the direct superclass. An exact match against fragmentSuperclasses decides
     * between the Fragment and Activity branches. It is also the owner of every generated
     * INVOKESPECIAL super call and every getActivity call.
     */
    public String superName;

    /**
     * The has-flags start false. One becomes true when createMethodWrapper matches a declared
     * method, or when propagateFlags copies names from the superclass group. visitEnd reads them
     * only after ASM has delivered every visitMethod call, and each false flag whose superclass
     * kind matches leads to one generated override.
     */
    public boolean hasOnCreate, hasFragmentOnCreate;
    public boolean hasOnCreateView;
    public boolean hasOnStart;
    public boolean hasOnRestart;
    public boolean hasOnResume;
    public boolean hasOnPause;
    public boolean hasOnStop;
    public boolean hasFinish;
    /**
     * The three Fragment lifecycle flags are set only on the Fragment branches of
     * createMethodWrapper. propagateFlags never sets them, and their methods are never recorded in
     * methodGroups.
     */
    public boolean hasFragmentOnStart;
    public boolean hasFragmentOnResume;
    public boolean hasFragmentOnPause;
    /**
     * These two flags are set whenever a setUserVisibleHint(Z)V or onHiddenChanged(Z)V method is
     * declared, whatever the superclass. injectFragmentHooks reads them only when the superclass
     * is a listed Fragment type.
     */
    public boolean hasSetUserVisibleHint;
    public boolean hasFragmentOnHiddenChanged;

    /**
     * An internal name with slashes, as bytecode method owners require. Every helper call in this
     * file targets this class except the options-menu ones.
     */
    public final String infoClassName = "com/openrum/sdk/agent/engine/external/ActivityInfo";

    /**
     * Names of this class's final lifecycle methods, in visit order. The same list object is
     * stored in methodGroups under className, so each add also grows that map entry.
     */
    public final ArrayList traceableMethods = new ArrayList();
    /**
     * Maps a class internal name to the list of final lifecycle method names known for it,
     * including names merged from its superclasses in visitEnd. It is static, so it is shared by
     * every instance and lasts as long as this class is loaded; its contents therefore depend on
     * the order in which classes are visited.
     */
    public static final HashMap methodGroups = new HashMap();
    /**
     * Maps a class that declared a non-final lifecycle method to its superclass name.
     * recordLifecycleMethod writes it at most once per class, and visitEnd only checks whether the
     * superclass key is present.
     */
    public static final HashMap pendingMethods = new HashMap();
    /**
     * Maps a superclass that had not been processed yet to the subclass that reached visitEnd
     * before it. Each key holds one subclass, so a second subclass of the same superclass replaces
     * the first.
     */
    public static final HashMap parentMethods = new HashMap();

    /**
     * 所有需要跟踪的 Fragment 父类
     */
    public final ArrayList fragmentSuperclasses = new ArrayList(Arrays.asList(
            "android/app/Fragment",
            "android/support/v4/app/Fragment",
            "android/support/v4/app/DialogFragment",
            "android/support/v7/app/AppCompatDialogFragment",
            "android/support/v4/app/ListFragment",
            "androidx/appcompat/app/AppCompatDialogFragment",
            "androidx/fragment/app/ListFragment",
            "androidx/fragment/app/Fragment",
            "androidx/fragment/app/DialogFragment"
    ));


    /**
     * isActivity decides whether visitEnd does inheritance merging and synthesis. The logger
     * argument is not stored.
     */
    public ActivityClassVisitor(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger, boolean isActivity) {
        // The ASM API level is fixed at ASM9 rather than taken from the caller, and the inner
        // adapters use the same level.
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
        this.traceMenuItem = AgentConfig.clickEnabled;
        this.isActivity = isActivity;
    }

    /**
     * 记录类名与父类名
     */
    @Override
    public void visit(int version, int access, String name, String signature, String superName,
                      String[] interfaces) {
        // ASM calls visit before any visitMethod, so className and superName are set by the time
        // createMethodWrapper and visitEnd compare them.
        this.className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    /**
     * 方法访问控制: 跳过 native 与 static 方法,其余按名称与描述符分发
     */
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                   String[] exceptions) {

        // The method is created downstream before any decision about instrumentation. A null
        // result means the downstream visitor does not want the method's code, so null is passed
        // back, as ASM allows.
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null) {
            return null;
        }
        // Native methods have no code to wrap, and static methods are excluded. Every adapter
        // below can therefore assume that slot 0 holds this and the first argument sits in slot 1.
        if ((access & Opcodes.ACC_NATIVE) > 0 || (access & Opcodes.ACC_STATIC) != 0) {
            return mv;
        }
        // A null result means the name and descriptor matched no traced method, and the downstream
        // visitor is returned unchanged.
        LocalVarsMethodAdapter wrapped = createMethodWrapper(access, name, desc, mv);
        if (wrapped != null) {
            // The chosen adapter already writes to the downstream mv. It is handed to
            // MethodAdapterWrapper together with the full method header, and ASM then feeds the
            // method body to that wrapper.
            mv = new MethodAdapterWrapper(this.api, access, name, desc, signature, exceptions, wrapped);
        }
        return mv;
    }

    /**
     * 类结束时合并父类已记录的方法,并按需补齐缺失的生命周期方法
     */
    @Override
    public void visitEnd() {
        // Without the Activity flag nothing is merged or generated: classInfo is marked done and
        // visitEnd is forwarded at once.
        if (!isActivity) {
            classInfo.markDone();
            super.visitEnd();
            return;
        }
        // 父类已记录生命周期方法时,沿用其标记
        ArrayList inheritedMethods;
        // Three cases follow. If the superclass already has a non-empty group in methodGroups, its
        // names are merged into this class. If it has no entry and is neither in pendingMethods
        // nor among AgentTransformer.getActivityClasses(), the link is stashed and the method
        // returns. Otherwise the merge is skipped and generation goes ahead using only this
        // class's own flags.
        if (methodGroups.containsKey(superName)) {
            // The list taken here is the superclass's own list object, not a copy.
            inheritedMethods = (ArrayList) methodGroups.get(superName);
            if (inheritedMethods != null && inheritedMethods.size() > 0) {
                // The inherited names are marked first. For example, a superclass group of
                // [onCreate, finish] sets hasOnCreate and hasFinish, so no onCreate or finish
                // override is generated below.
                propagateFlags(inheritedMethods);
                if (methodGroups.containsKey(this.className)) {
                    // This class's own final names are appended to the superclass's list, so that
                    // list now carries them as well.
                    inheritedMethods.addAll((Collection) methodGroups.get(this.className));
                }
                // After this put, the superclass and this class map to the same list object, so
                // later additions under either key show under both.
                methodGroups.put(this.className, inheritedMethods);
            }
        } else if (!pendingMethods.containsKey(superName) && !AgentTransformer.getActivityClasses().contains(this.superName)) {
            // 父类路径信息暂未分析到
            this.parentMethods.put(this.superName, this.className);
            // Example: Child extends Base and reaches visitEnd before Base has any entry.
            // parentMethods then maps Base to Child, and no override is generated for Child here.
            // The stash is read back when Base itself ends.
            return;
        }
        // Runs when some subclass stashed this class as its unseen superclass and this class has a
        // non-empty group. Continuing the example, if Base declares a final onCreate, methodGroups
        // maps Base to [onCreate]. The stashed name Child is read back, Child's own names are
        // appended, and Child is mapped to that list.
        if (this.parentMethods.containsKey(this.className)
                && (inheritedMethods = (ArrayList) methodGroups.get(this.className)) != null
                && inheritedMethods.size() > 0) {
            String stashedClass = (String) parentMethods.get(this.className);
            if (methodGroups.containsKey(stashedClass)) {
                inheritedMethods.addAll((Collection) methodGroups.get(stashedClass));
            }
            methodGroups.put(stashedClass, inheritedMethods);
        }
        // 补齐缺失的 onCreate
        if (!hasOnCreate && !fragmentSuperclasses.contains(this.superName)) {
            // Generated only for non-Fragment classes that neither declare nor inherit
            // onCreate(Bundle). The body calls startTraceActivity with the runtime class name,
            // calls the superclass onCreate with the same Bundle, then calls endTraceActivity.
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onCreate", "(Landroid/os/Bundle;)V", null, null);
            gen.visitCode();
            // Slot 0 is 'this' and slot 1 is the Bundle argument.
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            // getClass().getName() is evaluated at run time, so a subclass that inherits this
            // generated method reports its own binary name rather than className.
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "startTraceActivity", "(Ljava/lang/String;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitVarInsn(Opcodes.ALOAD, 1);
            // INVOKESPECIAL on superName gives a non-virtual super call that does
            // not recurse into this generated method.
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onCreate", "(Landroid/os/Bundle;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "endTraceActivity", "(Ljava/lang/String;)V", false);
            // The pair 2, 2 matches this body: its deepest operand stack is this plus the Bundle
            // for the super call, and it uses two local slots.
            MethodFinisher.finish(gen, Opcodes.RETURN, 2, 2);
        }
        // The Fragment hooks are emitted between onCreate and the other Activity methods. Each one
        // is guarded by fragmentSuperclasses, so on an Activity class this call adds nothing, and
        // on a Fragment class the Activity blocks around it add nothing.
        injectFragmentHooks();

        // Same shape as onCreate: onStartTrace runs before the super call and endStartTrace after
        // it, and each is given the runtime class name.
        if (!hasOnStart && !fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onStart", "()V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "onStartTrace", "(Ljava/lang/String;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onStart", "()V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "endStartTrace", "(Ljava/lang/String;)V", false);
            // The pair 1, 1 matches this body: the stack never holds more than one reference, and
            // only slot 0 is used.
            MethodFinisher.finish(gen, Opcodes.RETURN, 1, 1);
        }
        // The generated onRestart has the same start, super call, end shape, using the two restart
        // helpers.
        if (!hasOnRestart && !fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onRestart", "()V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "onReStartTrace", "(Ljava/lang/String;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onRestart", "()V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "endReStartTrace", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(gen, Opcodes.RETURN, 1, 1);
        }
        // Unlike the other generated methods, finish calls super.finish() first and then
        // finishActivity, with no helper call before it. For a declared finish, FinishVisitor
        // emits finishActivity from its enter hook instead.
        if (!hasFinish && !fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "finish", "()V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "finish", "()V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "finishActivity", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(gen, Opcodes.RETURN, 1, 1);
        }
        // onResume follows the start, super call, end shape, using resumeActivity and
        // endResumeTrace.
        if (!hasOnResume && !fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onResume", "()V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "resumeActivity", "(Ljava/lang/String;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onResume", "()V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "endResumeTrace", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(gen, Opcodes.RETURN, 2, 1);
        }
        // The generated onStop calls super.onStop() first and then the no-argument stopActivity,
        // so no class name is passed.
        if (!hasOnStop && !fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onStop", "()V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onStop", "()V", false);
            // The stack is empty here because super.onStop() returned
            // void.
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "stopActivity", "()V", false);
            MethodFinisher.finish(gen, Opcodes.RETURN, 1, 1);
        }
        // onPause wraps the super call with pauseActivity and endPauseActivity, and both are given
        // the runtime class name.
        if (!hasOnPause && !fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onPause", "()V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "pauseActivity", "(Ljava/lang/String;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onPause", "()V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName, "endPauseActivity", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(gen, Opcodes.RETURN, 3, 3);
        }
        // Marking done comes after all generation, just before visitEnd is forwarded downstream.
        classInfo.markDone();
        super.visitEnd();
    }

    /**
     * 为目标方法创建 MethodVisitor 包装器
     */
    public final LocalVarsMethodAdapter createMethodWrapper(int access, String name, String descriptor,
            MethodVisitor mv) {
        // onCreate 注入: 基类匹配 + 类型分流
        if (name.equals("onCreate") && descriptor.equals("(Landroid/os/Bundle;)V") && !fragmentSuperclasses.contains(superName)) {
            // Branches are tried in order and the first match wins. The Activity and Fragment
            // variants of a method are told apart only by whether superName is in
            // fragmentSuperclasses, while onCreateView, onHiddenChanged and setUserVisibleHint
            // match whatever the superclass. Each match except onOptionsItemSelected sets its
            // has-flag, so visitEnd does not generate a second method with the same name and
            // descriptor.
            hasOnCreate = true;
            // recordLifecycleMethod is called for the Activity lifecycle methods, for Fragment
            // onCreate and for onCreateView, but not from the later Fragment branches.
            recordLifecycleMethod(access, name);
            return new OnCreateVisitor(mv, access, name, descriptor);
        } else if (name.equals("onCreate") && descriptor.equals("(Landroid/os/Bundle;)V") && fragmentSuperclasses.contains(superName)) {
            hasFragmentOnCreate = true;
            recordLifecycleMethod(access, name);
            return new FragmentOnCreateVisitor(mv, access, name, descriptor);
        } else if (name.equals("onCreateView") && descriptor.equals("(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;")) {
            // onCreateView is matched for any superclass, so an Activity that declares this exact
            // signature is instrumented too. visitEnd, however, generates onCreateView only for
            // Fragment classes.
            hasOnCreateView = true;
            recordLifecycleMethod(access, name);
            return new OnCreateViewVisitor(mv, access, name, descriptor);
        } else if (name.equals("finish") && descriptor.equals("()V") && !fragmentSuperclasses.contains(superName)) {
            hasFinish = true;
            recordLifecycleMethod(access, name);
            return new FinishVisitor(mv, access, name, descriptor);
        } else if (name.equals("onStart") && descriptor.equals("()V") && !fragmentSuperclasses.contains(superName)) {
            hasOnStart = true;
            recordLifecycleMethod(access, name);
            return new OnStartVisitor(mv, access, name, descriptor);
        } else if (name.equals("onRestart") && descriptor.equals("()V") && !fragmentSuperclasses.contains(superName)) {
            hasOnRestart = true;
            recordLifecycleMethod(access, name);
            return new OnRestartVisitor(mv, access, name, descriptor);
        } else if (name.equals("onResume") && descriptor.equals("()V") && !fragmentSuperclasses.contains(superName)) {
            hasOnResume = true;
            recordLifecycleMethod(access, name);
            return new OnResumeVisitor(mv, access, name, descriptor);
        } else if (name.equals("onPause") && descriptor.equals("()V") && !fragmentSuperclasses.contains(superName)) {
            hasOnPause = true;
            recordLifecycleMethod(access, name);
            return new OnPauseVisitor(mv, access, name, descriptor);
        } else if (name.equals("onStop") && descriptor.equals("()V") && !fragmentSuperclasses.contains(superName)) {
            hasOnStop = true;
            recordLifecycleMethod(access, name);
            return new OnStopVisitor(mv, access, name, descriptor);
        } else if (this.traceMenuItem
                && name.equals("onOptionsItemSelected")
                && descriptor.equals("(Landroid/view/MenuItem;)Z")) {
            // Instrumented only when traceMenuItem is on. No flag is set, and no override is ever
            // generated for this method.
            return new OnOptionsItemSelectedVisitor(mv, access, name, descriptor);
        } else if (name.equals("onStart") && descriptor.equals("()V") && fragmentSuperclasses.contains(superName)) {
            // The Fragment onStart, onResume and onPause branches come after the Activity ones.
            // Their fragmentSuperclasses tests are the opposite of the Activity tests, so the
            // order between the two sets does not change the result.
            hasFragmentOnStart = true;
            return new FragmentOnStartVisitor(mv, access, name, descriptor);
        } else if (name.equals("onResume") && descriptor.equals("()V") && fragmentSuperclasses.contains(superName)) {
            hasFragmentOnResume = true;
            return new FragmentOnResumeVisitor(mv, access, name, descriptor);
        } else if (name.equals("onPause") && descriptor.equals("()V") && fragmentSuperclasses.contains(superName)) {
            hasFragmentOnPause = true;
            return new FragmentOnPauseVisitor(mv, access, name, descriptor);
        } else if (name.equals("onHiddenChanged") && descriptor.equals("(Z)V")) {
            hasFragmentOnHiddenChanged = true;
            return new OnHiddenChangedVisitor(mv, access, name, descriptor);
        } else if (name.equals("setUserVisibleHint") && descriptor.equals("(Z)V")) {
            hasSetUserVisibleHint = true;
            return new SetUserVisibleHintVisitor(mv, access, name, descriptor);
        }
        // Null tells visitMethod to leave the method as it is.
        return null;
    }

    /**
     * final 方法记入当前类的方法组;否则登记当前类的父类
     */
    public final void recordLifecycleMethod(int access, String name) {
        // Only final methods are recorded by name, because subclasses must not
        // override them.
        if ((access & Opcodes.ACC_FINAL) == Opcodes.ACC_FINAL) {
            // Example: a class declaring a final onCreate and then a final onStop ends with
            // traceableMethods [onCreate, onStop]. After each put, methodGroups maps className to
            // that same list.
            traceableMethods.add(name);
            methodGroups.put(className, this.traceableMethods);
        } else if (!pendingMethods.containsKey(className) && !methodGroups.containsKey(className)) {
            // A non-final method only records className to superName, and only when neither map
            // already has className. The first non-final method therefore wins, and a class
            // already in methodGroups is not added here.
            pendingMethods.put(className, superName);
        }
    }

    /**
     * 把父类方法记录延续到当前类
     */
    public final void propagateFlags(ArrayList methods) {
        // Each name in the list sets at most one Activity flag. Names outside the eight handled
        // here are ignored, and no Fragment flag is touched.
        for (Iterator iter = methods.iterator(); iter.hasNext(); ) {
            String methodName = (String) iter.next();
            if (methodName.equals("onCreate")) {
                hasOnCreate = true;
                continue;
            }
            // onCreateView names can reach the list because createMethodWrapper records them
            // through recordLifecycleMethod.
            if (methodName.equals("onCreateView")) {
                hasOnCreateView = true;
                continue;
            }
            if (methodName.equals("onStart")) {
                hasOnStart = true;
                continue;
            }
            if (methodName.equals("onRestart")) {
                hasOnRestart = true;
                continue;
            }
            if (methodName.equals("onResume")) {
                hasOnResume = true;
                continue;
            }
            if (methodName.equals("onStop")) {
                hasOnStop = true;
                continue;
            }
            if (methodName.equals("onPause")) {
                hasOnPause = true;
                continue;
            }
            if (methodName.equals("finish")) {
                hasFinish = true;
            }
        }
    }

    /**
     * 收尾时补齐 Fragment 相关的缺失钩子
     */
    public final void injectFragmentHooks() {
        // Every block here requires superName to be in fragmentSuperclasses, so for other classes
        // this method emits nothing. Each generated Fragment method passes the host Activity,
        // obtained from getActivity on the superclass, and this to paired start and end helpers
        // around the super call.
        if (!hasFragmentOnCreate && fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onCreate", "(Landroid/os/Bundle;)V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            // The getActivity descriptor must name the exact return type the superclass declares,
            // because the JVM resolves a method by its name and full descriptor.
            // fragmentActivityDescriptor picks that type from superName.
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            // At this point the stack holds the Activity result and then this, matching the
            // (Activity, Object) parameters. The support and androidx FragmentActivity types are
            // Activity subclasses, so either result is accepted.
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "startCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitVarInsn(Opcodes.ALOAD, 1);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onCreate", "(Landroid/os/Bundle;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "endCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            // The pair 2, 2 matches this body: at most two references on the stack, and slots 0
            // and 1 for this and the Bundle.
            MethodFinisher.finish(gen, Opcodes.RETURN, 2, 2);
        }
        // The generated onCreateView adds no helper calls. It only forwards the three arguments to
        // the superclass and returns the View it gets back.
        if (!hasOnCreateView && fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onCreateView",
                    "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;",
                    null, null);
            // The super call needs this and the three arguments from slots 0 to 3, pushed in
            // order. loadTwoVars is given the first two of these.
            BytecodeHelper.loadTwoVars(gen, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            gen.visitVarInsn(Opcodes.ALOAD, 2);
            gen.visitVarInsn(Opcodes.ALOAD, 3);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onCreateView",
                    "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;",
                    false);
            // ARETURN returns the View reference left by the super call.
            MethodFinisher.finish(gen, Opcodes.ARETURN, 4, 4);
        }
        // Fragment onPause, onResume and onStart share one shape: the Activity and this go to a
        // start helper, then the super call runs, then the Activity and this go to an end helper.
        if (!hasFragmentOnPause && fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onPause", "()V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "startOnPauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onPause", "()V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "endOnPauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            MethodFinisher.finish(gen, Opcodes.RETURN, 3, 3);
        }
        if (!hasFragmentOnResume && fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onResume", "()V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "startOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onResume", "()V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "endOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            // The pair 2, 1 matches this body: at most the Activity and this on the stack, and
            // only slot 0 as a local.
            MethodFinisher.finish(gen, Opcodes.RETURN, 2, 1);
        }
        if (!hasFragmentOnStart && fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onStart", "()V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "startOnStartFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onStart", "()V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "endOnStartFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            // As for onResume, 2, 1 covers the Activity and this on the stack and the single slot
            // for this.
            MethodFinisher.finish(gen, Opcodes.RETURN, 2, 1);
        }
        // The boolean argument is passed to the start helper, to the super call and to the end
        // helper, and it is read again from slot 1 each time.
        if (!hasSetUserVisibleHint && fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "setUserVisibleHint", "(Z)V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            // The boolean argument sits in slot 1 as an int.
            gen.visitVarInsn(Opcodes.ILOAD, 1);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "startUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitVarInsn(Opcodes.ILOAD, 1);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "setUserVisibleHint", "(Z)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitVarInsn(Opcodes.ILOAD, 1);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "endUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            // The pair 3, 2 matches this body: at most the Activity, this and the boolean on the
            // stack, with slots 0 and 1 as locals.
            MethodFinisher.finish(gen, Opcodes.RETURN, 3, 2);
        }
        // onHiddenChanged is built the same way as setUserVisibleHint, with its own pair of
        // helpers and the same 3, 2 sizes.
        if (!hasFragmentOnHiddenChanged && fragmentSuperclasses.contains(superName)) {
            MethodVisitor gen = cv.visitMethod(
                    Opcodes.ACC_PUBLIC, "onHiddenChanged", "(Z)V", null, null);
            gen.visitCode();
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitVarInsn(Opcodes.ILOAD, 1);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "startOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitVarInsn(Opcodes.ILOAD, 1);
            gen.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "onHiddenChanged", "(Z)V", false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitMethodInsn(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            gen.visitVarInsn(Opcodes.ALOAD, 0);
            gen.visitVarInsn(Opcodes.ILOAD, 1);
            gen.visitMethodInsn(Opcodes.INVOKESTATIC, infoClassName,
                    "endOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            MethodFinisher.finish(gen, Opcodes.RETURN, 3, 2);
        }
    }

    /**
     * 为不同版本的 Fragment 基类构造对应的 getActivity 返回类型
     */
    public final String fragmentActivityDescriptor(String superName) {
        // Matching is by substring of the superclass name, and the support test runs first.
        // Example: android/support/v7/app/AppCompatDialogFragment contains v7 and yields the
        // support FragmentActivity. androidx/fragment/app/Fragment yields the androidx one.
        // android/app/Fragment falls through to Activity.
        if (superName.contains("v4") || superName.contains("v7")) {
            return "()Landroid/support/v4/app/FragmentActivity;";
        }
        if (superName.contains("androidx/")) {
            return "()Landroidx/fragment/app/FragmentActivity;";
        }
        return "()Landroid/app/Activity;";
    }

    /**
     * Activity onCreate 主方法注入
     */
    public class OnCreateVisitor extends LocalVarsMethodAdapter {

        public OnCreateVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        /**
         * Each enter hook below pushes its arguments and ends with a static call that consumes
         * them, so the stack is left as it was. Here, this becomes the runtime class name, which
         * is passed to startTraceActivity.
         */
        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "startTraceActivity", "(Ljava/lang/String;)V", false);
        }

        /**
         * The opcode argument is not read, as in every exit hook in this file; the same
         * endTraceActivity call is emitted whatever the opcode is.
         */
        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endTraceActivity", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Fragment onCreate 方法注入
     */
    public class FragmentOnCreateVisitor extends LocalVarsMethodAdapter {

        public FragmentOnCreateVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        /**
         * This adapter is used only when superName is a listed Fragment type. The getActivity call
         * is emitted against superName with the descriptor from fragmentActivityDescriptor, and
         * its result and this feed startCreateFragment.
         */
        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "startCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }
    }

    /**
     * Wraps a declared onCreateView of any class with startTraceFragment and endTraceFragment.
     * Both are given the runtime class name, not the Activity.
     */
    public class OnCreateViewVisitor extends LocalVarsMethodAdapter {

        public OnCreateViewVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "startTraceFragment", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endTraceFragment", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Adapter for a declared Activity onStart. Its helper pair matches the generated onStart, so
     * declared and generated versions make the same calls.
     */
    public class OnStartVisitor extends LocalVarsMethodAdapter {

        public OnStartVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "onStartTrace", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endStartTrace", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Adapter for a declared Activity onRestart, using the same helper pair as the generated one.
     */
    public class OnRestartVisitor extends LocalVarsMethodAdapter {

        public OnRestartVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "onReStartTrace", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endReStartTrace", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Adapter for a declared Activity onResume, using resumeActivity and endResumeTrace.
     */
    public class OnResumeVisitor extends LocalVarsMethodAdapter {

        public OnResumeVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "resumeActivity", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endResumeTrace", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Adapter for a declared finish: finishActivity comes from the enter hook, and the exit hook
     * emits nothing.
     */
    public class FinishVisitor extends LocalVarsMethodAdapter {

        public FinishVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "finishActivity", "(Ljava/lang/String;)V", false);
        }

        /**
         * Emits nothing; the single finishActivity call comes from the enter hook.
         */
        @Override
        public void onExitHook(int opcode) {
        }
    }

    /**
     * Adapter for a declared onStop. It calls the no-argument stopActivity from the enter hook and
     * adds nothing at exit, while the generated onStop calls it after super.onStop().
     */
    public class OnStopVisitor extends LocalVarsMethodAdapter {

        public OnStopVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            // No receiver is pushed because stopActivity takes no arguments.
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "stopActivity", "()V", false);
        }

        @Override
        public void onExitHook(int opcode) {
        }
    }

    /**
     * Adapter for a declared Activity onPause, using pauseActivity and endPauseActivity.
     */
    public class OnPauseVisitor extends LocalVarsMethodAdapter {

        public OnPauseVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "pauseActivity", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endPauseActivity", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Built only when traceMenuItem is true. Its helpers live on a second class, MethodInfo, not
     * on infoClassName.
     */
    public class OnOptionsItemSelectedVisitor extends LocalVarsMethodAdapter {

        public OnOptionsItemSelectedVisitor(MethodVisitor methodVisitor, int access, String name,
                                     String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            String methodInfoClass = "com/openrum/sdk/agent/engine/external/MethodInfo";
            // Slot 1 holds the MenuItem argument. It goes first, then the class name string,
            // matching the two Object parameters of onOptionsItemSelectedEnter.
            this.loadLocal(Opcodes.ALOAD, 1);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, methodInfoClass, "onOptionsItemSelectedEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            String methodInfoClass = "com/openrum/sdk/agent/engine/external/MethodInfo";
            // The end helper takes no arguments, so nothing is pushed before it.
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, methodInfoClass, "onOptionsItemSelectedEnd", "()V", false);
        }
    }

    /**
     * Adapter for a declared Fragment onStart. It passes the getActivity result and this, like the
     * generated version.
     */
    public class FragmentOnStartVisitor extends LocalVarsMethodAdapter {

        public FragmentOnStartVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "startOnStartFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endOnStartFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }
    }

    /**
     * Adapter for a declared Fragment onResume, using the start and end onResume Fragment helpers.
     */
    public class FragmentOnResumeVisitor extends LocalVarsMethodAdapter {

        public FragmentOnResumeVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "startOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }
    }

    /**
     * Adapter for a declared Fragment onPause, using the start and end onPause Fragment helpers.
     */
    public class FragmentOnPauseVisitor extends LocalVarsMethodAdapter {

        public FragmentOnPauseVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName,
                    "getActivity", fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "startOnPauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName,
                    "getActivity", fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endOnPauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }
    }

    /**
     * Adapter for a declared setUserVisibleHint. Both hooks pass the Activity, this and the
     * boolean from slot 1.
     */
    public class SetUserVisibleHintVisitor extends LocalVarsMethodAdapter {

        public SetUserVisibleHintVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            // ILOAD reads the boolean argument, which the JVM stores as an int in slot 1.
            this.loadLocal(Opcodes.ILOAD, 1);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "startUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName, "getActivity",
                    fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.loadLocal(Opcodes.ILOAD, 1);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
        }
    }

    /**
     * Adapter for a declared onHiddenChanged, built like SetUserVisibleHintVisitor but with the
     * hidden-changed helpers.
     */
    public class OnHiddenChangedVisitor extends LocalVarsMethodAdapter {

        public OnHiddenChangedVisitor(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        }

        @Override
        public void onEnterHook() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName,
                    "getActivity", fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.loadLocal(Opcodes.ILOAD, 1);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "startOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
        }

        @Override
        public void onExitHook(int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, superName,
                    "getActivity", fragmentActivityDescriptor(superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.loadLocal(Opcodes.ILOAD, 1);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, infoClassName, "endOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
        }
    }
}
