package com.fentalix.compile;

/**
 * Stand-in for ASM's package-private SymbolTable, which frames receive while they execute and
 * merge. No member of it is used.
 */
public class FrameWriter {
}
