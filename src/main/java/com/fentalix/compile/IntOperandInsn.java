/*
 * Instruction node for an opcode with one int operand, replayed through visitIntInsn followed by
 * its annotations.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class IntOperandInsn extends InstructionNode {
    public int operand;

    public IntOperandInsn(int opcode, int operand) {
        super(opcode);
        this.operand = operand;
    }

    public void setOpcode(int opcode) {
        // Changes the opcode in place and keeps the operand.
        this.opcode = opcode;
    }

    @Override
    public int getType() {
        return INT_INSN;
    }

    @Override
    public void accept(final MethodVisitor mv) {
        mv.visitIntInsn(opcode, this.operand);
        acceptAnnotations(mv);
    }

    @Override
    public InstructionNode clone(final Map clonedLabels) {
        // The label map goes unused because this instruction refers to no labels; annotations are
        // copied from the source node.
        IntOperandInsn insnNode = new IntOperandInsn(opcode, operand);
        return insnNode.cloneAnnotations(this);
    }
}
