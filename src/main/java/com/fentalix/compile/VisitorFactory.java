package com.fentalix.compile;

import org.objectweb.asm.ClassVisitor;

/**
 * Builds the instrumenting chain for a build host that drives ASM itself. The host hands in its
 * next ClassVisitor, the class name, the super name, the interfaces and the class annotations
 * (descriptors), in that order; a null or missing part counts as absent.
 */
public class VisitorFactory {
    public static Object createVisitor(Object... args) {
        ClassVisitor next = (ClassVisitor) args[0];
        ClassInfo classInfo = new ClassInfo(ClassInfoFactory.getDefault());
        classInfo.setClassName(args.length > 1 ? (String) args[1] : null);
        if (args.length > 2 && args[2] != null) {
            classInfo.setSuperType((String) args[2]);
        }
        classInfo.setInterfaces(args.length > 3 && args[3] != null ? (String[]) args[3] : new String[0]);
        if (args.length > 4 && args[4] != null) {
            for (String desc : (String[]) args[4]) {
                classInfo.addAnnotation(desc);
            }
        }
        return new AgentInstrumenter(AgentConfig.getLogger()).createClassVisitor(classInfo, next);
    }
}
