package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class IntOperandInsn extends InstructionNode {
    public int operand;

    public IntOperandInsn(int op, int operand) {
        super(op);
        this.operand = operand;
    }

    public void setOpcode(int s) {
        opcode = s;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void accept(final MethodVisitor mv) {
        mv.visitIntInsn(opcode, this.operand);
        acceptAnnotations(mv);
    }

    @Override
    public InstructionNode clone(final Map clonedLabels) {
        IntOperandInsn insnNode = new IntOperandInsn(opcode, operand);
        return insnNode.cloneAnnotations(this);
    }
}
