package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

/**
 * Instruction node that carries a single int operand; getSize reports 2 for it.
 */
public class IntInsnNode extends InstructionNode {

    public int operand;

    public IntInsnNode(int opcode, int operand) {
        super(opcode);
        this.operand = operand;
    }

    /**
     * Despite its name, this replaces the opcode and leaves the operand unchanged.
     */
    public void setIndex(int opcode) {
        this.opcode = opcode;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void accept(MethodVisitor dst) {
        dst.visitVarInsn(opcode, operand);
        acceptAnnotations(dst);
    }

    @Override
    public InstructionNode clone(Map labelMap) {
        return new IntInsnNode(opcode, operand).cloneAnnotations(this);
    }
}
