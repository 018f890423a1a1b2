/*
 * Extends FrameAnalyzerBase so that each analyze call runs the inherited analysis and then a
 * second pass through a fresh FrameAnalyzerBase built with no start label and fed from the symbol
 * table with the argument 0.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

public final class FrameAnalyzer extends FrameAnalyzerBase {
    public FrameAnalyzer(final Label start) {
        super(start);
    }

    @Override
    public void analyze(final int opcode, final int arg, final FrameState symbolArg, final FrameWriter symbolTable)
    {
        super.analyze(opcode, arg, symbolArg, symbolTable);

        FrameAnalyzerBase frameAnalyzer = new FrameAnalyzerBase(null);
        analyze(symbolTable, frameAnalyzer, 0);
        analyze(frameAnalyzer);
    }
}
