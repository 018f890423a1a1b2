/*
 * Forwards each visited instruction to the next MethodVisitor while adding its smallest and
 * largest possible encoded byte length to minSize and maxSize, which callers read once visiting
 * ends. The two bounds differ only where the final encoding is not fixed yet: jumps that may need
 * a wide or inverted form, ldc that may need a two-byte pool index, and switch padding.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

/**
 * Estimates minimum and maximum sizes of method instructions.
 *
 */
public class CodeSizeEstimator extends MethodVisitor implements Opcodes {

    /**
     * Running totals; nothing here resets them, so an estimator reused across methods keeps
     * adding.
     */
    public int minSize;

    public int maxSize;

    public CodeSizeEstimator(MethodVisitor next) {
        this(Opcodes.ASM9, next);
    }

    public CodeSizeEstimator(int api, MethodVisitor next) {
        super(api, next);
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public void visitInsn(final int opcode) {
        minSize += 1;
        maxSize += 1;
        super.visitInsn(opcode);
    }

    @Override
    public void visitIntInsn(final int opcode, final int operand) {
        // SIPUSH carries a two-byte operand (3 bytes); BIPUSH and NEWARRAY carry one byte (2).
        if (opcode == Opcodes.SIPUSH) {
            minSize += 3;
            maxSize += 3;
        } else {
            minSize += 2;
            maxSize += 2;
        }
        super.visitIntInsn(opcode, operand);
    }

    @Override
    public void visitVarInsn(final int opcode, final int var) {
        // Slots 0 to 3 have one-byte short forms such as iload_0, but RET has none; slots from 256
        // need the wide prefix plus a two-byte index, so slot 300 costs 4 bytes.
        if (var < 4 && opcode != Opcodes.RET) {
            minSize += 1;
            maxSize += 1;
        } else if (var >= 256) {
            minSize += 4;
            maxSize += 4;
        } else {
            minSize += 2;
            maxSize += 2;
        }
        super.visitVarInsn(opcode, var);
    }

    @Override
    public void visitTypeInsn(final int opcode, final String type) {
        minSize += 3;
        maxSize += 3;
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitFieldInsn(
        final int opcode,
        final String owner,
        final String name,
        final String desc)
    {
        minSize += 3;
        maxSize += 3;
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitMethodInsn(
        int opcode,
        final String owner,
        final String name,
        final String desc,
        final boolean itf)
    {
        // Counted only when the api is ASM5 or later or the opcode carries the 0x100 flag, which
        // is masked off before comparing; invokeinterface takes 5 bytes against 3 for the other
        // invokes.
        if (api >= Opcodes.ASM5 || (opcode & 0x100) != 0) {
            if ((opcode &~ 0x100) == Opcodes.INVOKEINTERFACE) {
                minSize += 5;
                maxSize += 5;
            } else {
                minSize += 3;
                maxSize += 3;
            }
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        } else {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }
    }

    @Override
    public void visitInvokeDynamicInsn(
        final String name,
        final String desc,
        final Handle bsm,
        final Object... bsmArgs)
    {
        minSize += 5;
        maxSize += 5;
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    @Override
    public void visitJumpInsn(final int opcode, final Label label) {
        // A branch takes 3 bytes at least; GOTO and JSR may grow to their 5-byte wide forms, and a
        // conditional may need inverting to jump over a 5-byte goto, 3 + 5 = 8.
        minSize += 3;
        if (opcode == Opcodes.GOTO || opcode == Opcodes.JSR) {
            maxSize += 5;
        } else {
            maxSize += 8;
        }
        super.visitJumpInsn(opcode, label);
    }

    @Override
    public void visitLdcInsn(final Object cst) {
        // Two-slot constants always use ldc2_w (3 bytes); other constants take ldc (2) or ldc_w
        // (3) once the pool index exceeds 255.
        if (cst instanceof Long || cst instanceof Double
                || cst instanceof Type
                        && ((Type) cst).getSize() == 2)
        {
            minSize += 3;
            maxSize += 3;
        } else {
            minSize += 2;
            maxSize += 3;
        }
        super.visitLdcInsn(cst);
    }

    @Override
    public void visitIincInsn(final int var, final int increment) {
        // The wide iinc (wide, opcode, two-byte slot, two-byte increment = 6 bytes) is needed once
        // the slot or the increment leaves the one-byte range.
        if (var > 255 || increment > 127 || increment < -128) {
            minSize += 6;
            maxSize += 6;
        } else {
            minSize += 3;
            maxSize += 3;
        }
        super.visitIincInsn(var, increment);
    }

    @Override
    public void visitTableSwitchInsn(
        final int min,
        final int max,
        final Label dflt,
        final Label... labels)
    {
        // Opcode, 0 to 3 padding bytes, then default, low and high at 4 bytes each plus 4 per
        // target, so three labels give 25 to 28 bytes.
        minSize += 13 + labels.length * 4;
        maxSize += 16 + labels.length * 4;
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitLookupSwitchInsn(
        final Label dflt,
        final int[] keys,
        final Label[] labels)
    {
        // Opcode, padding, default and pair count, then 8 bytes per key/offset pair, so two keys
        // give 25 to 28 bytes.
        minSize += 9 + keys.length * 8;
        maxSize += 12 + keys.length * 8;
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public void visitMultiANewArrayInsn(final String desc, final int dims) {
        // Opcode, two-byte class index and one dimension byte.
        minSize += 4;
        maxSize += 4;
        super.visitMultiANewArrayInsn(desc, dims);
    }
}
