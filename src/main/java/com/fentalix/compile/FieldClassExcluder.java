/*
 * Decides which classes and fields Gson leaves out, and also acts as a factory that replaces
 * adapters for excluded types. Configuration is copy-on-write: each builder method clones the
 * object and changes only the copy, so an instance already handed out is not altered by later
 * builder calls. create combines the class-level checks with the per-direction strategy lists.
 * When either direction is skipped it returns an adapter that writes null or skips input, and
 * otherwise passes work to the next factory's adapter. excludeField and excludeClass apply the
 * same rules to single fields and classes.
 */
package com.fentalix.compile;

import com.google.gson.*;
import com.google.gson.reflect.*;
import com.google.gson.stream.*;
import com.google.gson.annotations.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FieldClassExcluder implements TypeAdapterFactory, Cloneable {
    /**
     * Sentinel that turns the since/until checks off, because every version test first compares
     * version against it.
     */
    public static final double IGNORE_VERSIONS = -1.0;
    /**
     * Shared base instance; the builder methods return clones, so they never modify it.
     */
    public static final FieldClassExcluder DEFAULT = new FieldClassExcluder();

    public double version = IGNORE_VERSIONS;
    /**
     * By default, a field with either the transient or the static bit set is excluded in
     * excludeField.
     */
    public int modifiers = Modifier.TRANSIENT | Modifier.STATIC;
    public boolean serializeInnerClasses = true;
    public boolean requireExpose;
    /**
     * Both lists start as the immutable empty list, so withExclusionStrategy copies into a fresh
     * ArrayList before adding.
     */
    public List<ClassMatcher> serializationStrategies = Collections.emptyList();
    public List<ClassMatcher> deserializationStrategies = Collections.emptyList();

    @Override
    public FieldClassExcluder clone() {
        try {
            // The copy is shallow, so the strategy lists stay shared with the source until
            // withExclusionStrategy replaces them with new lists.
            return (FieldClassExcluder) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns a copy that uses the given version for the since/until checks.
     */
    public FieldClassExcluder withVersion(double version) {
        FieldClassExcluder result = clone();
        result.version = version;
        return result;
    }

    /**
     * Returns a copy that excludes fields having any of the given modifiers.
     */
    public FieldClassExcluder withModifiers(int... modifiers) {
        FieldClassExcluder result = clone();
        // Reset so that the given modifiers replace the defaults rather than add to them. For
        // example, withModifiers(Modifier.PRIVATE) stops excluding static and transient fields,
        // and calling it with no arguments leaves 0, so no field is excluded by modifiers.
        result.modifiers = 0;
        for (int modifier : modifiers) {
            result.modifiers |= modifier;
        }
        return result;
    }

    public FieldClassExcluder disableInnerClassSerialization() {
        FieldClassExcluder result = clone();
        result.serializeInnerClasses = false;
        return result;
    }

    /**
     * Requires all fields being annotated
     */
    public FieldClassExcluder withExposeRequired() {
        FieldClassExcluder result = clone();
        result.requireExpose = true;
        return result;
    }

    public FieldClassExcluder withExclusionStrategy(ClassMatcher strategy, boolean serialization, boolean deserialization) {
        FieldClassExcluder result = clone();
        // A strategy can be registered for one direction only; the other direction keeps sharing
        // the earlier list.
        if (serialization) {
            result.serializationStrategies = new ArrayList<>(serializationStrategies);
            result.serializationStrategies.add(strategy);
        }
        if (deserialization) {
            result.deserializationStrategies = new ArrayList<>(deserializationStrategies);
            result.deserializationStrategies.add(strategy);
        }
        return result;
    }

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken) {
        Class<?> rawType = typeToken.getRawType();
        boolean excludeClass = isExcludedClass(rawType);
        // Class-level exclusion covers both directions, while strategies apply per direction. A
        // strategy added for serialization only sets skipSerialize, so the adapter writes null but
        // still reads through the delegate.
        final boolean skipSerialize = excludeClass || matchesStrategy(rawType, true);
        final boolean skipDeserialize = excludeClass || matchesStrategy(rawType, false);

        if (!skipSerialize && !skipDeserialize) {
            // Null tells Gson that this factory does not handle the type, so lookup moves on to
            // later factories.
            return null;
        }

        return new TypeAdapter<T>() {
            public TypeAdapter<T> delegate;

            @Override
            public T read(JsonReader in) throws IOException {
                if (skipDeserialize) {
                    // skipValue consumes the whole value, including nested arrays or objects, so
                    // the reader stays aligned for the next token.
                    in.skipValue();
                    return null;
                }
                return delegate().read(in);
            }

            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (skipSerialize) {
                    out.nullValue();
                    return;
                }
                delegate().write(out, value);
            }

            // looked up lazily on first use
            public final TypeAdapter<T> delegate() {
                TypeAdapter<T> d = delegate;
                // getDelegateAdapter skips this factory, so the lookup finds the next adapter
                // instead of this one again. The result is cached, so the lookup happens at most
                // once per adapter unless it returns null.
                return d != null ? d : (delegate = gson.getDelegateAdapter(FieldClassExcluder.this, typeToken));
            }
        };
    }


    public boolean excludeField(Field field, boolean serialize) {
        // Any overlap between the configured bits and the field's bits excludes the field.
        if ((modifiers & field.getModifiers()) != 0) {
            // Modifiers
            return true;
        }
        if (version != IGNORE_VERSIONS && !isVersionInRange(field.getAnnotation(Since.class), field.getAnnotation(Until.class))) {
            // outside the configured version range
            return true;
        }
        // Synthetic fields, such as an inner class's hidden reference to its outer instance, are
        // always excluded.
        if (field.isSynthetic()) {
            return true;
        }

        // With requireExpose set, a field needs a SerializationConfig annotation whose flag for
        // this direction is true. A field without the annotation is excluded in both directions.
        if (requireExpose) {
            SerializationConfig serializationConfig = field.getAnnotation(SerializationConfig.class);
            if (serializationConfig == null || (serialize ? !serializationConfig.serialize() : !serializationConfig.deserialize())) {
                return true;
            }
        }

        if (!serializeInnerClasses && isInnerNonStatic(field.getType())) {
            // non-static inner class type
            return true;
        }
        if (isAnonymousOrLocal(field.getType())) {
            // anonymous or local class type
            return true;
        }

        // Strategies are consulted only after every built-in check has passed. FieldInfo is built
        // only when at least one strategy exists.
        List<ClassMatcher> list = serialize ? serializationStrategies : deserializationStrategies;
        if (!list.isEmpty()) {
            FieldInfo fieldInfo = new FieldInfo(field);
            for (ClassMatcher exclusionStrategy : list) {
                if (exclusionStrategy.matchesInfo(fieldInfo)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean excludeClass(Class<?> clazz, boolean serialize) {
        // For classes, only version, inner-class, anonymous/local and strategy rules apply;
        // modifiers, synthetic and expose are field-only checks.
        return isExcludedClass(clazz)
                || matchesStrategy(clazz, serialize);
    }

    // version range, inner classes and anonymous/local classes
    public final boolean isExcludedClass(Class<?> clazz) {
        if (version != IGNORE_VERSIONS && !isVersionInRange(clazz.getAnnotation(Since.class), clazz.getAnnotation(Until.class))) {
            return true;
        }
        if (!serializeInnerClasses && isInnerNonStatic(clazz)) {
            return true;
        }
        if (isAnonymousOrLocal(clazz)) {
            return true;
        }
        return false;
    }

    public final boolean matchesStrategy(Class<?> clazz, boolean serialize) {
        List<ClassMatcher> list = serialize ? serializationStrategies : deserializationStrategies;
        for (ClassMatcher exclusionStrategy : list) {
            if (exclusionStrategy.matches(clazz)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isAnonymousOrLocal(Class<?> clazz) {
        // Enums are exempt because an enum constant with a body is compiled as an anonymous class.
        return !Enum.class.isAssignableFrom(clazz)
                && (clazz.isAnonymousClass() || clazz.isLocalClass());
    }

    public final boolean isInnerNonStatic(Class<?> clazz) {
        // Only member classes qualify, so top-level, local and anonymous classes never count as
        // inner non-static here.
        return clazz.isMemberClass() && !isStaticClass(clazz);
    }

    public final boolean isStaticClass(Class<?> clazz) {
        return (clazz.getModifiers() & Modifier.STATIC) != 0;
    }

    public final boolean isVersionInRange(Since version, Until until) {
        return isSinceVersionOk(version) && isUntilVersionOk(until);
    }

    public final boolean isSinceVersionOk(Since version) {
        // The lower bound is inclusive: at version 2.0, @Since(2.0) passes and @Since(2.1) fails.
        if (version != null && version.value() > this.version) {
            return false;
        }
        return true;
    }

    public final boolean isUntilVersionOk(Until until) {
        // The upper bound is exclusive: at version 2.0, @Until(2.0) fails and @Until(2.1) passes.
        if (until != null && until.value() <= this.version) {
            return false;
        }
        return true;
    }
}
