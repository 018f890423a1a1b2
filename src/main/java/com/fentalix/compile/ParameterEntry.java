package com.fentalix.compile;

public class ParameterEntry {
    public String name;
    public int access;

    public ParameterEntry(String name, int access) {
        this.name = name;
        this.access = access;
    }

    public void applyTo(InstructionVisitor mv) {
        mv.visitParameter(name, access);
    }
}
