package com.fentalix.compile;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LabelNode;

import java.util.List;
import java.util.Map;

/**
 * Base of the instruction node copies. It keeps its own links and index for InstructionList,
 * since AbstractInsnNode's are package-private.
 */
public abstract class InstructionNode extends AbstractInsnNode {
    public InstructionNode prev;
    public InstructionNode next;
    public int index;

    protected InstructionNode(int opcode) {
        super(opcode);
    }

    protected final InstructionNode cloneAnnotations(InstructionNode insnNode) {
        super.cloneAnnotations(insnNode);
        return this;
    }

    /**
     * The labels mapped to their clones.
     */
    public static LabelNode[] cloneLabels(List labels, Map clonedLabels) {
        LabelNode[] clones = new LabelNode[labels.size()];
        for (int i = 0; i < clones.length; i++) {
            clones[i] = (LabelNode) clonedLabels.get(labels.get(i));
        }
        return clones;
    }
}
