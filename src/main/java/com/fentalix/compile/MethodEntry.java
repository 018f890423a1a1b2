package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.List;

/**
 * Holds two parallel lists of LabelNode entries plus their int indices and
 * replays them to a MethodVisitor.
 */
public class MethodEntry extends TypeAnnotationNode {
    public List start;
    public List end;
    public List index;

    public MethodEntry(int typeRef, TypePath typePath, LabelNode[] start, LabelNode[] end, int[] index, String descriptor) {
        // Delegates with a fixed api value; use the second constructor to pass another one.
        this(Opcodes.ASM9, typeRef, typePath, start, end, index, descriptor);
    }

    public MethodEntry(int api, int typeRef, TypePath typePath, LabelNode[] start, LabelNode[] end, int[] index, String descriptor) {
        super(api, typeRef, typePath, descriptor);
        this.start = ListUtils.fromArray(start);
        this.end = ListUtils.fromArray(end);
        this.index = ListUtils.fromInts(index);
    }

    /**
     * The loop walks start's size, so end and index must hold at least as many
     * entries or get(i) throws; extra entries stay as null or zero in the arrays.
     */
    public void accept(MethodVisitor methodVisitor, boolean visible) {
        int size = this.start.size();
        Label[] start = new Label[size];
        Label[] end = new Label[this.end.size()];
        int[] index = new int[this.index.size()];

        for (int i = 0; i < size; ++i) {
            start[i] = ((LabelNode) this.start.get(i)).getLabel();
            end[i] = ((LabelNode) this.end.get(i)).getLabel();
            index[i] = ((Integer) this.index.get(i)).intValue();
        }

        // The visitor's result is handed to accept, so the visitor must return something accept
        // can replay into.
        this.accept(methodVisitor.visitLocalVariableAnnotation(this.typeRef, this.typePath, start, end, index, this.desc, visible));
    }
}
