import com.fentalix.ReWriter;
import com.fentalix.compile.BytecodeHooker;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Does the part of the build host that loads the tool: it calls ReWriter.agentmain with a bundle
 * made from its arguments, then has the classes of a jar rewritten.
 *
 *   java -cp target/rewriter-8.20.0-all.jar example/Rewrite.java [MODE] IN [OUT] [KEY=VALUE ...]
 *
 * MODE: none, IN.jar is copied to OUT.jar through ReWriter.isInstrumentable and visitClassBytes;
 * --visitor, the same through ReWriter.createVisitor with the host's own ClassReader and
 * ClassWriter; --hooker, the jar or class folder IN is rewritten in place by BytecodeHooker.
 * KEY=VALUE goes into the bundle (COMPILE_EXCLUDE takes a comma-separated list), except
 * OPTIONS=..., which is agentmain's options string.
 */
public class Rewrite {
    public static void main(String[] args) throws Exception {
        String mode = args[0].startsWith("--") ? args[0] : "";
        List<String> paths = new ArrayList<String>();
        Map<String, Object> bundle = new HashMap<String, Object>();
        String options = null;
        for (int i = mode.isEmpty() ? 0 : 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                paths.add(args[i]);
            } else if (args[i].startsWith("OPTIONS=")) {
                options = args[i].substring(eq + 1);
            } else {
                String key = args[i].substring(0, eq);
                String value = args[i].substring(eq + 1);
                bundle.put(key, ReWriter.COMPILE_EXCLUDE.equals(key) ? value.split(",") : value);
            }
        }
        ReWriter.agentmain(options, bundle);
        File in = new File(paths.get(0));
        if (mode.equals("--hooker")) {
            if (in.isDirectory()) {
                BytecodeHooker.hookDirectory(in);
            } else {
                BytecodeHooker.hookJar(in, com.fentalix.compile.AgentConfig.getLogger(), false);
            }
            return;
        }
        int changed = 0;
        try (JarFile jar = new JarFile(in);
             JarOutputStream out = new JarOutputStream(new FileOutputStream(paths.get(1)))) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                byte[] bytes = readAll(jar.getInputStream(entry));
                byte[] result = bytes;
                String name = entry.getName();
                if (name.endsWith(".class")) {
                    String className = name.substring(0, name.length() - ".class".length());
                    if (mode.equals("--visitor")) {
                        result = throughVisitor(bytes);
                    } else if (ReWriter.isInstrumentable(className, new String[0])) {
                        result = ReWriter.visitClassBytes(new ByteArrayInputStream(bytes), className);
                    }
                }
                if (!java.util.Arrays.equals(bytes, result)) {
                    changed++;
                    System.out.println("rewritten: " + name);
                }
                out.putNextEntry(new JarEntry(name));
                out.write(result);
                out.closeEntry();
            }
        }
        System.out.println(changed + " classes rewritten into " + paths.get(1));
    }

    static byte[] throughVisitor(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        final List<String> annotations = new ArrayList<String>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                annotations.add(descriptor);
                return null;
            }
        }, ClassReader.SKIP_CODE);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        ClassVisitor visitor = (ClassVisitor) ReWriter.createVisitor(writer, reader.getClassName(),
                reader.getSuperName(), reader.getInterfaces(), annotations.toArray(new String[0]));
        reader.accept(visitor, ClassReader.SKIP_FRAMES);
        return writer.toByteArray();
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toByteArray();
    }
}
