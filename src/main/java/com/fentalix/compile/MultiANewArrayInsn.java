/*
 * Instruction node for a MULTIANEWARRAY instruction, holding the array type descriptor and the
 * number of dimensions to allocate. accept replays it onto a MethodVisitor, and clone copies both
 * values along with the annotations.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class MultiANewArrayInsn extends InstructionNode {
	public String desc;
	public int dims;
	public MultiANewArrayInsn(String desc, int dims) {
		super(Opcodes.MULTIANEWARRAY);
		this.desc = desc;
		this.dims = dims;
	}
	@Override
	public int getType() {
		return MULTIANEWARRAY_INSN;
	}
	@Override
	public void accept(MethodVisitor methodVisitor) {
		methodVisitor.visitMultiANewArrayInsn(desc, dims);
		acceptAnnotations(methodVisitor);
	}
	@Override
	public InstructionNode clone(Map map) {
		return (new MultiANewArrayInsn(desc, dims)).cloneAnnotations(this);
	}
}
