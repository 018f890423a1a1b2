/*
 * Method visitor that rewrites each type, member name, descriptor and signature in a method body
 * through a Remapper before passing the event to the next visitor. Instructions, frames, local
 * variables and try-catch blocks are translated in place; annotation events are remapped and the
 * returned annotation visitor is wrapped in an AnnotationRemapper so nested values are translated
 * too. A null annotation visitor from downstream stays null, letting the next visitor skip
 * annotations. Member name lookups receive the original owner and descriptor, so the remapper
 * resolves them against pre-mapping names.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import org.objectweb.asm.Opcodes;

public class RemappingMethodVisitor  extends MethodVisitor {
    public final Remapper remapper;

    /**
     * Defaults the API level to ASM9.
     */
    public RemappingMethodVisitor(MethodVisitor methodVisitor, final Remapper remapper) {
        this(Opcodes.ASM9, methodVisitor, remapper);
    }

    public RemappingMethodVisitor(final int api, MethodVisitor methodVisitor, final Remapper remapper) {
        super(api, methodVisitor);
        this.remapper = remapper;
    }

    @Override
    public AnnotationVisitor visitAnnotationDefault() {
        AnnotationVisitor annotationVisitor = super.visitAnnotationDefault();
        // Annotation defaults have no descriptor, so the wrapper gets null.
        return annotationVisitor == null ? null : wrapWithName(null, annotationVisitor);
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
        AnnotationVisitor annotationVisitor =
                super.visitAnnotation(remapper.mapDesc(descriptor), visible);
        // The wrapper receives the unmapped descriptor while the downstream call already got the
        // mapped one.
        return annotationVisitor == null ? null : wrapWithName(descriptor, annotationVisitor);
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(
            final int typeRef, final TypePath typePath, final String descriptor, final boolean visible) {
        AnnotationVisitor annotationVisitor =
                super.visitTypeAnnotation(typeRef, typePath, remapper.mapDesc(descriptor), visible);
        return annotationVisitor == null ? null : wrapWithName(descriptor, annotationVisitor);
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(
            final int parameter, final String descriptor, final boolean visible) {
        AnnotationVisitor annotationVisitor =
                super.visitParameterAnnotation(parameter, remapper.mapDesc(descriptor), visible);
        return annotationVisitor == null ? null : wrapWithName(descriptor, annotationVisitor);
    }

    @Override
    public void visitFrame(
            final int type,
            final int numLocal,
            final Object[] local,
            final int numStack,
            final Object[] stack) {
        // Only frame entries that are String internal names are mapped; Integer type tags and
        // Label entries for uninitialized values pass through.
        super.visitFrame(
                type,
                numLocal,
                remapArray(numLocal, local),
                numStack,
                remapArray(numStack, stack));
    }



    @Override
    public void visitFieldInsn(
            final int opcode, final String owner, final String name, final String descriptor) {
        // Owner and descriptor are mapped on their own, but the field name lookup uses the
        // original owner and descriptor.
        super.visitFieldInsn(
                opcode,
                remapper.mapType(owner),
                remapper.mapFieldName(owner, name, descriptor),
                remapper.mapDesc(descriptor));
    }

    @Override
    public void visitMethodInsn(
            final int opcode,
            final String owner,
            final String name,
            final String descriptor,
            final boolean isInterface) {
        // With an API below ASM5, a call lacking the SOURCE_DEPRECATED bit is forwarded as
        // received and nothing in it is mapped.
        if (api < Opcodes.ASM5 && (opcode & Opcodes.SOURCE_DEPRECATED) == 0) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            return;
        }
        super.visitMethodInsn(
                opcode,
                remapper.mapType(owner),
                remapper.mapMethodName(owner, name, descriptor),
                remapper.mapMethodDesc(descriptor),
                isInterface);
    }

    @Override
    public void visitInvokeDynamicInsn(
            final String name,
            final String descriptor,
            final Handle bootstrapMethodHandle,
            final Object... bootstrapMethodArguments) {
        // A new array is filled so the caller's argument array is left as it was; mapValue
        // translates Type, Handle and similar constants and returns other values unchanged.
        Object[] remappedBootstrapMethodArguments = new Object[bootstrapMethodArguments.length];
        for (int i = 0; i < bootstrapMethodArguments.length; ++i) {
            remappedBootstrapMethodArguments[i] = remapper.mapValue(bootstrapMethodArguments[i]);
        }
        // The bootstrap handle is mapped like any other value and cast back, since mapValue
        // returns Object.
        super.visitInvokeDynamicInsn(
                remapper.mapInvokeDynamicMethodName(name, descriptor),
                remapper.mapMethodDesc(descriptor),
                (Handle) remapper.mapValue(bootstrapMethodHandle),
                remappedBootstrapMethodArguments);
    }

    @Override
    public void visitTypeInsn(final int opcode, final String type) {
        super.visitTypeInsn(opcode, remapper.mapType(type));
    }

    @Override
    public void visitLdcInsn(final Object value) {
        // Type and Handle constants loaded by LDC get remapped; numbers and strings come back from
        // mapValue unchanged.
        super.visitLdcInsn(remapper.mapValue(value));
    }

    @Override
    public void visitMultiANewArrayInsn(final String descriptor, final int numDimensions) {
        super.visitMultiANewArrayInsn(remapper.mapDesc(descriptor), numDimensions);
    }

    @Override
    public void visitTryCatchBlock(
            final Label start, final Label end, final Label handler, final String type) {
        // A null type marks a catch-all handler such as a finally block and is kept null rather
        // than passed to mapType.
        super.visitTryCatchBlock(
                start, end, handler, type == null ? null : remapper.mapType(type));
    }

    @Override
    public AnnotationVisitor visitInsnAnnotation(
            final int typeRef, final TypePath typePath, final String descriptor, final boolean visible) {
        AnnotationVisitor annotationVisitor =
                super.visitInsnAnnotation(typeRef, typePath, remapper.mapDesc(descriptor), visible);
        return annotationVisitor == null ? null : wrapWithName(descriptor, annotationVisitor);
    }

    @Override
    public void visitLocalVariable(
            final String name,
            final String descriptor,
            final String signature,
            final Label start,
            final Label end,
            final int index) {
        // The variable name is kept; only the descriptor and the generic signature, mapped as a
        // type signature, change.
        super.visitLocalVariable(
                name,
                remapper.mapDesc(descriptor),
                remapper.mapSignature(signature, true),
                start,
                end,
                index);
    }

    @Override
    public AnnotationVisitor visitTryCatchAnnotation(
            final int typeRef, final TypePath typePath, final String descriptor, final boolean visible) {
        AnnotationVisitor annotationVisitor =
                super.visitTryCatchAnnotation(typeRef, typePath, remapper.mapDesc(descriptor), visible);
        return annotationVisitor == null ? null : wrapWithName(descriptor, annotationVisitor);
    }

    @Override
    public AnnotationVisitor visitLocalVariableAnnotation(
            final int typeRef,
            final TypePath typePath,
            final Label[] start,
            final Label[] end,
            final int[] index,
            final String descriptor,
            final boolean visible) {
        AnnotationVisitor annotationVisitor =
                super.visitLocalVariableAnnotation(
                        typeRef, typePath, start, end, index, remapper.mapDesc(descriptor), visible);
        return annotationVisitor == null ? null : wrapWithName(descriptor, annotationVisitor);
    }

    /**
     * Same as wrapWithName with a null name.
     */
    @Deprecated
    public AnnotationVisitor wrapWithoutName(AnnotationVisitor annotationVisitor) {
        return new AnnotationRemapper(null, annotationVisitor, remapper);
    }

    public AnnotationVisitor wrapWithName(String name, AnnotationVisitor annotationVisitor) {
        return new AnnotationRemapper(name, annotationVisitor, remapper);
    }

    /**
     * Returns array itself when it is null or has no String among its first numValues entries, and
     * copies lazily otherwise. Example: locals {Opcodes.INTEGER, "a/B"} with numValues 2 yield a
     * new array {Opcodes.INTEGER, mapType("a/B")}, leaving the input untouched.
     */
    public final Object[] remapArray(final int numValues, final Object[] array) {
        if (array == null) {
            return array;
        }
        Object[] newValues = null;
        for (int i = 0; i < numValues; ++i) {
            if (array[i] instanceof String) {
                if (newValues == null) {
                    newValues = new Object[numValues];
                    System.arraycopy(array, 0, newValues, 0, numValues);
                }
                newValues[i] = remapper.mapType((String) array[i]);
            }
        }
        return newValues == null ? array : newValues;
    }

}
