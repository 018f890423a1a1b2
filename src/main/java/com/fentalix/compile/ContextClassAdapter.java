/*
 * At class end, adds an invisible INSTRUMENTED_DESC annotation and logs the dotted class name, but
 * only if the shared ClassInfo says instrumentation finished and the class does not already carry
 * the mark.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import java.text.MessageFormat;

/***
 * <p>
 * Adds an annotation to the end of the class after all the tradeHooks are done
 * </p>
 */
public class ContextClassAdapter extends ClassVisitor {

    public final String simpleName = getClass().getSimpleName();
    public final ClassInfo classInfo;
    public final AbstractLogger logger;

    public ContextClassAdapter(ClassVisitor classVisitor, ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, classVisitor);
        this.classInfo = classInfo;
        this.logger = logger;
    }

    @Override
    public void visitEnd() {
        // Both conditions are needed: an already-tagged class is not annotated twice, and a class
        // whose ClassInfo was never marked done stays untagged.
        if (!classInfo.hasAnnotation(AgentAnnotations.INSTRUMENTED_DESC) && classInfo.isDone()) {
            classInfo.moveToEnd(AgentAnnotations.INSTRUMENTED_DESC);
            // visible is false, so the annotation is stored as RuntimeInvisibleAnnotations and
            // reflection does not see it at runtime.
            super.visitAnnotation(AgentAnnotations.INSTRUMENTED_DESC, false);
            logger.info(MessageFormat.format("[{0}] tagging as instrumented", classInfo.getDottedName()));
        }
        super.visitEnd();
    }
}
