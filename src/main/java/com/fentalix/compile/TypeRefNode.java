package com.fentalix.compile;

import java.util.Map;

public class TypeRefNode extends InstructionNode {
    public ParamSpec target;

    public TypeRefNode(final int index, final ParamSpec target) {
        super(index);
        this.target = target;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    @Override
    public int getOpcode() {
        // Fixed opcode value identifying this node kind.
        return 7;
    }

    @Override
    public void accept(final InstructionVisitor visitor) {
        visitor.visitTypeRef(index, target.getValue());
        acceptNext(visitor);
    }

    @Override
    public InstructionNode remap(final Map map) {
        // The map must contain target. The copy keeps this node's index and takes its remaining
        // state through copyFrom.
        return new TypeRefNode(index, (ParamSpec) map.get(target)).copyFrom(this);
    }
}
