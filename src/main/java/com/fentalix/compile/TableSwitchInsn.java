package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.List;
import java.util.Map;

/**
 * Case targets are held as Symbols and resolved to Labels only when emitting, so remap can
 * substitute symbols.
 */
public class TableSwitchInsn extends InstructionNode {
    public int min;
    public int max;
    public LabelNode defaultLabel;
    public List<LabelNode> labels;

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
    public void accept(MethodVisitor methodEmitter) {
        // There is one label per key from min to max inclusive, in order. For example, min 3 and
        // max 5 needs three labels.
        int size = labels.size();
        Label[] labelArray = new Label[size];
        for (int i = 0; i < size; i++) {
            labelArray[i] = labels.get(i).getLabel();
        }
        methodEmitter.visitTableSwitchInsn(min, max, defaultLabel.getLabel(), labelArray);
        // Emission continues with the linked instruction that follows this one.
        acceptAnnotations(methodEmitter);
    }

    @Override
    public InstructionNode clone(Map labelsToSymbols) {
        // Both the default target and every case target are looked up in the same map. The
        // resulting copy keeps this instruction's links.
        LabelNode defaultSymbol = (LabelNode) labelsToSymbols.get(defaultLabel);
        LabelNode[] symbols = InstructionNode.cloneLabels(labels, labelsToSymbols);

        TableSwitchInsn tableSwitchInsn = new TableSwitchInsn(min, max, defaultSymbol, symbols);
        return tableSwitchInsn.cloneAnnotations(this);
    }
}
