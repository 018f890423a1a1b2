package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;
import org.objectweb.asm.signature.*;

import java.util.ArrayList;

/**
 * A {@link SignatureVisitor} that remaps the type names of a visited signature
 * before passing them on.
 */
public class RemapNameVisitor extends SignatureVisitor {

  /**
   * The visitor to which this visitor delegates method calls.
   */
  public final SignatureVisitor delegate;

  /**
   * The remapper to use to remap the types in the visited signature.
   */
  public final Remapper remapper;

  /**
   * Stack of the class type names being visited. Used to handle inner class types.
   */
  public ArrayList<String> classNameStack;

  /**
   * Constructs a new {@link RemapNameVisitor}.
   *
   * @param signatureVisitor the visitor this visitor must delegate to.
   * @param remapper         the remapper to use to remap the types in the visited signature.
   */
  public RemapNameVisitor(final SignatureVisitor signatureVisitor,
                          final Remapper remapper) {
    this(Opcodes.ASM9, signatureVisitor, remapper);
  }

  /**
   * Constructs a new {@link RemapNameVisitor}.
   *
   * @param api              the API version implemented by this visitor.
   * @param signatureVisitor the visitor this visitor must delegate to.
   * @param remapper         the remapper to use to remap the types in the visited signature.
   */
  public RemapNameVisitor(final int api, final SignatureVisitor signatureVisitor,
                          final Remapper remapper) {
    super(api);
    this.delegate = signatureVisitor;
    this.remapper = remapper;
    this.classNameStack = new ArrayList<String>();
  }

  @Override
  public void visitClassType(String name) {
    // Pushes the unmapped name. visitInnerClassType extends it and visitEnd pops it, so every
    // class type must end with visitEnd.
    classNameStack.add(name);
    delegate.visitClassType(this.remapper.map(name));
  }

  @Override
  public void visitInnerClassType(String name) {
    // Requires a preceding visitClassType; on an empty stack, remove throws
    // IndexOutOfBoundsException. The top is replaced by the full inner name so nested inner types
    // chain: "a/B", then "C", then "D" gives "a/B$C$D".
    final String outerName = classNameStack.remove(classNameStack.size() - 1);
    final String innerName = outerName + '$' + name;
    classNameStack.add(innerName);

    final String mappedOuterName = this.remapper.map(outerName);
    final String mappedName = this.remapper.map(innerName);

    // The delegate receives only the simple inner name. Example: "a/B" maps to "x/Y" and "a/B$C"
    // maps to "x/Y$Z", so "Z" is passed on. Otherwise the text after the last '$' is used, or the
    // whole mapped name when it has none.
    String remappedInnerName;
    final String prefix = mappedOuterName + '$';
    if (mappedName.startsWith(prefix)) {
      remappedInnerName = mappedName.substring(prefix.length());
    } else {
      final int index = mappedName.lastIndexOf('$');
      if (index != -1) {
        remappedInnerName = mappedName.substring(index + 1);
      } else {
        remappedInnerName = mappedName;
      }
    }
    delegate.visitInnerClassType(remappedInnerName);
  }

  @Override
  public void visitTypeVariable(String name) {
    // Type variable names are not class names and pass through unmapped.
    delegate.visitTypeVariable(name);
  }

  @Override
  public void visitFormalTypeParameter(String name) {
    delegate.visitFormalTypeParameter(name);
  }

  @Override
  public SignatureVisitor visitArrayType() {
    // Returning this keeps the array element type going through remapping.
    delegate.visitArrayType();
    return this;
  }

  @Override
  public void visitBaseType(char descriptor) {
    delegate.visitBaseType(descriptor);
  }

  @Override
  public SignatureVisitor visitClassBound() {
    delegate.visitClassBound();
    return this;
  }

  @Override
  public SignatureVisitor visitTypeArgument(final char wildcard) {
    delegate.visitTypeArgument(wildcard);
    return this;
  }

  @Override
  public void visitTypeArgument() {
    delegate.visitTypeArgument();
  }

  @Override
  public SignatureVisitor visitSuperclass() {
    delegate.visitSuperclass();
    return this;
  }

  @Override
  public SignatureVisitor visitInterface() {
    delegate.visitInterface();
    return this;
  }

  @Override
  public SignatureVisitor visitParameterType() {
    delegate.visitParameterType();
    return this;
  }

  @Override
  public SignatureVisitor visitReturnType() {
    delegate.visitReturnType();
    return this;
  }

  @Override
  public SignatureVisitor visitExceptionType() {
    delegate.visitExceptionType();
    return this;
  }

  @Override
  public SignatureVisitor visitInterfaceBound() {
    delegate.visitInterfaceBound();
    return this;
  }

  @Override
  public void visitEnd() {
    delegate.visitEnd();
    // leave the current class type
    classNameStack.remove(classNameStack.size() - 1);
  }
}
