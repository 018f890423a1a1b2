/*
 * Rebuilds ASM constant values of type Type, Handle and ConstantDynamic as new objects and passes
 * every other value through unchanged. resolveValue picks a converter by runtime class.
 * toConstantDynamic calls back into resolveValue for each bootstrap argument, so nested constants
 * are rebuilt recursively, and it rebuilds the bootstrap handle with toHandle. Reflection reaches
 * members that ASM keeps private, and any failure is printed to stderr and becomes a null result.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;

public class ConstantConverter {
   /**
    * Strings, numbers and null match none of the checks and come back as given. The stderr lines
    * surround only the Handle and ConstantDynamic conversions.
    */
   public static Object resolveValue(Object value) {
      if (value instanceof Type) {
         value = toAsmType((Type)value);
      } else if (value instanceof Handle) {
         System.err.println("处理" + "Handler" + value);
         value = toHandle((Handle)value);
         System.err.println("处理" + "Handler" + "成功" + value);
      } else if (value instanceof ConstantDynamic) {
         System.err.println("处理" + "ConstantDynamic" + value);
         value = toConstantDynamic((ConstantDynamic)value);
         System.err.println("处理" + "ConstantDynamic" + "成功" + value);
      }

      return value;
   }

   public static ConstantDynamic toConstantDynamic(ConstantDynamic dynamic) {
      Object[] arguments = null;

      try {
         Method argumentsMethod = dynamic.getClass().getDeclaredMethod("getBootstrapMethodArgumentsUnsafe");
         argumentsMethod.setAccessible(true);
         // Each resolved argument is written back into the array this private accessor returned,
         // and that same array is passed to the new constant.
         arguments = (Object[])((Object[])argumentsMethod.invoke(dynamic));

         for(int index = 0; index < arguments.length; ++index) {
            arguments[index] = resolveValue(arguments[index]);
         }

         // The name and descriptor are reused as they are; only the bootstrap handle and the
         // arguments are rebuilt.
         return new ConstantDynamic(dynamic.getName(), dynamic.getDescriptor(), toHandle(dynamic.getBootstrapMethod()), arguments);
      } catch (Throwable e) {
         e.printStackTrace();
         System.err.println("重点关注类型异常: " + dynamic + " ==  G8 " + "ConstantDynamic");
         return null;
      }
   }

   public static Handle toHandle(Handle handle) {
      // All five components are carried over, including the interface flag, so the copy refers to
      // the same member.
      return new Handle(handle.getTag(), handle.getOwner(), handle.getName(), handle.getDesc(), handle.isInterface());
   }

   // Copies the internal fields into ASM's private Type constructor via reflection.
   public static Type toAsmType(Type source) {
      Type type = null;

      try {
         Class sourceClass = source.getClass();
         Field sortField = sourceClass.getDeclaredField("sort");
         sortField.setAccessible(true);
         Field bufferField = sourceClass.getDeclaredField("valueBuffer");
         bufferField.setAccessible(true);
         Field beginField = sourceClass.getDeclaredField("valueBegin");
         beginField.setAccessible(true);
         Field endField = sourceClass.getDeclaredField("valueEnd");
         endField.setAccessible(true);
         // The private constructor takes sort, buffer, begin and end in that order, matching the
         // four fields read above.
         Constructor constructor = Type.class.getDeclaredConstructor(new Class[]{Integer.TYPE, String.class, Integer.TYPE, Integer.TYPE});
         constructor.setAccessible(true);
         type = (Type)constructor.newInstance(sortField.get(source), bufferField.get(source), beginField.get(source), endField.get(source));
      } catch (Throwable e) {
         e.printStackTrace();
         System.err.println("重点关注类型异常: " + source + " ==  G8 " + "Type");
      }

      // This is null when any reflective step throws.
      return type;
   }
}
