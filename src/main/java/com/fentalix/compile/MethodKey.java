package com.fentalix.compile;

/**
 * A method by owner, name and descriptor.
 */
public final class MethodKey {
    private final String owner;
    private final String name;
    private final String desc;

    public MethodKey(String owner, String name, String desc) {
        this.owner = owner;
        this.name = name;
        this.desc = desc;
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodKey)) {
            return false;
        }
        MethodKey other = (MethodKey) o;
        return owner.equals(other.owner) && name.equals(other.name) && desc.equals(other.desc);
    }

    @Override
    public int hashCode() {
        return (owner.hashCode() * 31 + name.hashCode()) * 31 + desc.hashCode();
    }
}
