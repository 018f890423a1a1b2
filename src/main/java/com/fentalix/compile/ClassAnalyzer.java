package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Fills the ClassInfo with the class name, super type, interfaces and the Instrumented annotation.
 * Source, inner/outer class and attribute callbacks do not call super, so that data is not passed
 * on.
 */
public class ClassAnalyzer extends ClassVisitor {

    /**
     * Methods carrying this annotation are recorded by SkipTraceMethodVisitor.
     */
    public static final String SKIP_TRACE_DESC = "Lcom/openrum/sdk/agent/engine/external/SkipTrace;";

    public final ClassInfo classInfo;

    public final AbstractLogger logger;

    public final String simpleName = getClass().getSimpleName();

    public ClassAnalyzer(ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    public ClassAnalyzer(int api, ClassInfo classInfo, AbstractLogger logger) {
        super(api);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    @Override
    public void visit(int version, int access, String name, String signature,
                      String superName, String[] interfaces) {
        classInfo.setClassName(name);
        classInfo.setSuperType(superName);
        classInfo.setInterfaces(interfaces);

        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitSource(String source, String debug) {
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc,
                                             boolean visiable) {
        // Only the Instrumented annotation is recorded, but every annotation is still passed to
        // super.
        if (AgentAnnotations.isInstrumented(desc)) {
            classInfo.addAnnotation(desc);
        }
        return super.visitAnnotation(desc, visiable);
    }

    @Override
    public void visitAttribute(Attribute attribute) {
        // Attributes are dropped.
        return;
    }

    @Override
    public void visitInnerClass(String name, String outerName,
                                String innerName, int access) {
    }

    @Override
    public void visitOuterClass(String owner, String name, String descriptor) {
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
    }

    /**
     * Reads only method annotations. Every code callback is empty, so no part of the method body
     * reaches any other visitor.
     */
    public class SkipTraceMethodVisitor extends MethodVisitor {

        public SkipTraceMethodVisitor(String methodName, String methodDesc) {
            super(Opcodes.ASM9);
            this.methodName = methodName;
            this.methodDesc = methodDesc;
        }
        public String methodName;
        public String methodDesc;

        @Override
        public void visitCode() {
        }
        @Override
        public AnnotationVisitor visitAnnotation(String desc,
                                                 boolean visiable) {
            if (desc.equals(SKIP_TRACE_DESC)) {
                // The class info is reached through the outer instance, so this inner class must
                // stay non-static.
                getRecorder(ClassAnalyzer.this).putMember(this.methodName, this.methodDesc);
            }
            // Returning null skips the annotation's values.
            return null;
        }
        @Override
        public AnnotationVisitor visitParameterAnnotation(
                int parameter, String desc, boolean visiable) {
            return null;
        }
        @Override
        public void visitAttribute(Attribute attribute) {
            // Attributes are dropped.
            return;
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
        }
        @Override
        public void visitFieldInsn(int opcode, String owner, String name,
                                   String descriptor) {
        }

        @Override
        public void visitInsn(int opcode) {
        }
        @Override
        public void visitIntInsn(int opcode, int operand) {
        }
        @Override
        public void visitJumpInsn(int opcode, Label label) {
        }
        @Override
        public void visitLdcInsn(Object cst) {
        }
        @Override
        public void visitVarInsn(int opcode, int var) {
        }
        @Override
        public void visitIincInsn(int var, int increment) {
        }
        @Override
        public void visitLineNumber(int line, Label start) {
        }
        @Override
        public void visitLabel(Label label) {
        }
        @Override
        public void visitLocalVariable(String name, String desc, String sig,
                                       Label start, Label end, int index) {
        }
        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        }
        @Override
        public void visitMethodInsn(int opcode, String owner, String name,
                                    String desc) {
        }
        @Override
        public void visitMultiANewArrayInsn(String desc, int dims) {
        }
        @Override
        public void visitTryCatchBlock(Label start, Label end,Label handler, String type) {
        }
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
        }
        @Override
        public void visitEnd() {
        }
        @Override
        public void visitFrame(int type, int nLocal, Object[] local,
                               int nStack, Object[] stack) {
        }
    }

    public static ClassInfo getRecorder(ClassAnalyzer analyzer) {
        return analyzer.classInfo;
    }
}
