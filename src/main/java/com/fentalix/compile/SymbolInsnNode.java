package com.fentalix.compile;

import java.util.Map;

/**
 * Jump instruction whose target is a Symbol resolved to a label at emit time.
 */
public class SymbolInsnNode extends InsnNode {

    public Symbol operand;

    public SymbolInsnNode(int index, Symbol symbol) {
        super(index);
        this.operand = symbol;
    }

    // instruction type id
    @Override
    public int getType() {
        return 7;
    }

    @Override
    public void accept(MethodEmitter emitter) {
        emitter.visitJumpInsn(index, operand.getLabel());
        acceptAnnotations(emitter);
    }

    @Override
    public InsnNode remap(Map map) {
        // The map must hold an entry for this operand; a missing one leaves the copy with a null
        // target, which would fail at accept.
        return ((InsnNode) new SymbolInsnNode(index, (Symbol) map
                .get(operand))).copyAnnotations(this);
    }

    public void setIndex(int idx) {
        this.index = idx;
    }
}
