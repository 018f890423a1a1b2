/*
 * Instruction node for IINC, which adds a constant to an int local variable. accept replays the
 * local index and increment to a MethodVisitor, and clone copies both values.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class IincInsn extends InstructionNode {
    public int varIndex;
    public int increment;

    public IincInsn(int var, int incr) {
        super(Opcodes.IINC);
        this.varIndex = var;
        this.increment = incr;
    }

    @Override
    public int getType() {
        return IINC_INSN;
    }

    @Override
    public void accept(MethodVisitor visitor) {
        visitor.visitIincInsn(this.varIndex, this.increment);
        this.acceptAnnotations(visitor);
    }

    @Override
    public InstructionNode clone(Map cloned) {
        // The map argument goes unused because IINC refers to no labels.
        return (new IincInsn(this.varIndex, this.increment)).cloneAnnotations(this);
    }

}
