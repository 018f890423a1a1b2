package com.fentalix.compile;

/**
 * Immutable value; equality needs all five fields to match and non-null owner, name and
 * descriptor.
 */
public final class MethodReference {
	public final int access;
	public final String owner;
	public final String name;
	public final String descriptor;
	public final boolean isInterface;

	/**
	 * @deprecated Use {@link #MethodReference(int, String, String, String,
	 *             boolean)} instead.
	 */
	@Deprecated
	public MethodReference(int access, String owner, String name, String descriptor) {
		// Infers the interface flag from access being exactly 9, so any other access value yields
		// false.
		this(access, owner, name, descriptor, access == 9);
	}

	public MethodReference(int access, String owner, String name, String descriptor, boolean isInterface) {
		this.access = access;
		this.owner = owner;
		this.name = name;
		this.descriptor = descriptor;
		this.isInterface = isInterface;
	}

	public int getAccess() {
		return access;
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
		return access == other.access && isInterface == other.isInterface
				&& owner.equals(other.owner) && name.equals(other.name) && descriptor.equals(other.descriptor);
	}

	@Override
	public int hashCode() {
		// Interface flag adds 0x40 so otherwise equal references with a different flag usually
		// hash apart.
		int hash = (access) + (isInterface ? 0x40 : 0);
		return hash + owner.hashCode() * name.hashCode() * descriptor.hashCode();
	}

	@Override
	public String toString() {
		return owner + '.' + name + descriptor + " (" + access + (isInterface ? " itf" : "") + ')';
	}
}
