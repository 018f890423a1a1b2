package com.fentalix.compile;

import org.objectweb.asm.Opcodes;

/**
 * Base visitor in which every call forwards to delegate when one is set and otherwise does
 * nothing.
 */
public abstract class VisitorBase {

    /**
     * 此访问器使用的 ASM API 版本。
     */
    public final int api;

    /**
     * 此访问器的委托，可以为 null。
     */
    public VisitorBase delegate;

    /**
     * 构造一个没有委托的{@link VisitorBase}.
     *
     * @param api 此访问器使用的 ASM API 版本。
     */
    public VisitorBase(final int api) {
        this(api, null);
    }

    /**
     * 构造一个新的{@link VisitorBase}.
     *
     * @param api 此访问器使用的 ASM API 版本。
     *
     * @param delegate
     *            此访问器的委托。
     */
    public VisitorBase(final int api, final VisitorBase delegate) {
        // Only the listed ASM API constants are accepted; any other value throws
        // IllegalArgumentException.
        if (api != Opcodes.ASM4 && api != Opcodes.ASM5
            && api != Opcodes.ASM6 && api != Opcodes.ASM7
            && api != Opcodes.ASM8 && api != Opcodes.ASM9
            && api != Opcodes.ASM10_EXPERIMENTAL)
        {
            throw new IllegalArgumentException(StringHelper.concat("Unsupported api ", api));
        }

        // 实验性 API 版本需要额外检查
        if (api == Opcodes.ASM10_EXPERIMENTAL)
        {
            // Called before the fields below are assigned, so the check sees api as 0 and delegate
            // as null.
            ExperimentalApiCheck.check(this);
        }

        this.api = api;
        this.delegate = delegate;
    }

    /**
     * 访问一个值，转交给委托。
     *
     * @param name
     *            值的名称。
     * @param value
     *            值。
     */
    public void visit(final String name, final Object value) {
        // With no delegate the value is dropped silently.
        if (this.delegate != null) {
            this.delegate.visit(name, value);
        }
    }

    /**
     * 访问枚举值，转交给委托。
     *
     * @param name
     *            值的名称。
     * @param descriptor
     *            枚举类的类描述符。
     * @param value
     *            枚举常量的名称。
     */
    public void visitEnum(final String name, final String descriptor, final String value) {
        if (delegate != null) {
            delegate.visitEnum(name, descriptor, value);
        }
    }

    /**
     * 访问嵌套的注解值。
     * 返回委托给出的访问器，没有委托时返回 null。
     *
     * @param name
     *            值的名称。
     * @param descriptor
     *            注解类的类描述符。
     */
    public VisitorBase visitAnnotation(final String name, final String descriptor) {
        // Returns null when there is no delegate, so callers must handle a null visitor.
        return this.delegate != null ? this.delegate.visitAnnotation(name, descriptor) : null;
    }

    /**
     * 访问数组值。
     * 返回委托给出的访问器，没有委托时返回 null。
     */
    public VisitorBase visitArray(final String name) {
        // Returns null when there is no delegate, so callers must handle a null visitor.
        return this.delegate != null ? this.delegate.visitArray(name) : null;
    }

    /**
     * 访问结尾，转交给委托。
     */
    public void visitEnd() {
        if (this.delegate != null) {
            delegate.visitEnd();
        }
    }
}
