package com.fentalix;

import com.fentalix.compile.AgentConfig;
import com.fentalix.compile.BytecodeHooker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import static com.fentalix.Classes.*;
import static org.junit.Assert.*;

/** BytecodeHooker rewrites build outputs in place. */
public class BytecodeHookerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static final byte[] TASK = make("com/app/Task", "java/lang/Object", null, "run()V");

    @Before
    public void reset() {
        ReWriter.agentmain(null, new HashMap());
    }

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static File jar(File file, String... namesAndClasses) throws Exception {
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (String name : namesAndClasses) {
                out.putNextEntry(new JarEntry(name + ".class"));
                out.write(make(name, "java/lang/Object", null, "run()V"));
            }
        }
        return file;
    }

    private static boolean taggedEntry(File jar, String name) throws Exception {
        try (JarFile file = new JarFile(jar)) {
            byte[] bytes = readAll(file.getInputStream(file.getEntry(name + ".class")));
            return tagged(verified(bytes), INSTRUMENTED)
                    || tagged(verified(bytes), "Lcom/openrum/sdk/agent/engine/external/ClassRewriter;");
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void classFolderIsRewrittenButNotRClasses() throws Exception {
        File root = temp.newFolder("app", "build", "classes");
        File task = write(new File(root, "com/app/Task.class"), TASK);
        File r = write(new File(root, "com/app/R.class"), make("com/app/R", "java/lang/Object", null, "run()V"));
        File rId = write(new File(root, "com/app/R$id.class"), make("com/app/R$id", "java/lang/Object", null, "run()V"));
        byte[] rBefore = Files.readAllBytes(r.toPath());
        byte[] rIdBefore = Files.readAllBytes(rId.toPath());
        BytecodeHooker.hookDirectory(root);
        assertTrue(tagged(verified(Files.readAllBytes(task.toPath())), INSTRUMENTED));
        assertArrayEquals(rBefore, Files.readAllBytes(r.toPath()));
        assertArrayEquals(rIdBefore, Files.readAllBytes(rId.toPath()));
    }

    @Test
    public void appJarAndSdkJar() throws Exception {
        File app = jar(temp.newFile("app.jar"), "com/app/Task", "com/openrum/sdk/agent/Other", "android/support/v4/Lib");
        assertTrue(BytecodeHooker.hookJar(app, AgentConfig.getLogger(), false));
        assertTrue(taggedEntry(app, "com/app/Task"));
        assertFalse(taggedEntry(app, "com/openrum/sdk/agent/Other"));
        assertFalse(taggedEntry(app, "android/support/v4/Lib"));

        File sdk = jar(temp.newFile("sdk.jar"), "com/openrum/sdk/agent/Agent", "com/app/Task");
        assertTrue(BytecodeHooker.hookJar(sdk, AgentConfig.getLogger(), true));
        assertTrue(taggedEntry(sdk, "com/openrum/sdk/agent/Agent"));
        assertFalse(taggedEntry(sdk, "com/app/Task"));
    }

    @Test
    public void hookFileTakesBuildOutputsOnce() throws Exception {
        File outside = write(new File(temp.getRoot(), "src/com/app/Task.class"), TASK);
        BytecodeHooker.hookFile(outside, AgentConfig.getLogger());
        assertArrayEquals(TASK, Files.readAllBytes(outside.toPath()));

        File built = write(new File(temp.getRoot(), "bin/com/app/Task.class"), TASK);
        BytecodeHooker.hookFile(built, AgentConfig.getLogger());
        byte[] once = Files.readAllBytes(built.toPath());
        assertTrue(tagged(verified(once), INSTRUMENTED));
        write(built, TASK);
        BytecodeHooker.hookFile(built, AgentConfig.getLogger());
        assertArrayEquals(TASK, Files.readAllBytes(built.toPath()));

        File builtJar = jar(new File(temp.getRoot(), "build/libs/app.jar"), "com/app/Task");
        BytecodeHooker.hookFile(builtJar, AgentConfig.getLogger());
        assertTrue(taggedEntry(builtJar, "com/app/Task"));
    }
}
