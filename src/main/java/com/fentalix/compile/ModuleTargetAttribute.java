/*
 * Class-file attribute named ModuleTarget whose body is one two-byte constant-pool index of a
 * UTF-8 target string: read resolves that string into a new instance, and write adds target to the
 * pool and writes its index.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;

public final class ModuleTargetAttribute extends RawAttribute
{
    public String target;

    public ModuleTargetAttribute(String target)
    {
        super("ModuleTarget");
        this.target = target;
    }

    public ModuleTargetAttribute()
    {
        this(null);
    }

    @Override
    public RawAttribute read(ClassReader cr, int off, int len, char[] buf, int codeOff, Label[] labels)
    {
        ModuleTargetAttribute moduleTargetAttribute = new ModuleTargetAttribute(cr.readUTF8(off, buf));
        return moduleTargetAttribute;
    }

    @Override
    public ByteVector write(ClassWriter cw, byte[] code, int len, int maxStack, int maxLocals)
    {
        ByteVector bv = new ByteVector();
        // A null target writes index 0, which no constant-pool entry uses.
        int targetIndex = target == null ? 0 : cw.newUTF8(target);
        bv.putShort(targetIndex);
        return bv;
    }
}
