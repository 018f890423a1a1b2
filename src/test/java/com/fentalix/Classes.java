package com.fentalix;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.BasicVerifier;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Builds input classes with ASM and reads what the tool wrote. */
public final class Classes {
    public static final String INSTRUMENTED = "Lcom/openrum/sdk/agent/engine/external/Instrumented;";

    /** A public class whose methods, given as "name(desc)" or "final name(desc)", return at once (a default value if any). */
    public static byte[] make(String name, String superName, String[] interfaces, String... methods) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, superName, interfaces);
        for (String method : methods) {
            int access = method.startsWith("final ") ? Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL : Opcodes.ACC_PUBLIC;
            method = method.substring(method.indexOf(' ') + 1);
            int paren = method.indexOf('(');
            String desc = method.substring(paren);
            MethodVisitor mv = cw.visitMethod(access, method.substring(0, paren), desc, null, null);
            mv.visitCode();
            Type ret = Type.getReturnType(desc);
            if (ret.getSort() == Type.VOID) {
                mv.visitInsn(Opcodes.RETURN);
            } else if (ret.getSort() == Type.OBJECT || ret.getSort() == Type.ARRAY) {
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ARETURN);
            } else {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitInsn(Opcodes.IRETURN);
            }
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    public static byte[] rewrite(byte[] bytes, String className) {
        return ReWriter.visitClassBytes(new ByteArrayInputStream(bytes), className);
    }

    /** Reads the class and checks every method with ASM's analyzer. */
    public static ClassNode verified(byte[] bytes) throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        for (MethodNode method : node.methods) {
            if (method.instructions.size() > 0) {
                new Analyzer<>(new BasicVerifier()).analyze(node.name, method);
            }
        }
        return node;
    }

    /** The static calls in the methods of that name, as "Owner.name". */
    public static List<String> calls(ClassNode node, String methodName) {
        List<String> calls = new ArrayList<>();
        for (MethodNode method : node.methods) {
            if (method.name.equals(methodName)) {
                for (AbstractInsnNode insn : method.instructions) {
                    if (insn instanceof MethodInsnNode && insn.getOpcode() == Opcodes.INVOKESTATIC) {
                        MethodInsnNode call = (MethodInsnNode) insn;
                        calls.add(call.owner.substring(call.owner.lastIndexOf('/') + 1) + "." + call.name);
                    }
                }
            }
        }
        return calls;
    }

    /** Every method calls its namesake in owner with invokespecial: the callbacks a class lacks keep the inherited ones. */
    public static void assertCallsSuper(ClassNode node, String owner) {
        for (MethodNode method : node.methods) {
            boolean found = false;
            for (AbstractInsnNode insn : method.instructions) {
                found |= insn.getOpcode() == Opcodes.INVOKESPECIAL && ((MethodInsnNode) insn).owner.equals(owner)
                        && ((MethodInsnNode) insn).name.equals(method.name);
            }
            assertTrue(owner + " " + method.name + method.desc, found);
        }
    }

    public static void assertCalls(ClassNode node, String methodName, String... expected) {
        List<String> calls = calls(node, methodName);
        for (String call : expected) {
            assertTrue(methodName + " lacks " + call + ": " + calls, calls.contains(call));
        }
    }

    public static boolean tagged(ClassNode node, String desc) {
        for (List<AnnotationNode> list : java.util.Arrays.asList(node.visibleAnnotations, node.invisibleAnnotations)) {
            if (list != null) {
                for (AnnotationNode annotation : list) {
                    if (annotation.desc.equals(desc)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
