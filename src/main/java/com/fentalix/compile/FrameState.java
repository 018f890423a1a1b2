package com.fentalix.compile;

/**
 * Stand-in for ASM's package-private Symbol: the constant pool entry an instruction refers to,
 * as FrameAnalyzerBase receives it. No member of it is used.
 */
public class FrameState {
}
