/*
 * Public holder for mutable parsing state with no logic of its own: constant tables, labels, a
 * character buffer, the current class and method names, and stack and local limits. Every field
 * starts at its Java default, null or 0, until a user sets it.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

/***
 * ParserState provides a holder class for mutable state variables.
 */
public final class ParserState {
    public Object[] constants;
    public Object[] values;
    public int constantCount;

    public Attribute[] nodes;
    public int nodeCount;

    public Label[] blocks;
    public Label[] exits;
    public Label[] handlers;
    public int handlerCount;

    public int[] indexes;
    public char[] charBuffer;
    public int charOffset;
    public TypePath owner;
    public String className;
    public String methodName;
    public int maxStack;
    public int maxLocals;
    public int offset;
    public int length;
}
