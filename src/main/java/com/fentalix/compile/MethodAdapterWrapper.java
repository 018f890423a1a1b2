package com.fentalix.compile;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Buffers a method, then replays it into the target. When the body stores into "this" or an
 * argument slot, the target is told to save them past the method's own locals first, so its hooks
 * read the values the method was called with.
 */
public class MethodAdapterWrapper extends MethodNode {
    public final LocalVarsMethodAdapter target;

    public MethodAdapterWrapper(int api, int access, String name, String desc, String signature,
                                String[] exceptions, LocalVarsMethodAdapter target) {
        super(api, access, name, desc, signature, exceptions);
        this.target = target;
    }

    @Override
    public void visitEnd() {
        // slots of "this" and the arguments
        int argSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
        for (AbstractInsnNode insn : instructions) {
            int var = -1;
            if (insn instanceof VarInsnNode && insn.getOpcode() >= Opcodes.ISTORE && insn.getOpcode() <= Opcodes.ASTORE) {
                var = ((VarInsnNode) insn).var;
            } else if (insn instanceof IincInsnNode) {
                var = ((IincInsnNode) insn).var;
            }
            if (var >= 0 && var < argSlots) {
                target.needsLocalSave = true;
                target.savedBase = maxLocals;
                break;
            }
        }
        accept(target);
    }
}
