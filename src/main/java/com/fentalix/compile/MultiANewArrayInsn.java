package com.fentalix.compile;

import java.util.Map;

public class MultiANewArrayInsn extends Instruction {
	public String desc;
	public int dims;
	public MultiANewArrayInsn(String s, int i) {
		super(197);
		desc = s;
		dims = i;
	}
	@Override
	public int getType() {
		return 13;
	}
	@Override
	public void accept(MethodEmitter emitter) {
		emitter.visitMultiANewArrayInsn(desc, dims);
		acceptAnnotations(emitter);
	}
	@Override
	public Instruction clone(Map map) {
		return (new MultiANewArrayInsn(desc, dims)).cloneAnnotations(this);
	}
}
