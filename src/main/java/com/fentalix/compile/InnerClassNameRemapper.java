package com.fentalix.compile;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.*;

import java.util.ArrayList;

/**
 * Tracks the full '$'-joined name of the class being visited, so each inner name can be remapped
 * in context. Only the short name is handed to delegate.
 */
public class InnerClassNameRemapper extends AbstractVisitor {
    public final AbstractVisitor delegate;
    public final Remapper remapper;
    /**
     * Holds one entry per open visitText. visitLabel replaces the top entry and visitFinish pops
     * it, so each visitText must be closed by exactly one visitFinish.
     */
    public ArrayList nameStack = new ArrayList();

    public InnerClassNameRemapper(final AbstractVisitor delegate,  final Remapper remapper) {
        this(Opcodes.ASM9, delegate, remapper);
    }

    public InnerClassNameRemapper(final int api,  final AbstractVisitor delegate, final Remapper remapper) {
        super(api);
        this.delegate = delegate;
        this.remapper = remapper;
    }

    @Override
    public void visitText(String name) {
        this.nameStack.add(name);
        this.delegate.visitText(this.remapper.map(name));
    }

    @Override
    public void visitLabel(String name) {
        // Needs a prior visitText, because an empty stack makes this throw. Chained labels build
        // on each other: "a/B", then "C", then "D" leaves "a/B$C$D".
        String outerName = (String)this.nameStack.remove(this.nameStack.size() - 1);
        String fullName = outerName + '$' + name;
        this.nameStack.add(fullName);
        String outerClassName = this.remapper.map(outerName) + '$';
        String remappedFullName = this.remapper.map(fullName);
        // Pass on only the simple inner name, cut from the remapped full name
        int index = remappedFullName.startsWith(outerClassName) ? outerClassName.length() : remappedFullName.lastIndexOf('$') + 1;
        this.delegate.visitLabel(remappedFullName.substring(index));
    }

    @Override
    public void visitSourceName(String sourceName) {
        this.delegate.visitSourceName(sourceName);
    }

    @Override
    public void visitNameDetail(String name) {
        this.delegate.visitNameDetail(name);
    }

    @Override
    public AbstractVisitor visitOpen() {
        this.delegate.visitOpen();
        return this;
    }

    @Override
    public void visitMark(char mark) {
        this.delegate.visitMark(mark);
    }

    @Override
    public AbstractVisitor visitTypeStart() {
        this.delegate.visitTypeStart();
        return this;
    }

    @Override
    public AbstractVisitor visitNestedStart() {
        this.delegate.visitNestedStart();
        return this;
    }

    @Override
    public AbstractVisitor visitBodyStart() {
        this.delegate.visitBodyStart();
        return this;
    }

    @Override
    public AbstractVisitor visitMemberStart() {
        this.delegate.visitMemberStart();
        return this;
    }

    @Override
    public AbstractVisitor visitFooterStart() {
        this.delegate.visitFooterStart();
        return this;
    }

    @Override
    public AbstractVisitor visitTailStart() {
        this.delegate.visitTailStart();
        return this;
    }

    @Override
    public AbstractVisitor visitHeaderStart() {
        this.delegate.visitHeaderStart();
        return this;
    }

    @Override
    public void visitClose() {
        this.delegate.visitClose();
    }

    @Override
    public AbstractVisitor visitSymbol(char symbol) {
        this.delegate.visitSymbol(symbol);
        return this;
    }

    @Override
    public void visitFinish() {
        this.delegate.visitFinish();
        // Pops after the delegate finishes, balancing the push in visitText.
        this.nameStack.remove(this.nameStack.size() - 1);
    }
}
