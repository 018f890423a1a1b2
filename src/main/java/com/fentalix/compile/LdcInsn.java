package com.fentalix.compile;

import java.util.Map;

public class LdcInsn extends Instruction {
    public Object value;

    public LdcInsn(Object cst) {
        super(18);
        this.value = cst;
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public void accept(MethodEmitter mv) {
        mv.visitLdcInsn(this.value);
        this.acceptExtras(mv);
    }

    @Override
    public Instruction copy(Map labels) {
        return (new LdcInsn(this.value)).copyFrom(this);
    }

}
