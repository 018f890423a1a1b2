package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class BufferHolder extends InstructionNode {

    public Label buffer;

    public BufferHolder() {
        super(-1);
    }

    public BufferHolder(Label buffer) {
        super(-1);
        this.buffer = buffer;
    }

    @Override
    public int getType() {
        return LABEL;
    }

    public Label getBuffer() {
        if (buffer == null) {
            buffer = new Label();
        }
        return buffer;
    }

    @Override
    public void accept(MethodVisitor cb) {
        cb.visitLabel(getBuffer());
    }

    @Override
    public InstructionNode clone(Map labels) {
        return (InstructionNode) labels.get(this);
    }

    public void reset() {
        buffer = null;
    }
}
