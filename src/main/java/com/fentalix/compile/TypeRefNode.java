package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.Map;

public class TypeRefNode extends InstructionNode {
    public LabelNode target;

    public TypeRefNode(final int opcode, final LabelNode target) {
        super(opcode);
        this.target = target;
    }

    public void setOpcode(final int opcode) {
        this.opcode = opcode;
    }

    @Override
    public int getType() {
        return JUMP_INSN;
    }

    @Override
    public void accept(final MethodVisitor visitor) {
        visitor.visitJumpInsn(opcode, target.getLabel());
        acceptAnnotations(visitor);
    }

    @Override
    public InstructionNode clone(final Map map) {
        // The map must contain target. The copy keeps this node's opcode and takes its remaining
        // state through cloneAnnotations.
        return new TypeRefNode(opcode, (LabelNode) map.get(target)).cloneAnnotations(this);
    }
}
