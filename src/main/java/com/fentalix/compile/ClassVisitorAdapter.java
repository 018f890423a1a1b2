package com.fentalix.compile;

import org.objectweb.asm.ClassVisitor;

/**
 * Pass-through at the bottom of AgentInstrumenter's chain, in front of the host's visitor.
 */
public class ClassVisitorAdapter extends ClassVisitor {
    public final String className;

    public ClassVisitorAdapter(int api, ClassVisitor next, String className) {
        super(api, next);
        this.className = className;
    }
}
