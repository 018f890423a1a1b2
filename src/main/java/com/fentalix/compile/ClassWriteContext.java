package com.fentalix.compile;

import org.objectweb.asm.ClassWriter;

/**
 * What RawAttribute needs of the class being written (ASM keeps its SymbolTable package-private):
 * the writer, the class version, and the constant pool's UTF8 entries.
 */
public class ClassWriteContext {
    public final ClassWriter writer;
    public final int version;

    public ClassWriteContext(ClassWriter writer, int version) {
        this.writer = writer;
        this.version = version;
    }

    public int newUtf8(String value) {
        return writer.newUTF8(value);
    }
}
