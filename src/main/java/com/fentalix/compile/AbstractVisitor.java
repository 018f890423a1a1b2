/*
 * Base visitor whose callbacks all do nothing. The void methods ignore their input, and every
 * section-start method, visitOpen and visitSymbol return this, so a subclass overrides only what
 * it needs and may return another visitor to take over a nested section. The constructor accepts
 * only the ASM API levels in its switch, ASM4 through ASM9 plus ASM10_EXPERIMENTAL. It throws
 * IllegalArgumentException for any other value before storing it.
 */
package com.fentalix.compile;

import org.objectweb.asm.Opcodes;

public abstract class AbstractVisitor {

	public static final char ADD_MARK = '+';

	public static final char REMOVE_MARK = '-';

	public static final char KEEP_MARK = '=';

	public final int api;

	public AbstractVisitor(final int api) {
		switch (api) {
		case Opcodes.ASM9:
		case Opcodes.ASM8:
		case Opcodes.ASM7:
		case Opcodes.ASM6:
		case Opcodes.ASM5:
		case Opcodes.ASM4:
		case Opcodes.ASM10_EXPERIMENTAL:
			break;
		default:
			throw new IllegalArgumentException(StringHelper.concat("Unsupported api ", api));
		}
		this.api = api;
	}

	public void visitSourceName(String name) {
	}

	public AbstractVisitor visitTypeStart() {
		return this;
	}

	public AbstractVisitor visitMemberStart() {
		return this;
	}

	public AbstractVisitor visitHeaderStart() {
		return this;
	}

	public AbstractVisitor visitBodyStart() {
		return this;
	}

	public AbstractVisitor visitFooterStart() {
		return this;
	}

	public AbstractVisitor visitTailStart() {
		return this;
	}

	public AbstractVisitor visitNestedStart() {
		return this;
	}

	public void visitMark(final char mark) {
	}

	public void visitNameDetail(final String name) {
	}

	public AbstractVisitor visitOpen() {
		return this;
	}

	public void visitText(final String text) {
	}

	public void visitLabel(final String label) {
	}

	public void visitClose() {
	}

	public AbstractVisitor visitSymbol(final char symbol) {
		return this;
	}

	public void visitFinish() {
	}
}
