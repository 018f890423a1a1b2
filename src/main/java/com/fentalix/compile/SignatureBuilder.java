/*
 * Appends a generic signature string to a buffer as visit callbacks arrive, returned by toString.
 * Formal type parameters are opened with '<' and closed by closeTypeArgs before the superclass,
 * parameter or return part, and the parameter list opens once. For example
 * visitText("java/util/List"), visitSymbol('='), visitText("java/lang/String"), visitFinish,
 * visitFinish yields Ljava/util/List<Ljava/lang/String;>;.
 */
package com.fentalix.compile;

import org.objectweb.asm.Opcodes;

/**
 * A visitor that builds strings representing a type signature.
 *
 */
public class SignatureBuilder extends AbstractVisitor {

    public final StringBuilder buffer;

    public boolean inTypeArgs;

    public boolean inParams;

    /**
     * Bit stack with one bit per open class type: shifted left when a name starts, its low bit set
     * once that type's '<' is written.
     */
    public int nesting;

    public SignatureBuilder() {
        super(Opcodes.ASM9);
        buffer = new StringBuilder();
    }

    @Override
    public AbstractVisitor visitSymbol(char type) {
        // open '<' if it is not open yet at this nesting level
        if (nesting % 2 == 0) {
            nesting |= 1;
            buffer.append('<');
        }
        // '=' writes nothing; any other character is written before the argument type.
        if (type != '=') {
            buffer.append(type);
        }
        return this;
    }

    @Override
    public void visitMark(char type) {
        buffer.append(type);
    }

    @Override
    public AbstractVisitor visitTypeStart() {
      return this;
    }
    @Override
    public AbstractVisitor visitMemberStart() {
        buffer.append(':');
      return this;
    }
    @Override
    public AbstractVisitor visitHeaderStart() {
        closeTypeArgs();
      return this;
    }
    @Override
    public AbstractVisitor visitBodyStart() {
      return this;
    }
    @Override
    public AbstractVisitor visitFooterStart() {
        closeTypeArgs();
        if (!inParams) {
            inParams = true;
            buffer.append('(');
        }
      return this;
    }
    @Override
    public AbstractVisitor visitTailStart() {
        // Also writes '(' when no parameter was seen, so a method without parameters still gets
        // ().
        closeTypeArgs();
        if (!inParams) {
            buffer.append('(');
        }
        buffer.append(')');
      return this;
    }

    @Override
    public AbstractVisitor visitOpen() {
        buffer.append('[');
      return this;
    }
    @Override
    public AbstractVisitor visitNestedStart() {
        buffer.append('^');
      return this;
    }
    @Override
    public void visitSourceName(String name) {
        if (!inTypeArgs) {
            inTypeArgs = true;
            buffer.append('<');
        }
        buffer.append(name);
        buffer.append(':');
    }

    @Override
    public void visitText(String name) {
        buffer.append('L');
        buffer.append(name);
        nesting <<= 1;
    }
    @Override
    public void visitLabel(String name) {
        // Closes and pops the outer type before appending the inner name, then pushes a fresh
        // level for it.
        closeNesting();
        buffer.append('.');
        buffer.append(name);
        nesting <<= 1;
    }
    @Override
    public void visitClose() {
        // An unbounded '*' argument, opening '<' when this level has none yet.
        if (nesting % 2 == 0) {
            nesting |= 1;
            buffer.append('<');
        }
        buffer.append('*');
    }
    @Override
    public void visitNameDetail(String name) {
        buffer.append('T');
        buffer.append(name);
        buffer.append(';');
    }

    @Override
    public void visitFinish() {
        closeNesting();
        buffer.append(';');
    }

    @Override
    public String toString() {
        return buffer.toString();
    }

    public final void closeTypeArgs() {
        if (inTypeArgs) {
            inTypeArgs = false;
            buffer.append('>');
        }
    }

    public final void closeNesting() {
        if (nesting % 2 == 1) {
            // close '<'
            buffer.append('>');
        }
        nesting /= 2;
    }

}
