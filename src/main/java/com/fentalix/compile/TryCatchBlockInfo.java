/*
 * Holds one try-catch range as tree labels with its exception type and type annotations, and
 * replays it to a MethodVisitor. setTargetType rewrites the annotations' type references, and
 * accept emits the block followed by its annotations.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.List;

public class TryCatchBlockInfo {
    public LabelNode start;
    public LabelNode end;
    public LabelNode handler;

    public TryCatchBlockInfo(LabelNode start, LabelNode end, LabelNode handler, String exceptionType) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.exceptionType = exceptionType;
    }

    public String exceptionType;
    public List visibleTypeAnnotations;
    public List invisibleTypeAnnotations;

    /** Change the type of target for the triple of labels to the specified value.
     *
     * @param targetType The type of target
     */
    public void setTargetType(int targetType) {
        // 0x42 in the top byte is the class-file target type for an exception parameter, and the
        // block index sits in bits 8 to 23; index 3 gives 0x42000300.
        int typeRef = targetType << 8 | 0x42000000;
        // Either list may be null; every element must be a TypeAnnotationNode or the cast throws.
        if (visibleTypeAnnotations != null) {
            for (int i = 0, n = visibleTypeAnnotations.size(); i < n; ++i) {
                ((TypeAnnotationNode) visibleTypeAnnotations.get(i)).typeRef = typeRef;
            }
        }
        if (invisibleTypeAnnotations != null) {
            for (int i = 0, n = invisibleTypeAnnotations.size(); i < n; ++i) {
                ((TypeAnnotationNode) invisibleTypeAnnotations.get(i)).typeRef = typeRef;
            }
        }
    }

    /** Accept the visit.
     *
     * @param methodVisitor The method visitor
     */
    public void accept(MethodVisitor methodVisitor) {
        Label startLabel = start.getLabel();
        Label endLabel = end.getLabel();
        Label handlerLabel;
        // A missing handler is passed on as a null label.
        if (handler!=null) {
            handlerLabel = handler.getLabel();
        } else {
            handlerLabel = null;
        }

        methodVisitor.visitTryCatchBlock(startLabel, endLabel, handlerLabel, exceptionType);

        // Annotations are visited after visitTryCatchBlock because ASM ties each try-catch
        // annotation to the block visited before it.
        if (visibleTypeAnnotations != null) {
            for (int i = 0, n = visibleTypeAnnotations.size(); i < n; ++i) {
                TypeAnnotationNode a = (TypeAnnotationNode) visibleTypeAnnotations.get(i);
                AnnotationVisitor annotationVisitor =
                        methodVisitor.visitTryCatchAnnotation(a.typeRef, a.typePath, a.desc, true);
                a.accept(annotationVisitor);
            }
        }
        if (invisibleTypeAnnotations != null) {
            for (int i = 0, n = invisibleTypeAnnotations.size(); i < n; ++i) {
                TypeAnnotationNode a = (TypeAnnotationNode) invisibleTypeAnnotations.get(i);
                AnnotationVisitor annotationVisitor =
                        methodVisitor.visitTryCatchAnnotation(a.typeRef, a.typePath, a.desc, false);
                a.accept(annotationVisitor);
            }
        }
    }
}
