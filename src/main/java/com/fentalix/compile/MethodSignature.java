package com.fentalix.compile;

import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Is a representation of a method signature, i.e., its name and its descriptor.
 *
 *
 * @see Type
 */
public class MethodSignature {
    /**
     * Creates a method signature from a method name and a method descriptor.
     *
     * @param name the method name, e.g. {@code "main"}.
     * @param descriptor the method descriptor, e.g. {@code "([Ljava/lang/String;)V"}.
     */
    public MethodSignature(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public MethodSignature(String name, Type returnType,
                           Type[] argTypes) {
        this(name, Type.getMethodDescriptor(returnType, argTypes));
    }

    /**
     * Returns a method signature for the {@link Method} object specified, e.g.,
     * {@code "main([Ljava/lang/String;)V"}.
     *
     * @param function the method object.
     */
    public static MethodSignature fromMethod(Method function) {
        return new MethodSignature(function.getName(), Type.getMethodDescriptor(function));
    }

    /**
     * Returns a method signature for the {@link Constructor} object specified;
     * its name is {@code "<init>"}.
     *
     * @param constructor the constructor object.
     */
    public static MethodSignature fromConstructor(Constructor<?> constructor) {
        return new MethodSignature("<init>", Type.getConstructorDescriptor(constructor));
    }

    /**
     * Constructs a signature by parsing a string, e.g.,
     * {@code "void main(String[])"}. Class names without a package are taken
     * to be in {@code java.lang}. Names of built-in types may also be used (e.g.
     * {@code "char"} or {@code "byte[][]"}).
     *
     * @param descriptor the method signature.
     */
    public static MethodSignature parse(String descriptor) {
        return parseDescriptor(descriptor, false);
    }

    /**
     * Expects "<return type> <name>(<params>)". The return type is everything before the first
     * space, and the name is the trimmed text between that space and '('. Throws
     * IllegalArgumentException if there is no space, no '(' after it, or no ')' after the '('.
     * Example: "void main(String[])" gives name "main" and descriptor "([Ljava/lang/String;)V".
     */
    public static MethodSignature parseDescriptor(String descriptor,
                                                  boolean internal) {
        // Parses a method signature to find the parameter and return types.
        int returnTypeEnd = descriptor.indexOf(' ');
        int nameStart = returnTypeEnd;
        int parenPos = descriptor.indexOf('(', nameStart);
        int paramTypeStart = parenPos + 1;
        int paramTypeEnd = descriptor.indexOf(')', paramTypeStart);
        if (returnTypeEnd == -1 || paramTypeStart == 0 || paramTypeEnd == -1) {
            throw new IllegalArgumentException();
        }
        String returnType = descriptor.substring(0, returnTypeEnd);
        String name = descriptor.substring(nameStart + 1, parenPos).trim();
        int paramTypeBreak;
        StringBuilder descBuilder = new StringBuilder();
        descBuilder.append('(');
        // The loop runs at least once. With "()" it sees an empty string, and toDescriptor returns
        // that unchanged, so nothing is added. Example: "int f(int, long)" gives "(IJ)I".
        do {
            String paramType;
            paramTypeBreak = descriptor.indexOf(',', paramTypeStart);
            if (paramTypeBreak == -1) {
                paramType = descriptor.substring(paramTypeStart, paramTypeEnd).trim();
            } else {
                paramType = descriptor.substring(paramTypeStart, paramTypeBreak).trim();
                paramTypeStart = paramTypeBreak + 1;
            }
            descBuilder.append(toDescriptor(paramType, internal));
        } while (paramTypeBreak != -1);
        descBuilder.append(')').append(toDescriptor(returnType, internal));
        return new MethodSignature(name, descBuilder.toString());
    }

    /*
     * get object type descriptor with name; when internal is set, names
     * without a package get no java/lang/ prefix
     */
    public static String toDescriptor(String type, boolean internal) {
        // An empty type maps to an empty string; this is how an empty parameter list adds nothing.
        if ("".equals(type)) {
            return type;
        }

        // One '[' per array dimension.
        StringBuilder builder = new StringBuilder();
        int k = 0;
        // Adding 1 to indexOf moves past each "[]" found, and a miss (-1) becomes 0 and ends the
        // loop. Example: "byte[][]" appends "[[", strips 4 characters to get "byte", and ends as
        // "[[B".
        while ((k = type.indexOf("[]", k) + 1) > 0) {
            builder.append('[');
        }
        // Strips two characters per dimension from the end, so every "[]" must be at the end of
        // the name.
        type = type.substring(0, type.length() - builder.length() * 2);

        String primitive = PRIMITIVE_CODES.get(type);
        if (primitive != null) {
            builder.append(primitive);
        } else {
            builder.append('L');
            // A name without a dot is put in java/lang/ unless internal is set. "String" gives
            // "Ljava/lang/String;", and "a.b.C" gives "La/b/C;".
            if (type.indexOf('.') < 0) {
                if (!internal) {
                    builder.append("java/lang/");
                }
                builder.append(type);
            } else {
                builder.append(type.replace('.', '/'));
            }
            builder.append(';');
        }
        return builder.toString();
    }

    /**
     * Returns the method's name, e.g., {@code "main"}.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the method's descriptor, as described by the VM Specification,
     * e.g., {@code "([Ljava/lang/String;)V"}.
     *
     * @return the method's descriptor.
     */
    public String getDescriptor() {
        return descriptor;
    }

    /**
     * Returns the method's return type.
     */
    public Type getReturnType() {
        return Type.getReturnType(descriptor);
    }

    /**
     * Returns information about the method's arguments.
     */
    public Type[] getArgumentTypes() {
        return Type.getArgumentTypes(descriptor);
    }

    @Override
    public String toString() {
        // No separator, e.g. "main([Ljava/lang/String;)V".
        return name + descriptor;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MethodSignature)) {
            return false;
        }
        MethodSignature otherSignature = (MethodSignature) object;
        return name.equals(otherSignature.name)
                && descriptor.equals(otherSignature.descriptor);
    }

    @Override
    public int hashCode() {
        // Uses both fields, as equals does, so equal signatures hash equally.
        return name.hashCode() ^ descriptor.hashCode();
    }

    public final String name;
    public final String descriptor;

    /**
     * Java keywords mapped to descriptor letters; note that long is "J" and boolean is "Z".
     */
    public static final Map<String, String> PRIMITIVE_CODES;

    static {
        PRIMITIVE_CODES = new HashMap<>();
        PRIMITIVE_CODES.put("void", "V");
        PRIMITIVE_CODES.put("byte", "B");
        PRIMITIVE_CODES.put("char", "C");
        PRIMITIVE_CODES.put("double", "D");
        PRIMITIVE_CODES.put("float", "F");
        PRIMITIVE_CODES.put("int", "I");
        PRIMITIVE_CODES.put("long", "J");
        PRIMITIVE_CODES.put("short", "S");
        PRIMITIVE_CODES.put("boolean", "Z");
    }

}
