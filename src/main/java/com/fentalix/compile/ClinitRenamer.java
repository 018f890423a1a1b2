/*
 * Splits static initialization so that each <clinit> reaching this visitor becomes its own private
 * static method, and one generated <clinit> calls them in visiting order. The class name recorded
 * in visit is the owner of those calls, and visitEnd closes the generated method.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

public class ClinitRenamer
        extends ClassVisitor {
    public String className;
    public final String renamePrefix;
    /**
     * Suffix for the next renamed method: with prefix p, the first initializer becomes p0 and the
     * second p1.
     */
    public int renameCounter;
    public MethodVisitor clinitWriter;

    public ClinitRenamer(String renamePrefix, ClassVisitor nextVisitor) {
        this(Opcodes.ASM9, renamePrefix, nextVisitor);
    }

    public ClinitRenamer(
            int api,
            String renamePrefix,
            ClassVisitor nextVisitor
    ) {
        super(api, nextVisitor);
        this.renamePrefix = renamePrefix;
    }

    @Override
    public void visit(
            int version,
            int access,
            String name,
            String signature,
            String superName,
            String[] interfaces
    ) {
        super.visit(version, access, name, signature, superName, interfaces);
        className = name;
    }

    @Override
    public MethodVisitor visitMethod(
            int access,
            String name,
            String desc,
            String signature,
            String[] exceptions
    ) {
        MethodVisitor result;
        if ("<clinit>".equals(name)) {
            // each static initializer becomes a numbered private static method,
            // called in turn from one shared <clinit>
            result = super.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, renamePrefix + renameCounter++, desc, signature, exceptions);
            // The shared <clinit> is created only for the first initializer, using that
            // initializer's descriptor; later ones only add a call to it.
            if (clinitWriter == null) {
                clinitWriter = super.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, name, desc, null, null);
            }
            // The counter was already incremented above, so subtracting one names the method just
            // created.
            clinitWriter.visitMethodInsn(Opcodes.INVOKESTATIC, className, (renamePrefix + (renameCounter - 1)), desc, false);
        } else {
            result = super.visitMethod(access, name, desc, signature, exceptions);
        }
        return result;
    }

    @Override
    public void visitEnd() {
        if (clinitWriter != null) {
            clinitWriter.visitInsn(Opcodes.RETURN);
            // Zero maxima hold only if the downstream writer recomputes stack and locals; a class
            // with no <clinit> gets nothing appended.
            clinitWriter.visitMaxs(0, 0);
        }
        super.visitEnd();
    }
}
