package com.fentalix.compile;

import java.util.List;
import java.util.Map;

public class LookupSwitchInsn extends InstructionNode {
    public ParamSpec defaultLabel;
    public List keys;
    public List labels;

    public LookupSwitchInsn(ParamSpec defaultLabel, int[] keys, ParamSpec[] labels) {
        super(171); // LOOKUPSWITCH
        this.defaultLabel = defaultLabel;
        this.keys = ListUtils.fromInts(keys);
        this.labels = ListUtils.fromArray(labels);
    }

    @Override
    public int size() {
        return 12;
    }

    @Override
    public void accept(final InstructionVisitor mv) {
        int[] keysArray = new int[keys.size()];
        for (int i = 0; i < keysArray.length; ++i) {
            keysArray[i] = (Integer) keys.get(i);
        }
        ParamType[] paramTypes = new ParamType[labels.size()];
        for (int i = 0; i < paramTypes.length; ++i) {
            paramTypes[i] = ((ParamSpec) labels.get(i)).getLabel();
        }
        mv.visitLookupSwitchInsn(defaultLabel.getLabel(), keysArray, paramTypes);
        acceptAnnotations(mv);
    }

    @Override
    public InstructionNode copy(final Map clonedLabels) {
        LookupSwitchInsn insnNode = new LookupSwitchInsn((ParamSpec) clonedLabels.get(defaultLabel),
            null, InstructionNode.cloneLabels(labels, clonedLabels));
        insnNode.keys.addAll(keys);
        return insnNode.cloneAnnotations(this);
    }
}
