/*
 * Rewrites Android activity and fragment classes with ASM so that their lifecycle callbacks report
 * to a static tracing helper. As each method is visited, wrapMethod looks at its name and
 * descriptor, picks an enter/exit adapter for a recognized lifecycle signature, and records that
 * the class declares it. In visitEnd, the class is given generated overrides for the tracked
 * callbacks it lacks, and each one calls the superclass between a start report and an end report.
 * A class counts as a fragment only when its direct superclass is in fragmentClasses; otherwise
 * the activity set of hooks applies. Three static maps carry final-method and superclass knowledge
 * from one visited class to the next, so the order in which classes pass through matters.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * The flags below are never reset, so an instance carries state only for the single class it is
 * visiting. ASM's order must hold: visit first, then visitMethod for each method, which fills the
 * flags, then visitEnd, which reads them.
 */
public class FragmentAdapter extends ClassVisitor implements Opcodes {
    /**
     * classInfo.markDone is reached on the disabled path and at the end of the normal path of
     * visitEnd, but not when visitEnd defers the class.
     */
    public final ClassInfo classInfo;
    /**
     * Internal name of the static helper that receives the lifecycle reports emitted here. Only
     * the options-menu pair goes to a different helper, MethodInfo.
     */
    public final String activityInfoOwner = "com/openrum/sdk/agent/engine/external/ActivityInfo";
    /**
     * Static, so every instance in the run shares it. It maps an internal class name to the hooked
     * lifecycle methods that class declares final, plus those merged in from its ancestors in
     * visitEnd. After merging, one list object can be the value for several keys.
     */
    public static final HashMap methodsByClass = new HashMap();
    /**
     * Static map from class name to superclass name, filled by recordMethod for classes that
     * declare a hooked method without final. Only its keys are ever consulted, as a record that
     * the class was seen with such a method.
     */
    public static final HashMap fragmentSupers = new HashMap();
    /**
     * Static map from a superclass name to a class whose visitEnd was deferred because that
     * superclass was not yet known. A second deferred subclass of the same superclass replaces the
     * first entry.
     */
    public static final HashMap pendingSupers = new HashMap();
    /**
     * Names of this class's final hooked methods. recordMethod stores this same list object in
     * methodsByClass under className.
     */
    public final ArrayList hookedMethods;
    /**
     * Copied once from AgentConfig.clickEnabled in the constructor. When true,
     * onOptionsItemSelected(MenuItem) gets the options-menu adapter in any class, activity or
     * fragment.
     */
    public final boolean traceOptionsMenu;
    public String className;
    /**
     * When false, visitEnd only marks classInfo done and forwards. visitMethod never reads this
     * flag, so existing methods are still wrapped.
     */
    public boolean enabled;
    /**
     * Set when an existing fragment onCreate(Bundle) is wrapped, so injectFragmentHooks does not
     * add a second onCreate with the same descriptor.
     */
    public boolean fragmentCreateHooked;
    /**
     * hasFinish, hasOnCreate, hasOnPause, hasOnResume, hasOnRestart, hasOnStart and hasOnStop
     * guard the activity methods generated in visitEnd. They are raised by wrapMethod, or by
     * markHookedMethods for a superclass's final methods. A true flag stops generation, which
     * would otherwise duplicate an existing method or override a final one.
     */
    public boolean hasFinish;
    public boolean hasOnCreate;
    /**
     * Raised by wrapMethod in any class and by markHookedMethods, but read only by
     * injectFragmentHooks.
     */
    public boolean hasOnCreateView;
    public boolean hasOnPause;
    /**
     * The three flags ending in Fragment are raised only by wrapMethod and read only by
     * injectFragmentHooks; markHookedMethods never touches them.
     */
    public boolean hasOnPauseFragment;
    public boolean hasOnResume;
    public boolean hasOnResumeFragment;
    public boolean hasOnRestart;
    public boolean hasOnStart;
    public boolean hasOnStartFragment;
    public boolean hasOnStop;
    /**
     * Both are raised for any class with the matching (Z)V method, but only matter on the fragment
     * path, where a false value makes injectFragmentHooks generate the method.
     */
    public boolean hasOnHiddenChanged;
    public boolean hasSetUserVisibleHint;
    public String superName;
    /**
     * Compared with the exact direct superclass name. Example: MyBase extends
     * androidx/fragment/app/Fragment and takes the fragment path. MyDetail extends MyBase, so its
     * superName is MyBase, which is not in this list, and MyDetail takes the activity path.
     */
    public final ArrayList fragmentClasses = new ArrayList(Arrays.asList(new String[]{"android/app/Fragment", "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment", "android/support/v7/app/AppCompatDialogFragment", "android/support/v4/app/ListFragment", "androidx/appcompat/app/AppCompatDialogFragment", "androidx/fragment/app/ListFragment", "androidx/fragment/app/Fragment", "androidx/fragment/app/DialogFragment"}));

