package com.fentalix.compile;

import java.util.Map;

public class BufferHolder extends InsnNode {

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
        return 8;
    }

    public Label getBuffer() {
        if (buffer == null) {
            buffer = new Label();
        }
        return buffer;
    }

    @Override
    public void accept(MethodEmitter cb) {
        cb.visitLabel(getBuffer());
    }

    @Override
    public InsnNode clone(Map labels) {
        return (InsnNode) labels.get(this);
    }

    public void reset() {
        buffer = null;
    }
}
