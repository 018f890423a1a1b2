/*
 * Instruction node for a local-variable instruction, carrying the opcode and the variable slot
 * index. setOpcode changes the opcode in place, and accept and clone always use its current value.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class VarInsn extends InstructionNode {
	public int var;
	public VarInsn(int opcode, int var) {
		super(opcode);
		this.var = var;
	}
	public void setOpcode(int opcode)
	{
		this.opcode = opcode;
	}
	@Override
	public int getType() {
		return VAR_INSN;
	}
	@Override
	public void accept(MethodVisitor methodVisitor) {
		methodVisitor.visitVarInsn(opcode, var);
		acceptAnnotations(methodVisitor);
	}
	@Override
	public InstructionNode clone(Map map) {
		return (new VarInsn(opcode, var)).cloneAnnotations(this);
	}
}
