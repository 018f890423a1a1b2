/*
 * Immutable value naming a method handle target: kind tag, owner, name, descriptor and whether the
 * owner is an interface. Two instances are equal only when all five fields match, and the hash
 * uses the same fields, so instances can serve as map keys.
 */
package com.fentalix.compile;

import org.objectweb.asm.Opcodes;

public final class MethodReference {
	public final int tag;
	public final String owner;
	public final String name;
	public final String descriptor;
	public final boolean isInterface;

	/**
	 * @deprecated Use {@link #MethodReference(int, String, String, String,
	 *             boolean)} instead.
	 */
	@Deprecated
	public MethodReference(int tag, String owner, String name, String descriptor) {
		// Infers the interface flag from the tag being H_INVOKEINTERFACE, so any other tag yields
		// false.
		this(tag, owner, name, descriptor, tag == Opcodes.H_INVOKEINTERFACE);
	}

	public MethodReference(int tag, String owner, String name, String descriptor, boolean isInterface) {
		this.tag = tag;
		this.owner = owner;
		this.name = name;
		this.descriptor = descriptor;
		this.isInterface = isInterface;
	}

	public int getTag() {
		return tag;
	}

	public String getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public boolean isInterfaceFlag() {
		return isInterface;
	}

	@Override
	public boolean equals(Object them) {
		if (them == this) {
			return true;
		}

		if (!(them instanceof MethodReference)) {
			return false;
		}

		MethodReference other = (MethodReference) them;
		return tag == other.tag && isInterface == other.isInterface
				&& owner.equals(other.owner) && name.equals(other.name) && descriptor.equals(other.descriptor);
	}

	@Override
	public int hashCode() {
		// The interface flag adds 0x40 to the tag before the product of the three string hashes is
		// added. For example, tag 5 with the flag set starts at 69. Integer overflow simply wraps.
		int hash = (tag) + (isInterface ? 0x40 : 0);
		return hash + owner.hashCode() * name.hashCode() * descriptor.hashCode();
	}

	@Override
	public String toString() {
		// Prints, for example, 'a/B.run()V (5 itf)' for an interface target and omits ' itf'
		// otherwise.
		return owner + '.' + name + descriptor + " (" + tag + (isInterface ? " itf" : "") + ')';
	}
}
