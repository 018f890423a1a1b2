package com.fentalix.compile;

import org.objectweb.asm.*;

public final class FrameAnalyzer extends FrameAnalyzerBase {
    public FrameAnalyzer(final Label start) {
        super(start);
    }

    @Override
    public void analyze(final int owner, final int numOwnLocals, final FrameState state, final FrameWriter output)
    {
        super.analyze(owner, numOwnLocals, state, output);

        FrameAnalyzerBase frameAnalyzer = new FrameAnalyzerBase(null);
        analyze(output, frameAnalyzer, 0);
        analyze(frameAnalyzer);
    }
}
