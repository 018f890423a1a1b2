package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.List;

/**
 * Holds two parallel lists of ParamSpec entries plus their int flags and
 * replays them to an InstructionVisitor.
 */
public class MethodEntry extends TypeAnnotationNode {
    public List paramSpecs;
    public List paramDefaults;
    public List paramFlags;

    public MethodEntry(int modifiers, TypePath hook, LabelNode[] returnType, LabelNode[] paramSpecs, int[] paramFlags, String signatureFormat) {
        // Delegates with a fixed api value; use the second constructor to pass another one.
        this(Opcodes.ASM9, modifiers, hook, returnType, paramSpecs, paramFlags, signatureFormat);
    }

    public MethodEntry(int api, int modifiers, TypePath hook, LabelNode[] returnType, LabelNode[] paramSpecs, int[] paramFlags, String signatureFormat) {
        super(api, modifiers, hook, signatureFormat);
        this.paramSpecs = ListUtils.fromArray(returnType);
        this.paramDefaults = ListUtils.fromArray(paramSpecs);
        this.paramFlags = ListUtils.fromInts(paramFlags);
    }

    /**
     * The loop walks paramSpecs' size, so paramDefaults and paramFlags must hold at least as many
     * entries or get(i) throws; extra entries stay as null or zero in the arrays.
     */
    public void emitMethod(MethodVisitor code, boolean framesAtBranches) {
        int paramsSize = this.paramSpecs.size();
        Label[] types = new Label[paramsSize];
        Label[] defaults = new Label[this.paramDefaults.size()];
        int[] flags = new int[this.paramFlags.size()];

        for (int i = 0; i < paramsSize; ++i) {
            types[i] = ((LabelNode) this.paramSpecs.get(i)).getLabel();
            defaults[i] = ((LabelNode) this.paramDefaults.get(i)).getLabel();
            flags[i] = ((Integer) this.paramFlags.get(i)).intValue();
        }

        // The visitor's result is handed to accept, so the visitor must return something accept
        // can replay into.
        this.accept(code.visitLocalVariableAnnotation(this.typeRef, this.typePath, types, defaults, flags, this.desc, framesAtBranches));
    }
}
