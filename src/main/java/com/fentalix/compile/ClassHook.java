package com.fentalix.compile;

import org.objectweb.asm.Opcodes;

/**
 * ASM's opcodes for the adapters that implement it.
 */
public interface ClassHook extends Opcodes {
}
