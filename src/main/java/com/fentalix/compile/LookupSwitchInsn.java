/*
 * Instruction node for a lookup switch, holding a default label and parallel lists of int keys and
 * target labels, where the label at index i is taken for key i. accept turns both lists back into
 * arrays for ASM, and clone remaps every label through the given map.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.List;
import java.util.Map;

public class LookupSwitchInsn extends InstructionNode {
    public LabelNode defaultLabel;
    public List keys;
    public List labels;

    public LookupSwitchInsn(LabelNode defaultLabel, int[] keys, LabelNode[] labels) {
        super(Opcodes.LOOKUPSWITCH);
        this.defaultLabel = defaultLabel;
        this.keys = ListUtils.fromInts(keys);
        this.labels = ListUtils.fromArray(labels);
    }

    @Override
    public int getType() {
        return LOOKUPSWITCH_INSN;
    }

    @Override
    public void accept(final MethodVisitor mv) {
        int[] keysArray = new int[keys.size()];
        for (int i = 0; i < keysArray.length; ++i) {
            // Keys are stored boxed and are unboxed here one by one.
            keysArray[i] = (Integer) keys.get(i);
        }
        Label[] labelsArray = new Label[labels.size()];
        for (int i = 0; i < labelsArray.length; ++i) {
            // Each LabelNode is unwrapped to the ASM Label it carries.
            labelsArray[i] = ((LabelNode) labels.get(i)).getLabel();
        }
        mv.visitLookupSwitchInsn(defaultLabel.getLabel(), keysArray, labelsArray);
        acceptAnnotations(mv);
    }

    @Override
    public InstructionNode clone(final Map clonedLabels) {
        LookupSwitchInsn insnNode = new LookupSwitchInsn((LabelNode) clonedLabels.get(defaultLabel),
            null, InstructionNode.cloneLabels(labels, clonedLabels));
        // Keys are plain ints and are copied as they are; only the labels need remapping.
        insnNode.keys.addAll(keys);
        return insnNode.cloneAnnotations(this);
    }
}
