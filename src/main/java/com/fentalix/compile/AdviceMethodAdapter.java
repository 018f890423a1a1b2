/*
 * Base advice that can copy the receiver and arguments into fresh locals on entry and send later
 * loads of those slots to the copies. AdviceAdapter drives onMethodEnter and onMethodExit, which
 * are final here and hand control to insertEnterCode and insertExitCode for subclasses. argsSaved
 * and argsBaseLocal must be set before the code is visited, because the entry copy reads them.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import java.util.ArrayList;
import java.util.List;

public class AdviceMethodAdapter extends AdviceAdapter {
   public Type[] argTypes;
   public boolean argsSaved;
   public int argsBaseLocal;
   /**
    * Every slot written by the entry copy; remapLocal redirects a slot only when its copy is
    * listed here.
    */
   public List<Integer> savedLocals = new ArrayList();

   public AdviceMethodAdapter(int api, MethodVisitor mv, int access, String name, String descriptor) {
      super(api, mv, access, name, descriptor);
      // Only non-native instance methods with a downstream visitor are accepted and anything else
      // throws, since the entry copy treats slot 0 as this and arguments as starting at slot 1.
      if (this.mv != null && (access & Opcodes.ACC_NATIVE) <= 0) {
         if ((access & Opcodes.ACC_STATIC) != 0) {
            throw new RuntimeException("I haven't considered the non member method! " + name + descriptor + ":" + access);
         } else {
            this.argTypes = Type.getMethodType(descriptor).getArgumentTypes();
         }
      } else {
         throw new RuntimeException("I haven't considered the non member method! " + name + descriptor + ":" + access);
      }
   }

   public void loadLocal(int opCode, int lvIndex) {
      // Only the load opcodes ILOAD through ALOAD are remapped; stores and all other opcodes keep
      // the slot as given.
      if (opCode >= Opcodes.ILOAD && opCode <= Opcodes.ALOAD) {
         lvIndex = this.remapLocal(lvIndex);
      }

      this.visitVarInsn(opCode, lvIndex);
   }

   public void visitMethodInsnCall(int opCode, String owner, String name, String desc, boolean onItf) {
      this.visitMethodInsn(opCode, owner, name, desc, onItf);
   }

   public final void onMethodEnter() {
      // Copy "this" and every argument into locals starting at argsBaseLocal
      if (this.argsSaved) {
         this.visitVarInsn(Opcodes.ALOAD, 0);
         this.visitVarInsn(Opcodes.ASTORE, this.argsBaseLocal);
         this.savedLocals.add(this.argsBaseLocal);
         int argIndex = 1;
         Type[] types = this.argTypes;
         int count = types.length;

         for (int idx = 0; idx < count; ++idx) {
            Type argType = types[idx];
            this.visitVarInsn(argType.getOpcode(Opcodes.ILOAD), argIndex);
            // Example with arguments (int, long, Object) and argsBaseLocal 10: this goes to 10,
            // the int from 1 to 11, the long from 2 to 12, the Object from 4 to 14, so
            // remapLocal(4) gives 14 while remapLocal(3) stays 3.
            int savedIndex = this.argsBaseLocal + argIndex;
            this.visitVarInsn(argType.getOpcode(Opcodes.ISTORE), savedIndex);
            this.savedLocals.add(savedIndex);
            argIndex += argType.getSize();
         }
      }

      this.insertEnterCode();
   }

   public void insertEnterCode() {
   }

   public void insertExitCode(int opcode) {
   }

   public final void onMethodExit(int opcode) {
      this.insertExitCode(opcode);
   }

   // Maps an original local index to its saved copy, if one was made
   public int remapLocal(int local) {
      // The copy of this or of an argument in slot local is at argsBaseLocal + local.
      if (this.argsSaved && this.savedLocals.contains(this.argsBaseLocal + local)) {
         return this.argsBaseLocal + local;
      } else {
         return local;
      }
   }
}
