/*
 * Wraps an ASM Label as an instruction node with opcode -1 that reports the LABEL type and places
 * its label when emitted, creating the Label lazily on first use.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class BufferHolder extends InstructionNode {

    public Label value;

    public BufferHolder() {
        super(-1);
    }

    public BufferHolder(Label value) {
        super(-1);
        this.value = value;
    }

    @Override
    public int getType() {
        return LABEL;
    }

    public Label getLabel() {
        if (value == null) {
            value = new Label();
        }
        return value;
    }

    @Override
    public void accept(MethodVisitor methodVisitor) {
        methodVisitor.visitLabel(getLabel());
    }

    @Override
    public InstructionNode clone(Map labels) {
        // Cloning returns whatever node the given map holds for this one, or null when the map has
        // no entry for it.
        return (InstructionNode) labels.get(this);
    }

    /**
     * The next getLabel call after this creates a brand-new Label.
     */
    public void resetLabel() {
        value = null;
    }
}
