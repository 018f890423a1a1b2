/*
 * Collects facts about a class without producing output. Neither constructor gives ClassVisitor a
 * delegate, so the inherited super calls have no next visitor. visit stores the name, super type
 * and interfaces. Among class annotations, only the instrumented marker is recorded. The nested
 * SkipTraceAnnotationVisitor records an owner and method name pair in classInfo when a method
 * carries the skip-trace marker, and ignores every other method event.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Records class facts into classInfo: name, super type, interfaces, and the instrumented marker.
 * Attribute, inner class, outer class and source callbacks are dropped and never forwarded.
 */
public class TransformVisitor extends ClassVisitor {

    public final ClassInfo classInfo;

    public final AbstractLogger logger;

    /**
     * Uses the runtime class, so a subclass instance gets the subclass's simple name.
     */
    public final String simpleName = this.getClass().getSimpleName();

    /**
     * Method-level marker descriptor, checked by SkipTraceAnnotationVisitor.
     */
    public static final String SKIP_TRACE_DESC = "Lcom/openrum/sdk/agent/engine/external/SkipTrace;";

    public TransformVisitor(ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    /**
     * Lets callers choose the api value. The other constructor fixes it to Opcodes.ASM9.
     */
    public TransformVisitor(int api, ClassInfo classInfo, AbstractLogger logger) {
        super(api);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    /**
     * Returns the same ClassInfo object that was passed to the constructor and filled during
     * visiting.
     */
    public static ClassInfo getRecorder(TransformVisitor visitor) {
        return visitor.classInfo;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {

        // The class info is filled before super.visit, so it already holds the class name when later
        // callbacks arrive.
        classInfo.setClassName(name);
        classInfo.setSuperType(superName);
        // The interface names are stored through setInterfaces.
        classInfo.setInterfaces(interfaces);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitAttribute(Attribute attr) {

    }

    @Override
    public void visitInnerClass(final String name, final String outerName, final String innerName, final int access) {

    }

    @Override
    public void visitOuterClass(final String owner, final String name, final String desc) {

    }

    @Override
    public void visitSource(final String source, final String debug) {

    }

    @Override
    public void visitEnd() {

        super.visitEnd();
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // Only this one descriptor is stored; all other class annotations go unrecorded.
        if (AgentAnnotations.INSTRUMENTED_DESC.equals(desc)) {
            classInfo.addAnnotation(desc);
        }
        // With no delegate, ClassVisitor returns null, so the annotation's values are not visited.
        return super.visitAnnotation(desc, visible);
    }

    /**
     * Method visitor with no delegate whose only active callback is visitAnnotation. Every other
     * override has an empty body or returns null, so code, frames and maxs are discarded.
     * ownerName and methodName are the pair it records.
     */
    public class SkipTraceAnnotationVisitor extends MethodVisitor {
        public String ownerName;
        public String methodName;

        public SkipTraceAnnotationVisitor(String ownerName, String methodName) {
            // Fixed at ASM9, whatever api the outer visitor was given.
            super(Opcodes.ASM9);
            this.ownerName = ownerName;
            this.methodName = methodName;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            if (desc.equals(SKIP_TRACE_DESC)) {
                // Records the owner and method name supplied at construction; nothing is read from
                // the annotation itself.
                TransformVisitor.this.classInfo.putMember(ownerName, methodName);
                return null;
            }

            // Both branches return null, so annotation values are never visited.
            return null;
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
            return null;
        }

        @Override
        public void visitAttribute(Attribute attr) {

        }

        @Override
        public void visitTypeInsn(int opcode, String desc) {

        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {

        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc) {

        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {

        }

        @Override
        public void visitLineNumber(int line, Label start) {

        }

        @Override
        public void visitLabel(Label label) {

        }

        @Override
        public void visitLdcInsn(Object value) {

        }

        @Override
        public void visitIincInsn(int var, int increment) {

        }

        @Override
        public void visitCode() {

        }

        @Override
        public void visitInsn(int opcode) {

        }

        @Override
        public void visitIntInsn(int opcode, int operand) {

        }

        @Override
        public void visitVarInsn(int opcode, int var) {

        }

        @Override
        public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {

        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {

        }

        @Override
        public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {

        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {


        }

        @Override
        public void visitMultiANewArrayInsn(String desc, int dims) {


        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {

        }

        @Override
        public void visitEnd() {

        }
    }

}
