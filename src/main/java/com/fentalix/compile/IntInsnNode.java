package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

/**
 * Instruction node that carries a single local variable index; getType reports VAR_INSN for it.
 */
public class IntInsnNode extends InstructionNode {

    public int var;

    public IntInsnNode(int opcode, int var) {
        super(opcode);
        this.var = var;
    }

    /**
     * Replaces the opcode and leaves the variable index unchanged.
     */
    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    @Override
    public int getType() {
        return VAR_INSN;
    }

    @Override
    public void accept(MethodVisitor methodVisitor) {
        methodVisitor.visitVarInsn(opcode, var);
        acceptAnnotations(methodVisitor);
    }

    @Override
    public InstructionNode clone(Map labelMap) {
        return new IntInsnNode(opcode, var).cloneAnnotations(this);
    }
}
