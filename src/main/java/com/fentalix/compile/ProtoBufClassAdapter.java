/*
 * ASM class visitor that routes a class's static PARSER field and its toByteArray()[B method
 * through ProtoBufInstrumentation. The PARSER field is duplicated as PARSER_REAL. In the static
 * initializer, ClinitAdapter redirects PARSER accesses to PARSER_REAL and, at each exit, stores
 * into PARSER a ProtoBufInstrumentation$Parser built from PARSER_REAL and the class name. An
 * existing toByteArray gets enter and exit calls; if none is visited, visitEnd generates one that
 * calls the superclass version between those calls.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class ProtoBufClassAdapter extends ClassVisitor {
    public static final String PARSER_FIELD_NAME = "PARSER";
    public static final String PARSER_REAL_FIELD_NAME = "PARSER_REAL";
    public final ClassInfo classInfo;

    /**
     * Set in visitMethod and read in visitEnd, which relies on ASM visiting all methods before the
     * end of the class.
     */
    public boolean hasToByteArray = false;

    public String internalName;
    public String superName;

    public ProtoBufClassAdapter(final ClassVisitor cv, final ClassInfo classInfo, AbstractLogger logger) {
        super(Opcodes.ASM9, cv);    // 初始化父类
        this.classInfo = classInfo;
    }

    // 访问类
    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.internalName = name;
        this.superName = superName;
        // 调用父类函数
        super.visit(version, access, name, signature, superName, interfaces);
    }

    // 访问字段
    @Override
    public FieldVisitor visitField(final int access, final String name, final String desc, final String signature, final Object value) {
        if (name.equals(PARSER_FIELD_NAME)) {
            // 调用父类函数访问字段PARSER
            super.visitField(access, name, desc, signature, value);
            // 额外声明一个同类型的PARSER_REAL字段
            FieldVisitor fv = super.cv.visitField(access, PARSER_REAL_FIELD_NAME, desc, signature, value);
            if (fv != null) {
                fv.visitEnd();
            }
            return fv;
        } else {
            return super.visitField(access, name, desc, signature, value);
        }
    }

    // 访问方法
    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        MethodVisitor methodEmitter = super.cv.visitMethod(access, name, desc, signature, exceptions);
        // The method is declared downstream first so that either adapter writes into it; native
        // methods have no body and pass through untouched.
        if (methodEmitter != null && (access & Opcodes.ACC_NATIVE) <= 0) {    // 跳过native方法
            // Only the exact no-argument byte-array descriptor counts, so a class with only other
            // toByteArray overloads still gets one generated.
            if (name.equals("toByteArray") && desc.equals("()[B")) {
                // 已存在toByteArray方法
                hasToByteArray = true;
                return new ToByteArrayAdapter(methodEmitter, access, name, desc, signature, exceptions, classInfo);
            } else if (name.equals("<clinit>")) {
                return new ClinitAdapter(methodEmitter, access, name, desc, signature, exceptions, classInfo);
            }
        }
        return methodEmitter;
    }

    @Override
    public void visitEnd() {
        if (!hasToByteArray) {    // 不存在toByteArray方法
            // 增加toByteArray方法
            MethodVisitor mv = super.cv.visitMethod(Opcodes.ACC_PUBLIC, "toByteArray", "()[B", null, null);
            mv.visitCode();

            // toByteArrayEnter("className.toByteArray()")
            mv.visitLdcInsn(internalName + ".toByteArray()");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/ProtoBufInstrumentation", "toByteArrayEnter", "(Ljava/lang/String;)V", false);

            // varInsn1 = super.toByteArray()
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // INVOKESPECIAL reaches the superclass implementation directly; its result waits in
            // local 1 while the exit call runs.
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "toByteArray", "()[B", false);
            mv.visitVarInsn(Opcodes.ASTORE, 1);

            // toByteArrayExit("className.toByteArray()")
            mv.visitLdcInsn(internalName + ".toByteArray()");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/ProtoBufInstrumentation", "toByteArrayExit", "(Ljava/lang/String;)V", false);

            // return varInsn1
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            MethodFinisher.finish(mv, Opcodes.ARETURN, 1, 2);
            classInfo.markDone();
        }
        super.visitEnd();
    }

    // 类初始化中访问字段赋值操作
    public static class ClinitAdapter extends AdviceAdapter {
        public final ClassInfo classInfo;
        /**
         * Copied from the most recent PARSER field instruction; both stay null until one is seen,
         * and while fieldDescriptor is null or empty, onMethodExit emits nothing.
         */
        public String fieldDescriptor;
        public String owner;

        public ClinitAdapter(final MethodVisitor mv, final int access, final String name,
                final String desc, final
                String signature, final String[] exceptions, final ClassInfo classInfo) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.classInfo = classInfo;
        }

        @Override
        public void onMethodExit(final int opcode) {
            // 方法退出前生成: PARSER = new ProtoBufInstrumentation.Parser(PARSER_REAL, 类名)
            if (fieldDescriptor != null && !"".equals(fieldDescriptor)) {
                // AdviceAdapter calls this before every return and athrow, so the assignment is
                // injected at each exit visited after a PARSER access. Stack: NEW and DUP give [P,
                // P]; GETSTATIC and LDC give [P, P, real, name]; the constructor consumes three,
                // leaving [P]; PUTSTATIC restores the stack.
                mv.visitTypeInsn(Opcodes.NEW, "com/openrum/sdk/agent/engine/external/ProtoBufInstrumentation$Parser");
                mv.visitInsn(Opcodes.DUP);
                mv.visitFieldInsn(Opcodes.GETSTATIC, owner, PARSER_REAL_FIELD_NAME, fieldDescriptor);
                // Appending the empty string turns a null class name into the text "null" instead
                // of passing null to LDC.
                mv.visitLdcInsn(classInfo.getClassName() + "");
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/openrum/sdk/agent/engine/external/ProtoBufInstrumentation$Parser", "<init>",
                    "(" + fieldDescriptor + "Ljava/lang/String;)V", false);
                mv.visitFieldInsn(Opcodes.PUTSTATIC, owner, PARSER_FIELD_NAME, fieldDescriptor);
                classInfo.markDone();
            }
        }

        @Override
        public void visitInsn(final int opcode) {
            super.visitInsn(opcode);
        }

        // 访问字段指令，将对PARSER的访问改为PARSER_REAL
        @Override
        public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc) {
            // Matches on the field name alone, for any owner and opcode, so the initializer's own
            // reads and writes go to PARSER_REAL, and PARSER is set only by the code injected at
            // exit.
            if (name.equals(PARSER_FIELD_NAME)) {
                // 记录PARSER字段的信息，onMethodExit方法使用
                fieldDescriptor = desc;
                this.owner = owner;

                super.visitFieldInsn(opcode, owner, PARSER_REAL_FIELD_NAME, desc);
            } else {
                super.visitFieldInsn(opcode, owner, name, desc);
            }
        }
    }

    // 访问已经存在的toByteArray函数
    public static class ToByteArrayAdapter extends AdviceAdapter {
        public ClassInfo classInfo;

        public ToByteArrayAdapter(final MethodVisitor mv, final int access,
                                  final String name, final String desc,
                                  final String signature, final String[] exceptions,
                                  final ClassInfo classInfo) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.classInfo = classInfo;
        }

        @Override
        public void onMethodEnter() {
            // Injected at the start of the existing body; the enter call consumes the marker, so
            // the stack is unchanged.
            mv.visitLdcInsn(classInfo.getClassName() + ".toByteArray()");
            // 插入Trace方法
            // toByteArrayEnter("className.toByteArray()")
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/ProtoBufInstrumentation", "toByteArrayEnter", "(Ljava/lang/String;)V", false);
        }

        @Override
        public void onMethodExit(final int opcode) {
            // Emitted before every return and athrow, with the return value already on the stack;
            // the exit call consumes only the marker, so that value stays untouched, and markDone
            // runs once per exit point.
            mv.visitLdcInsn(classInfo.getClassName() + ".toByteArray()");
            // toByteArrayExit("className.toByteArray()")
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/openrum/sdk/agent/engine/external/ProtoBufInstrumentation", "toByteArrayExit", "(Ljava/lang/String;)V", false);
            // 标记类已被修改
            classInfo.markDone();
        }
    }
}
