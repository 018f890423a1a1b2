/*
 * Models a class-file attribute kept as opaque bytes and linked into a chain through next, plus
 * helpers that size and emit such chains and the Synthetic, Signature and Deprecated header
 * attributes. Sizing and writing come in matching pairs (computeHeaderSize with
 * writeHeaderAttributes, computeAttributesSize with writeAttributesWithCode) that test the same
 * conditions and call context.newUtf8 for the same names, so a size computed first agrees with the
 * bytes written later. read copies raw bytes from a ClassReader buffer into a fresh instance, and
 * AttributeList gathers chains while dropping entries whose name it already holds.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.Opcodes;

public class RawAttribute  extends Attribute {
    /**
     * Attribute name, written as the u2 constant-pool reference before each body and used by
     * AttributeList as the duplicate key.
     */
    public final String name;
    /**
     * Body bytes without the six-byte name and length header; stays null when built only through
     * the constructor, and write needs it set.
     */
    public byte[] data;

    /**
     * Counts the bytes of the optional header attributes, each a u2 name index plus a u4 length
     * plus its body. Example: a deprecated member with a nonzero signature index in a 1.5 or later
     * class gives 8 + 6 = 14.
     */
    public static int computeHeaderSize(ClassWriteContext context,
                                        int access,
                                        int signatureIndex) {
        int size = 0;
        // Synthetic is emitted as an attribute only below class version 1.5; from 1.5 on the
        // ACC_SYNTHETIC access flag carries it.
        if ((access & Opcodes.ACC_SYNTHETIC) != 0 && context.version < Opcodes.V1_5) {
            context.newUtf8("Synthetic");
            size += 6;
        }
        if (signatureIndex != 0) {
            context.newUtf8("Signature");
            // Six header bytes plus the two-byte signature constant index.
            size += 8;
        }
        if ((access & Opcodes.ACC_DEPRECATED) != 0) {
            context.newUtf8("Deprecated");
            size += 6;
        }
        return size;
    }

    /**
     * Writes the same attributes, in the same order and under the same conditions that
     * computeHeaderSize counted; changing one without the other makes the declared size wrong.
     */
    public static void writeHeaderAttributes(ClassWriteContext context,
                                             int access,
                                             int signatureIndex,
                                             ByteVector b) {
        if ((access & Opcodes.ACC_SYNTHETIC) != 0 && context.version < Opcodes.V1_5) {
            b.putShort(context.newUtf8("Synthetic")).putInt(0);
        }
        if (signatureIndex != 0) {
            b.putShort(context.newUtf8("Signature")).putInt(2).putShort(signatureIndex);
        }
        if ((access & Opcodes.ACC_DEPRECATED) != 0) {
            b.putShort(context.newUtf8("Deprecated")).putInt(0);
        }
    }

    public RawAttribute(final String type) {
        super(type);
        this.name = type;
    }

    @Override
    public boolean isUnknown() {
        return true;
    }

    @Override
    public boolean isCodeAttribute() {
        return false;
    }

    @Override
    public Label[] getLabels() {
        return new Label[] {};
    }

    /**
     * Builds a new attribute named like this prototype from len bytes at off in the reader's
     * buffer; the other arguments are ignored.
     */
    public RawAttribute read(final ClassReader cr,
                                  final int off,
                                  final int len,
                                  final char[] buf,
                                  final int codeOff,
                                  final Label[] labels) {
        final RawAttribute attr = new RawAttribute(name);
        attr.data = new byte[len];
        System.arraycopy(cr.b, off, attr.data, 0, len);
        return attr;
    }

    /**
     * Growable array that keeps at most one attribute per name, in first-seen order.
     */
    public static final class AttributeList {

        public static final int INITIAL_CAPACITY = 6;

        public int count;

        public RawAttribute[] attributes = new RawAttribute[INITIAL_CAPACITY];

        /**
         * Walks the chain from the given head through next; a null head adds nothing, and a later
         * attribute with a name already held is skipped.
         */
        public void addAll(RawAttribute attributeList) {
            for (; attributeList != null; attributeList = attributeList.next) {
                if (!contains(attributeList)) {
                    add(attributeList);
                }
            }
        }

        public RawAttribute[] toArray() {
            RawAttribute[] result = new RawAttribute[count];
            System.arraycopy(attributes, 0, result, 0, count);
            return result;
        }

        public final boolean contains(RawAttribute attribute) {
            for (int i = 0; i < count; ++i) {
                if (attributes[i].name.equals(attribute.name)) {
                    return true;
                }
            }
            return false;
        }

        public final void add(RawAttribute attribute) {
            // Grows by INITIAL_CAPACITY slots when full, e.g. from 6 to 12 on the seventh add.
            if (count >= attributes.length) {
                RawAttribute[] newAttributes = new RawAttribute[attributes.length + INITIAL_CAPACITY];
                System.arraycopy(attributes, 0, newAttributes, 0, count);
                attributes = newAttributes;
            }
            attributes[count++] = attribute;
        }
    }

    /**
     * Returns the stored body unchanged whatever the code and stack arguments are; data must have
     * been set.
     */
    public ByteVector write(final ClassWriter cw,
                            final byte[] code,
                            final int len,
                            final int maxStack,
                            final int maxLocals) {
        return new ByteVector(data.length).putByteArray(data, 0, data.length);
    }

    public RawAttribute next;

    /**
     * Counts this attribute and every one reachable through next, so the result is at least 1.
     */
    public final int getAttributeCount() {
        int count = 0;
        RawAttribute attr = this;
        while (attr != null) {
            count += 1;
            attr = attr.next;
        }
        return count;
    }

    public final int computeSize(ClassWriteContext context) {
        // Sizes the chain with no bytecode context: null code, length 0 and -1 for both maxima.
        return computeAttributesSize(context, null, 0, -1, -1);
    }

    /**
     * Sums 6 + body length for each attribute in the chain; bodies of 4 and 10 bytes give 26.
     */
    public final int computeAttributesSize(ClassWriteContext context,
                                    final byte[] code,
                                    final int len,
                                    final int maxStack,
                                    final int maxLocals) {
        final ClassWriter cw = context.writer;
        int size = 0;
        RawAttribute attr = this;
        while (attr != null) {
            context.newUtf8(attr.name);
            ByteVector temp = attr.write(cw, code, len, maxStack, maxLocals);
            size += 6 + temp.size();
            attr = attr.next;
        }
        return size;
    }

    public final void writeAttributes(ClassWriteContext context, ByteVector b) {
        writeAttributesWithCode(context, null, 0, -1, -1, b);
    }

    /**
     * Emits each chained attribute as u2 name index, u4 body length and the body, the same
     * per-entry layout computeAttributesSize counts.
     */
    public final void writeAttributesWithCode(ClassWriteContext context,
                                       final byte[] code,
                                       final int len,
                                       final int maxStack,
                                       final int maxLocals,
                                       ByteVector output) {
        final ClassWriter cw = context.writer;
        RawAttribute attr = this;
        while (attr != null) {
            byte[] b = Attribute.write(attr, cw, code, len, maxStack, maxLocals);

            output.putShort(context.newUtf8(attr.name)).putInt(b.length);
            output.putByteArray(b, 0, b.length);
            attr = attr.next;
        }
    }

}
