/*
 * Tree-form jump instruction whose opcode can be changed after creation, so one node can switch
 * its branch kind while keeping the same target.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.Map;

/**
 * Jump instruction whose target label node is resolved to a label at accept time.
 */
public class SymbolInsnNode extends InstructionNode {

    public LabelNode label;

    public SymbolInsnNode(int opcode, LabelNode label) {
        super(opcode);
        this.label = label;
    }

    @Override
    public int getType() {
        return JUMP_INSN;
    }

    @Override
    public void accept(MethodVisitor methodVisitor) {
        methodVisitor.visitJumpInsn(opcode, label.getLabel());
        acceptAnnotations(methodVisitor);
    }

    @Override
    public InstructionNode clone(Map map) {
        // Looks up the copy of the target in map, keyed by the original label nodes, so the map
        // must already hold this method's labels; annotations are copied too.
        return new SymbolInsnNode(opcode, (LabelNode) map
                .get(label)).cloneAnnotations(this);
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }
}
