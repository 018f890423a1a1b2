/*
 * Holds one field-access instruction as a mutable node: the opcode plus the field's owner, name
 * and descriptor, which accept replays into an ASM MethodVisitor before handing over to
 * acceptAnnotations.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class FieldInsnNode extends InstructionNode {
    public String owner;
    public String name;
    public String desc;

    public FieldInsnNode(int opcode, String owner, String name, String desc) {
        super(opcode);
        this.owner = owner;
        this.name = name;
        this.desc = desc;
    }

    /**
     * Only the opcode changes here; owner, name and desc stay as they are, so the caller must keep
     * them consistent with the new opcode.
     */
    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    @Override
    public int getType() {
        return FIELD_INSN;
    }

    @Override
    public void accept(MethodVisitor visitor) {
        visitor.visitFieldInsn(super.opcode, this.owner, this.name, this.desc);
        super.acceptAnnotations(visitor);
    }

    @Override
    public InstructionNode clone(Map labels) {
        // A field instruction refers to no label, so the copy takes nothing from the labels map
        // and reuses the same owner, name and desc strings.
        return (new FieldInsnNode(super.opcode, this.owner, this.name, this.desc)).cloneAnnotations(this);
    }
}
