/*
 * Holds the per-class state that a transformation pass works with: the class name, super types,
 * interfaces, an annotation list, a member map, and a done flag that the visitors here set once
 * they inject code. Method lookups and resolution are delegated to a ClassInfoFactory, which is
 * the default one unless another is given. reset nulls the name and both type arrays, so a reused
 * instance needs setClassName and the type setters called again before getDottedName,
 * getSuperTypes or getInterfaces are relied on.
 */
package com.fentalix.compile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClassInfo {
    public final ClassInfoFactory resolver;
    public String className;
    public String[] superTypes = new String[0];
    public String[] interfaces = new String[] {"Ljava/lang/Object;"};
    public boolean done;
    public HashMap memberMap;
    public ArrayList annotations = new ArrayList();

    public ClassInfo(ClassInfoFactory resolver) {
        this.resolver = resolver;
        memberMap = new HashMap();
    }

    public ClassInfo() {
        this(ClassInfoFactory.getDefault());
    }

    public void reset() {
        done = false;
        className = null;
        superTypes = null;
        interfaces = null;

        if (annotations != null)
            annotations.clear();
    }

    public void markDone() {
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Removes every copy of desc, since List.remove drops only one per call, then appends a single
     * copy, so [A, B, A] becomes [B, A]; a desc that is absent is simply appended.
     */
    public void moveToEnd(String desc) {
        while (annotations.remove(desc))
            ; // Nothing
        annotations.add(desc);
    }

    public void addAnnotation(String desc) {
        annotations.add(desc);
    }

    public boolean hasAnnotation(String desc) {
        return annotations.contains(desc);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public String getDottedName() {
        return className.replace("/", ".");
    }

    public void setSuperType(String superName) {
        this.superTypes = new String[]{superName};
    }

    public void setSuperTypes(String[] superNames) {
        // A null or empty array is ignored, and the previous super types stay.
        if (superNames != null && superNames.length > 0)
            this.superTypes = superNames;
    }

    public String getSuperType() {
        // Falls back to the Object descriptor when the array is empty, as it starts out, or null
        // after reset.
        if (superTypes != null && superTypes.length > 0)
            return superTypes[0];

        return "Ljava/lang/Object;";
    }

    public String[] getSuperTypes() {
        return superTypes;
    }

    public void setInterfaces(String[] interfaces) {
        this.interfaces = interfaces;
    }

    public String[] getInterfaces() {
        return interfaces;
    }

    public MethodKey resolve(MethodKey mk) {
        return resolver.resolve(mk);
    }

    public ArrayList lookup(String owner, String methodName, String methodDesc, String type) {
        return resolver.lookup(owner, methodName, methodDesc, type);
    }

    public boolean hasMember(String className, String name) {
        return containsMember(memberMap, className, name);
    }

    public void putMember(String className, String name) {
        // Keys the entry as this class's name, then '#', then the given class name, so
        // hasMember(c, n) is true only under the same current className, for the same c, and with
        // a stored name equal to n.
        memberMap.put(this.className + "#" + className, name);
    }

    public final boolean containsMember(Map map, String name, String typeName) {
        String canonical = (String) map.get(className + "#" + name);

        return canonical != null && typeName.equals(canonical);
    }
}
