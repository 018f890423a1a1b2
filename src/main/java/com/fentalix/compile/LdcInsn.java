/*
 * Instruction node for LDC, which pushes a constant. accept passes the stored object unchanged to
 * visitLdcInsn, and clone reuses the same object reference rather than copying it.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class LdcInsn extends InstructionNode {
    public Object value;

    public LdcInsn(Object value) {
        super(Opcodes.LDC);
        this.value = value;
    }

    @Override
    public int getType() {
        return LDC_INSN;
    }

    @Override
    public void accept(MethodVisitor mv) {
        mv.visitLdcInsn(this.value);
        this.acceptAnnotations(mv);
    }

    @Override
    public InstructionNode clone(Map labels) {
        // The label map is ignored because a constant load refers to no labels.
        return (new LdcInsn(this.value)).cloneAnnotations(this);
    }

}
