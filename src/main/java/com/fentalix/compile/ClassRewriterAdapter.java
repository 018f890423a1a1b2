/*
 * Rewrites a class's agent annotations as it passes along an ASM visitor chain. visit records the
 * class and super names, visitAnnotation drops both agent descriptors, and visitEnd writes a fresh
 * REWRITER_DESC annotation with the current AgentConfig switches before marking the shared
 * ClassInfo done. All other class elements pass on unchanged.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class ClassRewriterAdapter
        extends ClassVisitor {
    public final String clinitName;
    public final String MARKER_FLAG;
    public final String simpleName;
    public ClassInfo classInfo;
    public AbstractLogger logger;
    public String className;
    public String superName;

    public ClassRewriterAdapter(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, cv);
        simpleName = this.getClass().getSimpleName();
        clinitName = "<clinit>";
        MARKER_FLAG = "IS_HAP";
        this.classInfo = classInfo;
        this.logger = logger;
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
        className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        AnnotationVisitor annotation = null;
        if (super.cv != null) {
            // Returning null for either agent descriptor makes ASM skip that annotation's values,
            // so an already rewritten class keeps only the single annotation added in visitEnd;
            // any other annotation goes to the next visitor.
            if (!(AgentAnnotations.REWRITER_DESC.equals(desc)
                    || AgentAnnotations.INSTRUMENTED_DESC.equals(desc))) {
                annotation = super.cv.visitAnnotation(desc, visible);
            }
        }
        return annotation;
    }

    @Override
    public void visitEnd() {
        // The new annotation is requested before super.visitEnd. This relies on cv
        // being non-null, unlike visitAnnotation, which checks.
        AnnotationVisitor annotation = super.cv.visitAnnotation(AgentAnnotations.REWRITER_DESC, true);
        // The switches are read from AgentConfig's static fields as each class ends, so they must
        // be set before classes are visited.
        annotation.visit("version", AgentConfig.getVersion());
        annotation.visit("activity", Boolean.valueOf(AgentConfig.activityEnabled));
        annotation.visit("click", Boolean.valueOf(AgentConfig.clickEnabled));
        annotation.visit("webview", Boolean.valueOf(AgentConfig.webViewEnabled));
        annotation.visitEnd();
        // The class is marked done only after the annotation values have been set.
        classInfo.markDone();
        super.visitEnd();
    }
}
