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
public class MethodSignatureCopy {
  public final String name;
  public final String descriptor;

  public static final Map<String, String> PRIMITIVE_CODES;
  static {
    PRIMITIVE_CODES = new HashMap<String, String>();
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

  /**
   * Creates a method signature from a method name and a method descriptor.
   *
   * @param name the method name, e.g. {@code "main"}.
   * @param descriptor the method descriptor, e.g. {@code "([Ljava/lang/String;)V"}.
   */
  public MethodSignatureCopy(String name, String descriptor) {
    this.name = name;
    this.descriptor = descriptor;
  }

  public MethodSignatureCopy(String name, Type returnType,
                             Type[] argTypes) {
    this(name, Type.getMethodDescriptor(returnType, argTypes));
  }

  /**
   * Returns a method signature for the {@link Method} object specified, e.g.,
   * {@code "main([Ljava/lang/String;)V"}.
   *
   * @param method the method object.
   */
  public static MethodSignatureCopy fromMethod(Method method) {
    return new MethodSignatureCopy(method.getName(), Type.getMethodDescriptor(method));
  }


  public static MethodSignatureCopy fromConstructor(Constructor<?> constructor) {
    return new MethodSignatureCopy("<init>", Type.getConstructorDescriptor(constructor));
  }

  /**
   * Constructs a signature by parsing a string, e.g.,
   * {@code "void main(String[])"}. Class names without a package are taken
   * to be in {@code java.lang}. Names of built-in types may also be used (e.g.
   * {@code "char"} or {@code "byte[][]"}).
   *
   * @param signature the method signature.
   */
  public static MethodSignatureCopy parse(String signature) {
    return parseDescriptor(signature, false);
  }

  /**
   * The input must look like "<return type> <name>(<params>)". With no space, no '(' after it or
   * no ')' after the '(', this throws IllegalArgumentException. Example: "int f(int, long)" gives
   * name "f" and descriptor "(IJ)I".
   */
  public static MethodSignatureCopy parseDescriptor(String signature, boolean internal) {
    int retTypeLim = signature.indexOf(' ');
    int nameStart = retTypeLim;
    int parOff = signature.indexOf('(', nameStart);

    int argTypeStart = parOff + 1;
    int argTypeEnd = signature.indexOf(')', argTypeStart);

    if ((retTypeLim == -1) || (argTypeStart == 0) || (argTypeEnd == -1)) {
      throw new IllegalArgumentException();
    }

    String retType = signature.substring(0, retTypeLim);
    String name = signature.substring(nameStart + 1, parOff).trim();

    int splitLim;
    StringBuilder builder = new StringBuilder();
    builder.append('(');
    // Runs at least once. For "()" the only piece is empty and adds nothing, so the result is "()"
    // followed by the return type.
    do {
      String argType;
      splitLim = signature.indexOf(',', argTypeStart);
      if (splitLim == -1) {
        argType = signature.substring(argTypeStart, argTypeEnd).trim();
      } else {
        argType = signature.substring(argTypeStart, splitLim).trim();
        argTypeStart = splitLim + 1;
      }
      builder.append(toDescriptor(argType, internal));
    } while (splitLim != -1);
    builder.append(')').append(toDescriptor(retType, internal));
    return new MethodSignatureCopy(name, builder.toString());
  }

  // When internal is set, names without a package get no java/lang/ prefix.
  public static String toDescriptor(String type, boolean internal) {
    // An empty type gives an empty string, which is how an empty parameter list contributes
    // nothing.
    if ("".equals(type)) {
      return type;
    }

    // One '[' per array dimension.
    StringBuilder builder = new StringBuilder();
    int k = 0;
    // Each "[]" adds one '[', and indexOf + 1 steps past the match. Example: "char[]" gives "["
    // and then "[C".
    while ((k = type.indexOf("[]", k) + 1) > 0) {
      builder.append('[');
    }
    // Removes two characters per dimension from the end, which assumes all "[]" come last.
    type = type.substring(0, type.length() - builder.length() * 2);

    String primitive = PRIMITIVE_CODES.get(type);
    if (primitive != null) {
      builder.append(primitive);
    } else {
      builder.append('L');
      // "Object" gives "Ljava/lang/Object;" when internal is false and "LObject;" when it is true.
      // Dots become slashes.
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
    // No separator between name and descriptor.
    return name + descriptor;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof MethodSignatureCopy)) {
      return false;
    }
    MethodSignatureCopy o = (MethodSignatureCopy) other;
    return name.equals(o.name) && descriptor.equals(o.descriptor);
  }

  @Override
  public int hashCode() {
    // Combines both fields that equals compares.
    return name.hashCode() ^ descriptor.hashCode();
  }
}
