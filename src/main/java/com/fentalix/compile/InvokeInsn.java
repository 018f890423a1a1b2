/*
 * Holds one method-call instruction (opcode, owner, name, descriptor and interface flag) as a node
 * that can replay itself to a MethodVisitor and copy itself.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class InvokeInsn extends InstructionNode {
    public String descriptor;
    public boolean isInterface;
    public String methodName;
    public String owner;

    public InvokeInsn(int opcode, String owner, String name, String descriptor) {
        // The interface flag is derived from the opcode when not given.
        this(opcode, owner, name, descriptor, opcode == Opcodes.INVOKEINTERFACE);
    }

    public InvokeInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        super(opcode);
        this.owner = owner;
        this.methodName = name;
        this.descriptor = descriptor;
        this.isInterface = isInterface;
    }

    /**
     * Changes only the opcode; isInterface keeps its value, so turning an INVOKEINTERFACE into an
     * INVOKEVIRTUAL leaves the flag true.
     */
    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    @Override
    public int getType() {
        return METHOD_INSN;
    }

    @Override
    public void accept(MethodVisitor methodVisitor) {
        methodVisitor.visitMethodInsn(this.opcode, this.owner, this.methodName, this.descriptor, this.isInterface);
        acceptAnnotations(methodVisitor);
    }

    @Override
    public InstructionNode clone(Map map) {
        return new InvokeInsn(this.opcode, this.owner, this.methodName, this.descriptor, this.isInterface).cloneAnnotations(this);
    }
}
