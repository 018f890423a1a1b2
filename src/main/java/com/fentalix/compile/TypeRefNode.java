package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.Map;

public class TypeRefNode extends InstructionNode {
    public LabelNode target;

    public TypeRefNode(final int index, final LabelNode target) {
        super(index);
        this.target = target;
    }

    public void setIndex(final int index) {
        this.opcode = index;
    }

    @Override
    public int getType() {
        // Fixed opcode value identifying this node kind.
        return 7;
    }

    @Override
    public void accept(final MethodVisitor visitor) {
        visitor.visitJumpInsn(opcode, target.getLabel());
        acceptAnnotations(visitor);
    }

    @Override
    public InstructionNode clone(final Map map) {
        // The map must contain target. The copy keeps this node's index and takes its remaining
        // state through copyFrom.
        return new TypeRefNode(opcode, (LabelNode) map.get(target)).cloneAnnotations(this);
    }
}
