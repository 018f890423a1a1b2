/*
 * Wraps one reflected field, which must not be null, and passes name, type, generic type,
 * annotation, modifier, synthetic and value queries to it. The annotation array is returned as a
 * list.
 */
package com.fentalix.compile;

import com.google.gson.internal.*;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;

public final class FieldInfo {
    public final Field field;

    public FieldInfo(Field field) {
        $Gson$Preconditions.checkNotNull(field);
        this.field = field;
    }

    public Class getDeclaringClass() {
        return field.getDeclaringClass();
    }

    public String getName() {
        return field.getName();
    }

    public Type getGenericType() {
        return field.getGenericType();
    }

    public Class getType() {
        return field.getType();
    }

    public Annotation getAnnotation(Class cls) {
        return field.getAnnotation(cls);
    }

    public Collection getAnnotations() {
        return Arrays.asList(field.getAnnotations());
    }

    /**
     * True when any bit of the mask is set in the field's modifiers, so a mask of Modifier.STATIC
     * | Modifier.FINAL matches a field that has either one.
     */
    public boolean hasModifier(int i) {
        return (field.getModifiers() & i) != 0;
    }

    /**
     * Reads through reflection and throws IllegalAccessException when the field is not accessible;
     * obj is ignored for a static field.
     */
    public Object getValue(Object obj) throws IllegalAccessException {
        return field.get(obj);
    }

    public boolean isSynthetic() {
        return field.isSynthetic();
    }
}
