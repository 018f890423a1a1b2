package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class VarInsn extends InstructionNode {
	public int var;
	public VarInsn(int i, int j) {
		super(i);
		var = j;
	}
	/**
	 * Changes the opcode in place and keeps the slot; clone copies whatever opcode is current.
	 */
	public void setOpcode(int i)
	{
		opcode = i;
	}
	@Override
	public int getType() {
		return 2;
	}
	@Override
	public void accept(MethodVisitor emitter) {
		emitter.visitVarInsn(opcode, var);
		acceptAnnotations(emitter);
	}
	@Override
	public InstructionNode clone(Map map) {
		return (new VarInsn(opcode, var)).cloneAnnotations(this);
	}
}
