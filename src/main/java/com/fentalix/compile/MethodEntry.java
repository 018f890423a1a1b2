package com.fentalix.compile;

import java.util.List;

/**
 * Holds two parallel lists of ParamSpec entries plus their int flags and
 * replays them to an InstructionVisitor.
 */
public class MethodEntry extends MethodNodeBase {
    public List paramSpecs;
    public List paramDefaults;
    public List paramFlags;

    public MethodEntry(int modifiers, HookContext hook, ParamSpec[] returnType, ParamSpec[] paramSpecs, int[] paramFlags, String signatureFormat) {
        // Delegates with a fixed api value; use the second constructor to pass another one.
        this(589824, modifiers, hook, returnType, paramSpecs, paramFlags, signatureFormat);
    }

    public MethodEntry(int api, int modifiers, HookContext hook, ParamSpec[] returnType, ParamSpec[] paramSpecs, int[] paramFlags, String signatureFormat) {
        super(api, modifiers, hook, signatureFormat);
        this.paramSpecs = ListUtils.asList(returnType);
        this.paramDefaults = ListUtils.asList(paramSpecs);
        this.paramFlags = ListUtils.asList(paramFlags);
    }

    /**
     * The loop walks paramSpecs' size, so paramDefaults and paramFlags must hold at least as many
     * entries or get(i) throws; extra entries stay as null or zero in the arrays.
     */
    public void emitMethod(InstructionVisitor code, boolean framesAtBranches) {
        int paramsSize = this.paramSpecs.size();
        ParamType[] types = new ParamType[paramsSize];
        ParamType[] defaults = new ParamType[this.paramDefaults.size()];
        int[] flags = new int[this.paramFlags.size()];

        for (int i = 0; i < paramsSize; ++i) {
            types[i] = ((ParamSpec) this.paramSpecs.get(i)).getParamType();
            defaults[i] = ((ParamSpec) this.paramDefaults.get(i)).getParamType();
            flags[i] = ((Integer) this.paramFlags.get(i)).intValue();
        }

        // The visitor's result is handed to accept, so the visitor must return something accept
        // can replay into.
        this.accept(code.visitLocalVariableAnnotation(this.modifiers, this.hook, types, defaults, flags, this.signatureFormat, framesAtBranches));
    }
}
