/*
 * Instruction node for a single method call that stores its opcode, owner, name, descriptor and
 * interface flag, and replays them onto a MethodVisitor in accept, followed by its annotations.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

import java.util.Map;

public class MethodInvocation extends InstructionNode {
   public String owner;
   public String methodName;
   public String descriptor;
   public boolean isInterface;

   public MethodInvocation(int opcode, String owner, String name, String descriptor) {
      // The interface flag defaults to true only for the INVOKEINTERFACE
      // opcode.
      this(opcode, owner, name, descriptor, opcode == Opcodes.INVOKEINTERFACE);
   }

   public MethodInvocation(int opcode, String owner, String name, String descriptor, boolean isInterface) {
      super(opcode);
      this.owner = owner;
      this.methodName = name;
      this.descriptor = descriptor;
      this.isInterface = isInterface;
   }

   /**
    * Only the opcode changes; isInterface keeps its value, so switching to or from INVOKEINTERFACE
    * leaves the flag as it was.
    */
   public void setOpcode(int opcode) {
      this.opcode = opcode;
   }

   public int getType() {
      return METHOD_INSN;
   }

   public void accept(MethodVisitor mv) {
      mv.visitMethodInsn(this.opcode, this.owner, this.methodName, this.descriptor, this.isInterface);
      this.acceptAnnotations(mv);
   }

   /**
    * The label mapping is not consulted because a call refers to no labels; the copy carries this
    * node's fields and annotations.
    */
   public InstructionNode clone(Map mapping) {
      return new MethodInvocation(this.opcode, this.owner, this.methodName, this.descriptor, this.isInterface).cloneAnnotations(this);
   }
}
