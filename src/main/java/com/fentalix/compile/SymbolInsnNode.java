package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.Map;

/**
 * Jump instruction whose target is a Symbol resolved to a label at emit time.
 */
public class SymbolInsnNode extends InstructionNode {

    public LabelNode operand;

    public SymbolInsnNode(int index, LabelNode symbol) {
        super(index);
        this.operand = symbol;
    }

    // instruction type id
    @Override
    public int getType() {
        return 7;
    }

    @Override
    public void accept(MethodVisitor emitter) {
        emitter.visitJumpInsn(opcode, operand.getLabel());
        acceptAnnotations(emitter);
    }

    @Override
    public InstructionNode clone(Map map) {
        // The map must hold an entry for this operand; a missing one leaves the copy with a null
        // target, which would fail at accept.
        return ((InstructionNode) new SymbolInsnNode(opcode, (LabelNode) map
                .get(operand))).cloneAnnotations(this);
    }

    public void setIndex(int idx) {
        this.opcode = idx;
    }
}
