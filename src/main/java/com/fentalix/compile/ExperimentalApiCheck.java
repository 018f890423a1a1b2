package com.fentalix.compile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The experimental API level may only be used by classes compiled as a preview (minor version
 * 0xFFFF), as ASM requires.
 */
public final class ExperimentalApiCheck {
    public static void check(Object caller) {
        Class<?> callerClass = caller.getClass();
        String resource = callerClass.getName().replace('.', '/') + ".class";
        ClassLoader loader = callerClass.getClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(resource);
        if (in != null) {
            try (DataInputStream data = new DataInputStream(in)) {
                data.readInt();
                if (data.readUnsignedShort() == 0xFFFF) {
                    return;
                }
            } catch (IOException e) {
                // an unreadable class file is refused below
            }
        }
        throw new IllegalStateException("The experimental API level can only be used by classes compiled with --enable-preview");
    }
}
