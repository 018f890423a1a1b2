/*
 * Wraps an annotation visitor so that attribute names, descriptors and values pass through a
 * Remapper before they reach the delegate. Nested annotations and arrays get a child built by
 * attachVisitor. That child keeps the prefixed wrapper unless wrapVisitor yields a visitor that
 * differs in class, api, delegate or remapper.
 */
package com.fentalix.compile;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.*;

/**
 * Forwards to a delegate visitor with names, descriptors and values passed through the Remapper.
 * Child visitors share the same api and mapper.
 */
public class RemappingVisitor extends VisitorBase {
   public final Remapper remapper;
   /**
    * The annotation descriptor used to qualify attribute names in mapName; when it is null, names
    * pass through unmapped.
    */
   public final String prefix;

   @Deprecated
   public RemappingVisitor(VisitorBase visitorBase, Remapper remapper) {
      this((String)null, visitorBase, remapper);
   }

   /**
    * Defaults the API level to ASM9.
    */
   public RemappingVisitor(String descriptor, VisitorBase visitorBase, Remapper remapper) {
      this(Opcodes.ASM9, descriptor, visitorBase, remapper);
   }

   @Deprecated
   public RemappingVisitor(int api, VisitorBase visitorBase, Remapper remapper) {
      this(api, null, visitorBase, remapper);
   }

   public RemappingVisitor(int api, String prefix, VisitorBase visitorBase, Remapper remapper) {
      super(api, visitorBase);
      this.prefix = prefix;
      this.remapper = remapper;
   }

   @Override
   public void visit(String name, Object value) {
      super.visit(this.mapName(name), this.remapper.mapValue(value));
   }

   @Override
   public void visitEnum(String name, String descriptor, String value) {
      super.visitEnum(this.mapName(name), this.remapper.mapDesc(descriptor), value);
   }

   @Override
   public VisitorBase visitAnnotation(String name, String descriptor) {
      VisitorBase visitorBase = super.visitAnnotation(this.mapName(name), this.remapper.mapDesc(descriptor));
      if (visitorBase == null) {
         return null;
      } else {
         // When the delegate hands back itself, this wrapper also returns itself, so later calls
         // still go through the mapper. Otherwise the original, unmapped descriptor becomes the
         // child's prefix.
         return visitorBase == this.delegate ? this : this.attachVisitor(descriptor, visitorBase);
      }
   }

   @Override
   public VisitorBase visitArray(String name) {
      VisitorBase visitorBase = super.visitArray(this.mapName(name));
      if (visitorBase == null) {
         return null;
      } else {
         // The array child gets a null prefix, so element names reach the delegate unmapped.
         return visitorBase == this.delegate ? this : this.attachVisitor(null, visitorBase);
      }
   }

   @Deprecated
   public VisitorBase wrapVisitor(VisitorBase visitorBase) {
      return new RemappingVisitor(this.api, null, visitorBase, this.remapper);
   }

   public VisitorBase attachVisitor(String descriptor, VisitorBase visitorBase) {
      // With the plain wrapVisitor, its result matches in class, api, delegate and remapper, so
      // the prefixed visitor is kept. An override that returns a different visitor is used
      // instead.
      return new RemappingVisitor(this.api, descriptor, visitorBase, this.remapper).reuseIfEqual(this.wrapVisitor(visitorBase));
   }

   // Returns this visitor when the given one is an equivalent remapping visitor (e.g. from an unchanged wrapVisitor).
   public final VisitorBase reuseIfEqual(VisitorBase visitorBase) {
      // The prefix is not compared, so two wrappers that differ only in prefix count as equivalent
      // here.
      if (visitorBase.getClass() == this.getClass()) {
         RemappingVisitor remappingVisitor = (RemappingVisitor)visitorBase;
         if (remappingVisitor.api == this.api && remappingVisitor.delegate == this.delegate && remappingVisitor.remapper == this.remapper) {
            return this;
         }
      }

      return visitorBase;
   }

   public final String mapName(String name) {
      // Example: prefix "Lcom/a/Ann;" with name "value" becomes
      // mapAnnotationAttributeName("Lcom/a/Ann;", "value").
      return this.prefix == null ? name : this.remapper.mapAnnotationAttributeName(this.prefix, name);
   }
}
