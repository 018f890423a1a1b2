/*
 * Tree-form tableswitch instruction: it stores the key range, a default target and the case
 * targets, and emits them through a MethodVisitor. clone rebuilds it against a map from original
 * to copied label nodes.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.List;
import java.util.Map;

/**
 * Case targets are held as LabelNodes and resolved to Labels only when emitting, so clone can
 * substitute label nodes.
 */
public class TableSwitchInsn extends InstructionNode {
    public int min;
    public int max;
    public LabelNode defaultLabel;
    public List<LabelNode> labels;

    /**
     * The JVM requires max - min + 1 case labels; for example, min 0 and max 2 need three labels.
     */
    public TableSwitchInsn(int min, int max, LabelNode defaultLabel, LabelNode... labels) {
        super(Opcodes.TABLESWITCH);
        this.min = min;
        this.max = max;
        this.defaultLabel = defaultLabel;
        this.labels = ListUtils.fromArray(labels);
    }

    @Override
    public int getType() {
        return TABLESWITCH_INSN;
    }

    @Override
    public void accept(MethodVisitor methodVisitor) {
        int size = labels.size();
        Label[] labelArray = new Label[size];
        for (int i = 0; i < size; i++) {
            labelArray[i] = labels.get(i).getLabel();
        }
        methodVisitor.visitTableSwitchInsn(min, max, defaultLabel.getLabel(), labelArray);
        acceptAnnotations(methodVisitor);
    }

    @Override
    public InstructionNode clone(Map clonedLabels) {
        // Map.get returns null here when clonedLabels has no entry for the default label.
        LabelNode defaultClone = (LabelNode) clonedLabels.get(defaultLabel);
        LabelNode[] clones = InstructionNode.cloneLabels(labels, clonedLabels);

        TableSwitchInsn tableSwitchInsn = new TableSwitchInsn(min, max, defaultClone, clones);
        // The copy also takes over this instruction's annotations.
        return tableSwitchInsn.cloneAnnotations(this);
    }
}
