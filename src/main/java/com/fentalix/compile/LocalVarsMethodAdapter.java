/*
 * Method adapter for non-native instance methods that can copy this and every argument into a
 * block of local slots at entry, then send loads of those slots to the copies. needsLocalSave and
 * savedBase must be set before the entry code is emitted. The AdviceAdapter callbacks are final
 * here, so subclasses add their own code through onEnterHook and onExitHook.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import java.util.ArrayList;
import java.util.List;

public class LocalVarsMethodAdapter extends AdviceAdapter {

    public Type[] argTypes;

    public boolean needsLocalSave;

    public int savedBase;

    /**
     * Slots that hold copies, stored as boxed Integers; mapLocal checks membership here.
     */
    public List savedSlots = new ArrayList();

    public LocalVarsMethodAdapter(int api, MethodVisitor mv, int access, String name, String desc) {
        super(api, mv, access, name, desc);
        // only non-native instance methods are supported
        if (mv == null || (access & Opcodes.ACC_NATIVE) > 0 || (access & Opcodes.ACC_STATIC) != 0) {
            throw new RuntimeException(new StringBuilder("I haven't considered the non member method! ").append(name).append(desc).append(":").append(access).toString());
        }
        argTypes = Type.getMethodType(desc).getArgumentTypes();
    }

    // copies "this" and the arguments to the slots starting at savedBase
    @Override
    public final void onMethodEnter() {
        if (needsLocalSave) {
            visitVarInsn(Opcodes.ALOAD, 0);
            visitVarInsn(Opcodes.ASTORE, savedBase);
            savedSlots.add(savedBase);

            // Arguments start at slot 1, after this, and i grows by each type's size, so a long or
            // double takes two slots; for (JI)V the copies go to savedBase+1 and savedBase+3.
            int i = 1;
            for (Type t : argTypes) {
                visitVarInsn(t.getOpcode(Opcodes.ILOAD), i);
                visitVarInsn(t.getOpcode(Opcodes.ISTORE), savedBase + i);
                savedSlots.add(savedBase + i);
                i += t.getSize();
            }
        }
        onEnterHook();
    }

    public void onEnterHook() {
    }

    @Override
    public final void onMethodExit(int opcode) {
        onExitHook(opcode);
    }

    public void onExitHook(int opcode) {
    }

    public void loadLocal(int opcode, int var) {
        // Only ILOAD through ALOAD are remapped; stores and any other opcode keep their slot.
        if (opcode >= Opcodes.ILOAD && opcode <= Opcodes.ALOAD) {
            var = mapLocal(var);
        }
        visitVarInsn(opcode, var);
    }

    public void visitMethodInsnCall(int opcode, String owner, String name, String desc, boolean itf) {
        visitMethodInsn(opcode, owner, name, desc, itf);
    }


    public int mapLocal(int var) {
        // The copy of "this" or of an argument in slot var is at savedBase + var; without saving,
        // or for any other slot, the slot is unchanged.
        if (needsLocalSave && savedSlots.contains(savedBase + var)) {
            var = savedBase + var;
        }
        return var;
    }
}
