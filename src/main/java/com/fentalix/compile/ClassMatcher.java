package com.fentalix.compile;

/**
 * Tests a class either as a loaded Class or as a FieldInfo.
 */
public interface ClassMatcher {
    public boolean matches(Class<?> clazz);

    boolean matchesInfo(FieldInfo clazz);
}
