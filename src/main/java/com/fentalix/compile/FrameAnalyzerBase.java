package com.fentalix.compile;

import org.objectweb.asm.Label;

/**
 * Stand-in for ASM's package-private Frame, which FrameAnalyzer (a copy of ASM's CurrentFrame)
 * extends. It keeps the last instruction executed in it and hands that on when merged into or
 * copied from another frame; it does not model the locals or the operand stack.
 */
public class FrameAnalyzerBase {
    public final Label owner;
    public int opcode = -1;
    public int arg;
    public FrameState symbolArg;

    public FrameAnalyzerBase(final Label owner) {
        this.owner = owner;
    }

    /**
     * Executes an instruction: its opcode, int argument and symbol argument.
     */
    public void analyze(final int opcode, final int arg, final FrameState symbolArg, final FrameWriter symbolTable) {
        this.opcode = opcode;
        this.arg = arg;
        this.symbolArg = symbolArg;
    }

    /**
     * Merges this frame into dstFrame; true when that changed it.
     */
    public boolean analyze(final FrameWriter symbolTable, final FrameAnalyzerBase dstFrame, final int catchTypeIndex) {
        boolean changed = dstFrame.opcode != opcode || dstFrame.arg != arg || dstFrame.symbolArg != symbolArg;
        dstFrame.analyze(this);
        return changed;
    }

    /**
     * Makes this frame a copy of the given one.
     */
    public void analyze(final FrameAnalyzerBase frame) {
        opcode = frame.opcode;
        arg = frame.arg;
        symbolArg = frame.symbolArg;
    }
}