    /**
     * traceOptionsMenu is captured here, so a later change to AgentConfig.clickEnabled does not
     * reach an adapter already built. The has* flags start false and are only raised while methods
     * are visited or in visitEnd.
     */
    public FragmentAdapter(final ClassVisitor cv, final ClassInfo classInfo, final AbstractLogger logger, final boolean enabled) {
        super(Opcodes.ASM9, cv);
        this.traceOptionsMenu = AgentConfig.clickEnabled;
        this.hasOnCreate = false;
        this.fragmentCreateHooked = false;
        this.hasOnCreateView = false;
        this.hasOnPause = false;
        this.hasOnStart = false;
        this.hasOnRestart = false;
        this.hasOnResume = false;
        this.hasOnStop = false;
        this.hasFinish = false;
        this.enabled = true;
        this.hookedMethods = new ArrayList();
        this.classInfo = classInfo;
        this.enabled = enabled;
    }

    /**
     * This must run before any visitMethod or visitEnd call, because wrapMethod,
     * activityDescriptor and every generated body read the className and superName stored here.
     */
    @Override
    public void visit(final int version, final int access, final String className, final String signature, final String superName, final String[] interfaces) {
        this.className = className;
        this.superName = superName;
        super.visit(version, access, className, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        // The downstream method visitor is obtained first so that a chosen adapter can write into
        // it. The original body then flows through the adapter on its way to the next visitor.
        final MethodVisitor methodVisitor = super.cv.visitMethod(access, name, desc, signature, exceptions);
        // Native and static methods are left unwrapped.
        if (methodVisitor != null && (access & Opcodes.ACC_NATIVE) <= 0 && (access & Opcodes.ACC_STATIC) == 0) {
            // A null result means no lifecycle signature matched, and the downstream visitor is
            // returned unchanged, so the method passes through as it was.
            final AdviceMethodAdapter adapter = this.wrapMethod(access, name, desc, methodVisitor);
            if (adapter != null) {
                return adapter;
            }
        }
        return methodVisitor;
    }

    @Override
    public void visitEnd() {
        // Disabled: no maps are read or written and nothing is generated, but the class is still
        // marked done and the visit completed.
        if (!this.enabled) {
            this.classInfo.markDone();
            super.visitEnd();
            return;
        }
        // A superclass seen earlier with final hooked methods blocks the matching overrides here.
        // Example: BaseActivity declared final onResume, so methodsByClass["BaseActivity"] is
        // ["onResume"]. markHookedMethods then raises hasOnResume and no onResume is generated,
        // since a class overriding a final method is rejected when loaded. If the superclass is
        // absent from methodsByClass, fragmentSupers and AgentInstrumenter.getActivityClasses(),
        // the class is deferred instead. An entry with an empty list lets it proceed without
        // merging.
        if (this.methodsByClass.containsKey(this.superName)) {
            final ArrayList<String> finalMethods = (ArrayList<String>)this.methodsByClass.get(this.superName);
            if (finalMethods != null && finalMethods.size() > 0) {
                this.markHookedMethods(finalMethods);
                if (this.methodsByClass.containsKey(this.className)) {
                    // The addAll goes into the superclass's own list object, which is then stored
                    // under className as well. A later subclass of this class therefore sees the
                    // final methods of both generations.
                    finalMethods.addAll((Collection<? extends String>)this.methodsByClass.get(this.className));
                }
                this.methodsByClass.put(this.className, finalMethods);
            }
        }
        else if (!this.fragmentSupers.containsKey(this.superName) && !AgentInstrumenter.getActivityClasses().contains(this.superName)) {
            // Superclass not known yet: remember the pairing and leave the class untouched.
            this.pendingSupers.put(this.superName, this.className);
            // Returns before classInfo.markDone() and super.visitEnd(), so neither is called for
            // this class.
            return;
        }
        // This class is the superclass of a class deferred earlier. Its final-method list, merged
        // with that subclass's own list, is stored under the subclass name, so later lookups by
        // that name include the inherited final methods.
        if (this.pendingSupers.containsKey(this.className)) {
            final ArrayList<String> ownFinalMethods = (ArrayList<String>)this.methodsByClass.get(this.className);
            if (ownFinalMethods != null && ownFinalMethods.size() > 0) {
                // Only the most recently deferred subclass is known here, because pendingSupers
                // keeps one name per superclass.
                final String subclassName = (String)this.pendingSupers.get(this.className);
                if (this.methodsByClass.containsKey(subclassName)) {
                    ownFinalMethods.addAll((Collection<? extends String>)this.methodsByClass.get(subclassName));
                }
                this.methodsByClass.put(subclassName, ownFinalMethods);
            }
        }
        // Activity path: a class without onCreate(Bundle) gets one that reports
        // startTraceActivity, calls the superclass onCreate with the Bundle from slot 1, then
        // reports endTraceActivity. This is the same pair that CreateActivityAdapter places around
        // an existing body.
        if (!this.hasOnCreate && !this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onCreate", "(Landroid/os/Bundle;)V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // getClass().getName() is evaluated at run time, so a subclass inheriting this
            // generated method reports its own class name rather than this class's.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "startTraceActivity", "(Ljava/lang/String;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            // INVOKESPECIAL on superName calls the inherited implementation non-virtually. If the
            // direct superclass does not declare onCreate itself, the JVM resolves it further up
            // the hierarchy.
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onCreate", "(Landroid/os/Bundle;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endTraceActivity", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 2, 2);
        }
        // Every block in injectFragmentHooks requires superName to be in fragmentClasses, and
        // every activity block here requires it to be absent, so a class receives only one of the
        // two sets.
        this.injectFragmentHooks();
        // onStart reports onStartTrace before super.onStart and endStartTrace after it, both with
        // the runtime class name.
        if (!this.hasOnStart && !this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onStart", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "onStartTrace", "(Ljava/lang/String;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onStart", "()V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endStartTrace", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 1, 1);
        }
        // onRestart follows the same layout with onReStartTrace before and endReStartTrace after
        // the superclass call.
        if (!this.hasOnRestart && !this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onRestart", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "onReStartTrace", "(Ljava/lang/String;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onRestart", "()V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endReStartTrace", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 1, 1);
        }
        // Unlike the other generated activity bodies, finish reports only after super.finish
        // returns. FinishActivityAdapter reports at the entry of an existing finish.
        if (!this.hasFinish && !this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "finish", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "finish", "()V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "finishActivity", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 1, 1);
        }
        // onResume reports resumeActivity before the superclass call and endResumeTrace after it.
        if (!this.hasOnResume && !this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onResume", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "resumeActivity", "(Ljava/lang/String;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onResume", "()V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endResumeTrace", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 2, 1);
        }
        // onStop reports stopActivity after super.onStop, with no arguments, so no class name
        // reaches the helper. StopActivityAdapter makes the same call at the entry of an existing
        // onStop.
        if (!this.hasOnStop && !this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onStop", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onStop", "()V", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "stopActivity", "()V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 1, 1);
        }
        // onPause reports pauseActivity before super.onPause and endPauseActivity after it.
        if (!this.hasOnPause && !this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onPause", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "pauseActivity", "(Ljava/lang/String;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onPause", "()V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endPauseActivity", "(Ljava/lang/String;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 3, 3);
        }
        // Every generated method is emitted before super.visitEnd, because the ASM visit order
        // puts visitEnd last and the downstream visitor takes no methods after it.
        this.classInfo.markDone();
        super.visitEnd();
    }

    /**
     * Chooses the adapter from the method's name and descriptor and raises the matching flag for
     * visitEnd. The first matching branch wins. Each name tested twice, such as onCreate or
     * onStart, is split by the fragmentClasses test, so those branches never overlap.
     */
    public final AdviceMethodAdapter wrapMethod(final int access, final String name, final String desc, final MethodVisitor mv) {
        // recordMethod is called only from the activity branches, from onCreate on both paths and
        // from onCreateView, so only these names can reach methodsByClass or fragmentSupers.
        if (name.equals("onCreate") && desc.equals("(Landroid/os/Bundle;)V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasOnCreate = true;
            this.recordMethod(access, name);
            return new CreateActivityAdapter(mv, access, name, desc);
        }
        // Fragment path: the wrapped onCreate reports with the host activity and this fragment,
        // and fragmentCreateHooked keeps a second one from being generated.
        if (name.equals("onCreate") && desc.equals("(Landroid/os/Bundle;)V") && this.fragmentClasses.contains(this.superName)) {
            this.fragmentCreateHooked = true;
            this.recordMethod(access, name);
            return new CreateFragmentAdapter(mv, access, name, desc);
        }
        // Matched in every class and always recorded. The adapter reports the runtime class name
        // rather than the host activity.
        if (name.equals("onCreateView") && desc.equals("(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;")) {
            this.hasOnCreateView = true;
            this.recordMethod(access, name);
            return new FragmentTraceAdapter(mv, access, name, desc);
        }
        if (name.equals("finish") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasFinish = true;
            this.recordMethod(access, name);
            return new FinishActivityAdapter(mv, access, name, desc);
        }
        if (name.equals("onStart") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasOnStart = true;
            this.recordMethod(access, name);
            return new StartActivityAdapter(mv, access, name, desc);
        }
        if (name.equals("onRestart") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasOnRestart = true;
            this.recordMethod(access, name);
            return new RestartActivityAdapter(mv, access, name, desc);
        }
        if (name.equals("onResume") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasOnResume = true;
            this.recordMethod(access, name);
            return new ResumeActivityAdapter(mv, access, name, desc);
        }
        if (name.equals("onPause") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasOnPause = true;
            this.recordMethod(access, name);
            return new PauseActivityAdapter(mv, access, name, desc);
        }
        if (name.equals("onStop") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasOnStop = true;
            this.recordMethod(access, name);
            return new StopActivityAdapter(mv, access, name, desc);
        }
        // The options-menu adapter neither records the method nor raises a flag, so nothing is
        // ever generated for onOptionsItemSelected.
        if (this.traceOptionsMenu && name.equals("onOptionsItemSelected") && desc.equals("(Landroid/view/MenuItem;)Z")) {
            return new OptionsMenuAdapter(mv, access, name, desc);
        }
        // The fragment onStart, onResume and onPause branches raise their Fragment flags but skip
        // recordMethod, so their finality is never stored in methodsByClass.
        if (name.equals("onStart") && desc.equals("()V") && this.fragmentClasses.contains(this.superName)) {
            this.hasOnStartFragment = true;
            return new OnStartFragmentAdapter(mv, access, name, desc);
        }
        if (name.equals("onResume") && desc.equals("()V") && this.fragmentClasses.contains(this.superName)) {
            this.hasOnResumeFragment = true;
            return new OnResumeFragmentAdapter(mv, access, name, desc);
        }
        if (name.equals("onPause") && desc.equals("()V") && this.fragmentClasses.contains(this.superName)) {
            this.hasOnPauseFragment = true;
            return new OnPauseFragmentAdapter(mv, access, name, desc);
        }
        // These two (Z)V methods are wrapped whatever the superclass, fragment or not.
        if (name.equals("onHiddenChanged") && desc.equals("(Z)V")) {
            this.hasOnHiddenChanged = true;
            return new HiddenChangedAdapter(mv, access, name, desc);
        }
        if (name.equals("setUserVisibleHint") && desc.equals("(Z)V")) {
            this.hasSetUserVisibleHint = true;
            return new UserVisibleHintAdapter(mv, access, name, desc);
        }
        return null;
    }

    // Final methods cannot be overridden by subclasses, so they are remembered per class.
    public final void recordMethod(final int access, final String name) {
        // Final methods collect in hookedMethods, and the same list is put under className again
        // each time. Example: a final onCreate followed by a final onResume leaves
        // methodsByClass[className] as ["onCreate", "onResume"].
        if ((access & Opcodes.ACC_FINAL) == Opcodes.ACC_FINAL) {
            this.hookedMethods.add(name);
            this.methodsByClass.put(this.className, this.hookedMethods);
        }
        else if (!this.fragmentSupers.containsKey(this.className) && !this.methodsByClass.containsKey(this.className)) {
            // A non-final hooked method registers the class in fragmentSupers only if it is in
            // neither map yet. After a final method has been recorded, later non-final ones add
            // nothing. Subclasses of a registered class then pass the known-superclass test in
            // visitEnd.
            this.fragmentSupers.put(this.className, this.superName);
        }
    }

    /**
     * For each name in a superclass's final-method list, raises the matching activity flag or
     * hasOnCreateView, so visitEnd skips that method. The Fragment flags and fragmentCreateHooked
     * are never set here.
     */
    public final void markHookedMethods(final ArrayList methods) {
        for (final String name : (ArrayList<String>)methods) {
            if (name.equals("onCreate")) {
                this.hasOnCreate = true;
            }
            else if (name.equals("onCreateView")) {
                this.hasOnCreateView = true;
            }
            else if (name.equals("onStart")) {
                this.hasOnStart = true;
            }
            else if (name.equals("onRestart")) {
                this.hasOnRestart = true;
            }
            else if (name.equals("onResume")) {
                this.hasOnResume = true;
            }
            else if (name.equals("onStop")) {
                this.hasOnStop = true;
            }
            else if (name.equals("onPause")) {
                this.hasOnPause = true;
            }
            else {
                // Any name outside the eight recognized ones is skipped; finish is the last name
                // that maps to a flag.
                if (!name.equals("finish")) {
                    continue;
                }
                this.hasFinish = true;
            }
        }
    }

    /**
     * For a class whose direct superclass is a listed fragment type, emits each fragment callback
     * the class lacks. Every body except onCreateView reports a start call with the host activity
     * and this fragment, calls the superclass method, then reports the matching end call.
     */
    public final void injectFragmentHooks() {
        if (!this.fragmentCreateHooked && this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onCreate", "(Landroid/os/Bundle;)V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // The stack is built in parameter order: getActivity's result first, then this,
            // matching (Activity, Object). The support and androidx FragmentActivity types
            // returned for those superclasses are subclasses of android.app.Activity, so they fit
            // the Activity parameter.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "startCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Slot 1 holds the Bundle, which is passed on unchanged to the superclass onCreate.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onCreate", "(Landroid/os/Bundle;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 2, 2);
        }
        // The generated onCreateView carries no reports. It forwards its three arguments to the
        // superclass and returns the resulting View with ARETURN. Reports for onCreateView come
        // only from FragmentTraceAdapter on an existing method.
        if (!this.hasOnCreateView && this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", null, null);
            // Slots 0 to 3 are this, the LayoutInflater, the ViewGroup and the Bundle. The first
            // two are handed to BytecodeHelper.loadTwoVars and the other two are loaded directly,
            // in the order the superclass descriptor expects.
            BytecodeHelper.loadTwoVars(mv, Opcodes.ALOAD, 0, Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", false);
            MethodFinisher.finish(mv, Opcodes.ARETURN, 4, 4);
        }
        // onPause brackets super.onPause with startOnPauseFragment and endOnPauseFragment, each
        // given the host activity and this.
        if (!this.hasOnPauseFragment && this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onPause", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "startOnPauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onPause", "()V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endOnPauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 3, 3);
        }
        // onResume brackets super.onResume with startOnResumeFragment and endOnResumeFragment in
        // the same layout.
        if (!this.hasOnResumeFragment && this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onResume", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "startOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onResume", "()V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 2, 1);
        }
        // onStart brackets super.onStart with startOnStartFragment and endOnStartFragment in the
        // same layout.
        if (!this.hasOnStartFragment && this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onStart", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "startOnStartFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onStart", "()V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endOnStartFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 2, 1);
        }
        // Slot 1 holds the boolean argument. It is loaded three times, for the start report, the
        // superclass call and the end report, so all three see the same value.
        if (!this.hasSetUserVisibleHint && this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "setUserVisibleHint", "(Z)V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "startUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "setUserVisibleHint", "(Z)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 3, 2);
        }
        // onHiddenChanged uses the same three-step layout as setUserVisibleHint, with the boolean
        // from slot 1 passed to both reports and to the superclass.
        if (!this.hasOnHiddenChanged && this.fragmentClasses.contains(this.superName)) {
            final MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "onHiddenChanged", "(Z)V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "startOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onHiddenChanged", "(Z)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.superName, "getActivity", this.activityDescriptor(this.superName), false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, this.activityInfoOwner, "endOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            MethodFinisher.finish(mv, Opcodes.RETURN, 3, 2);
        }
    }

    // Descriptor of getActivity() for the given fragment superclass.
    public final String activityDescriptor(final String superName) {
        // The descriptor must match the return type the superclass declares for getActivity, since
        // the JVM resolves the call by name and full descriptor. Example:
        // android/support/v7/app/AppCompatDialogFragment contains "v7" and gets the support
        // FragmentActivity type. androidx/fragment/app/ListFragment gets the androidx type, and
        // android/app/Fragment falls through to android/app/Activity.
        if (superName.contains("v4") || superName.contains("v7")) {
            return "()Landroid/support/v4/app/FragmentActivity;";
        }
        if (superName.contains("androidx/")) {
            return "()Landroidx/fragment/app/FragmentActivity;";
        }
        return "()Landroid/app/Activity;";
    }

    /**
     * Wraps an existing activity onCreate(Bundle). The enter hook reports startTraceActivity and
     * the exit hook reports endTraceActivity, each with the runtime class name.
     */
    public class CreateActivityAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public CreateActivityAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            // Holds the enclosing FragmentAdapter, through which activityInfoOwner is read. Each
            // inner adapter keeps such a field, and the fragment ones also read superName through
            // FragmentAdapter.this.
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            // Slot 0 is this; getClass().getName() leaves the class-name String that the helper's
            // single parameter takes.
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "startTraceActivity", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endTraceActivity", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Wraps an existing fragment onCreate(Bundle), reporting startCreateFragment and
     * endCreateFragment with the host activity and this fragment. This is the same pair
     * injectFragmentHooks places around the superclass call.
     */
    public class CreateFragmentAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public CreateFragmentAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            // getActivity is called through superName with the descriptor from activityDescriptor,
            // and this is then pushed second, giving the helper's (Activity, Object) order.
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "startCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }
    }

    /**
     * Wraps an existing onCreateView in any class, reporting startTraceFragment and
     * endTraceFragment with the runtime class name.
     */
    public class FragmentTraceAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public FragmentTraceAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "startTraceFragment", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endTraceFragment", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Wraps an existing activity onStart with onStartTrace at entry and endStartTrace at exit, the
     * same pair as the generated onStart.
     */
    public class StartActivityAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public StartActivityAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "onStartTrace", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endStartTrace", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Wraps an existing activity onRestart with onReStartTrace at entry and endReStartTrace at
     * exit, the same pair as the generated onRestart.
     */
    public class RestartActivityAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public RestartActivityAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "onReStartTrace", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endReStartTrace", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Wraps an existing activity onResume with resumeActivity at entry and endResumeTrace at exit,
     * the same pair as the generated onResume.
     */
    public class ResumeActivityAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public ResumeActivityAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "resumeActivity", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endResumeTrace", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Wraps an existing activity onStop. Only the enter hook reports, calling stopActivity with no
     * argument.
     */
    public class StopActivityAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public StopActivityAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            // The helper takes no parameters, so no local is loaded before the call.
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "stopActivity", "()V", false);
        }

        /**
         * Nothing is emitted at exit, so the helper hears of an existing onStop only once, at its
         * entry.
         */
        @Override
        public void insertExitCode(final int opcode) {
        }
    }

    /**
     * Wraps an existing activity onPause with pauseActivity at entry and endPauseActivity at exit,
     * the same pair as the generated onPause.
     */
    public class PauseActivityAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public PauseActivityAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "pauseActivity", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endPauseActivity", "(Ljava/lang/String;)V", false);
        }
    }

    /**
     * Wraps an existing activity finish. It reports finishActivity with the runtime class name at
     * entry and emits nothing at exit.
     */
    public class FinishActivityAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public FinishActivityAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "finishActivity", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
        }
    }

    /**
     * Wraps setUserVisibleHint(boolean) in any class, passing the host activity, this and the
     * boolean argument to the start and end reports.
     */
    public class UserVisibleHintAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public UserVisibleHintAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            // The boolean in slot 1 is loaded with ILOAD because JVM booleans are int-category
            // values. It becomes the helper's third parameter.
            this.loadLocal(Opcodes.ILOAD, 1);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "startUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.loadLocal(Opcodes.ILOAD, 1);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
        }
    }

    /**
     * Wraps onHiddenChanged(boolean) in any class, with the same stack layout of activity, this
     * and boolean as the visible-hint adapter.
     */
    public class HiddenChangedAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public HiddenChangedAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.loadLocal(Opcodes.ILOAD, 1);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "startOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.loadLocal(Opcodes.ILOAD, 1);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
        }
    }

    /**
     * Chosen by wrapMethod only when superName is a listed fragment type. It brackets an existing
     * onPause with startOnPauseFragment and endOnPauseFragment.
     */
    public class OnPauseFragmentAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public OnPauseFragmentAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "startOnPauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endOnPauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }
    }

    /**
     * Fragment-only wrapper for an existing onResume, bracketing it with startOnResumeFragment and
     * endOnResumeFragment.
     */
    public class OnResumeFragmentAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public OnResumeFragmentAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "startOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }
    }

    /**
     * Fragment-only wrapper for an existing onStart, bracketing it with startOnStartFragment and
     * endOnStartFragment.
     */
    public class OnStartFragmentAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public OnStartFragmentAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "startOnStartFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, FragmentAdapter.this.superName, "getActivity", FragmentAdapter.this.activityDescriptor(FragmentAdapter.this.superName), false);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, this.owner.activityInfoOwner, "endOnStartFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
        }
    }

    /**
     * Used only when traceOptionsMenu is set. It reports entry with the menu item and class name
     * to MethodInfo, and makes a no-argument end call at exit.
     */
    public class OptionsMenuAdapter extends AdviceMethodAdapter {
        public final FragmentAdapter owner;

        public OptionsMenuAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.owner = FragmentAdapter.this;
        }

        @Override
        public void insertEnterCode() {
            // The stack follows the helper's (Object, Object) parameters: the MenuItem from slot 1
            // first, then the class-name String derived from this.
            this.loadLocal(Opcodes.ALOAD, 1);
            this.loadLocal(Opcodes.ALOAD, 0);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            this.visitMethodInsnCall(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/MethodInfo", "onOptionsItemSelectedEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
        }

        @Override
        public void insertExitCode(final int opcode) {
            // The end call takes no arguments, so the exit hook loads nothing before it.
            this.visitMethodInsnCall(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/MethodInfo", "onOptionsItemSelectedEnd", "()V", false);
        }
    }
}
