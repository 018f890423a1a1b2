package com.fentalix.compile;

public class ParameterDescriptor {
    public String name;
    public int access;

    public ParameterDescriptor(String name, int access) {
        this.name = name;
        this.access = access;
    }

    public void applyTo(MethodEmitter mv) {
        mv.visitParameter(name, access);
    }
}
