package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class InvokeInsn extends InstructionNode {
    public String descriptor;
    public boolean isInterface;
    public String methodName;
    public String owner;

    public InvokeInsn(int i, String str, String str2, String str3) {
        // 185 is invokeinterface, so the interface flag is derived from the opcode when not given.
        this(i, str, str2, str3, i == Opcodes.INVOKEINTERFACE);
    }

    public InvokeInsn(int i, String str, String str2, String str3, boolean z) {
        super(i);
        this.owner = str;
        this.methodName = str2;
        this.descriptor = str3;
        this.isInterface = z;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    @Override
    public int getType() {
        // 5 is this node's type code, the one reported for method calls.
        return 5;
    }

    @Override
    public void accept(MethodVisitor methodEmitter) {
        methodEmitter.visitMethodInsn(this.opcode, this.owner, this.methodName, this.descriptor, this.isInterface);
        acceptAnnotations(methodEmitter);
    }

    @Override
    public InstructionNode clone(Map map) {
        // Makes a new node with the same fields; the map argument is not used for a method call.
        return new InvokeInsn(this.opcode, this.owner, this.methodName, this.descriptor, this.isInterface).cloneAnnotations(this);
    }
}
