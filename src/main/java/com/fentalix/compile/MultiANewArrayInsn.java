package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class MultiANewArrayInsn extends InstructionNode {
	public String desc;
	public int dims;
	public MultiANewArrayInsn(String s, int i) {
		super(Opcodes.MULTIANEWARRAY);
		desc = s;
		dims = i;
	}
	@Override
	public int getType() {
		return MULTIANEWARRAY_INSN;
	}
	@Override
	public void accept(MethodVisitor emitter) {
		emitter.visitMultiANewArrayInsn(desc, dims);
		acceptAnnotations(emitter);
	}
	@Override
	public InstructionNode clone(Map map) {
		return (new MultiANewArrayInsn(desc, dims)).cloneAnnotations(this);
	}
}
