package com.fentalix;

import com.fentalix.compile.AgentConfig;
import com.fentalix.compile.ConsoleLogger;

import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LineNumberNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import static com.fentalix.Classes.*;
import static org.junit.Assert.*;

public class ReWriterTest {
    @Before
    public void reset() {
        ReWriter.agentmain(null, new HashMap());
    }

    private static Map bundle(Object... keysAndValues) {
        Map bundle = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    @Test
    public void switchesAndPackagesReachTheRules() {
        ReWriter.agentmain(null, bundle(ReWriter.COMPILE_EXCLUDE,
                new String[] {"webview", "click", "packages:com.skip;org.other", "whitelist:com.skip.keep"},
                ReWriter.LEVEL, "3", ReWriter.WRITER_FLAG, "2", ReWriter.READER_OPTIONS, "6"));
        assertFalse(AgentConfig.webViewEnabled);
        assertFalse(AgentConfig.clickEnabled);
        assertTrue(AgentConfig.activityEnabled);
        assertEquals(3, AgentConfig.getLogger().level);
        assertEquals(2, AgentConfig.writerFlags);
        assertEquals(6, AgentConfig.readFlags);
        assertFalse(ReWriter.isInstrumentable("com/skip/A", new String[0]));
        assertFalse(ReWriter.isInstrumentable("org.other.B", new String[0]));
        assertTrue(ReWriter.isInstrumentable("com/skip/keep/C", new String[0]));
        assertTrue(ReWriter.isInstrumentable("com/app/D", new String[0]));
        // called again, the earlier switches are gone
        ReWriter.agentmain(null, new HashMap());
        assertTrue(AgentConfig.webViewEnabled);
        assertTrue(ReWriter.isInstrumentable("com/skip/A", new String[0]));
        assertEquals(1, AgentConfig.writerFlags);
        assertEquals(4, AgentConfig.readFlags);
    }

    @Test
    public void configFileIsRead() throws Exception {
        File file = File.createTempFile("exclude", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("activity=false\npackages\\:=com.skip\n");
        }
        ReWriter.agentmain(null, bundle(ReWriter.COMPILE_EXCLUDE_FILE_PATH, file.getPath()));
        assertFalse(AgentConfig.activityEnabled);
        assertTrue(AgentConfig.webViewEnabled);
        assertFalse(ReWriter.isInstrumentable("com.skip.A", new String[0]));
    }

    @Test
    public void unknownSwitchAndMissingFileFail() {
        try {
            ReWriter.agentmain(null, bundle(ReWriter.COMPILE_EXCLUDE, new String[] {"nosuch"}));
            fail();
        } catch (IllegalAccessError expected) {
            assertTrue(expected.getMessage().contains("nosuch"));
        }
        try {
            ReWriter.agentmain(null, bundle(ReWriter.COMPILE_EXCLUDE_FILE_PATH, "/no/such/file.properties"));
            fail();
        } catch (IllegalAccessError expected) {
            assertTrue(expected.getMessage().contains("Config file open failed"));
        }
    }

    @Test
    public void isInstrumentableRules() {
        assertTrue(ReWriter.isInstrumentable("com/openrum/sdk/agent/Agent", new String[0]));
        assertTrue(ReWriter.isInstrumentable("com.openrum.sdk.agent.Agent", null));
        assertFalse(ReWriter.isInstrumentable("com/openrum/sdk/agent/Other", new String[0]));
        assertFalse(ReWriter.isInstrumentable("com/app/A", new String[] {"com.app.A"}));
        assertTrue(ReWriter.isInstrumentable("com/app/A", new String[] {"java/lang/Object"}));
    }

    @Test
    public void runIsWrappedAndTagged() throws Exception {
        byte[] input = make("com/app/Task", "java/lang/Object", new String[] {"java/lang/Runnable"}, "run()V", "other()I");
        ClassNode node = verified(rewrite(input, "com/app/Task"));
        assertEquals(java.util.Arrays.asList("AsynchronousInstrumentation.threadRunBegin",
                "AsynchronousInstrumentation.threadRunEnd"), calls(node, "run"));
        assertTrue(calls(node, "other").isEmpty());
        assertTrue(tagged(node, INSTRUMENTED));
    }

    @Test
    public void readerOptionsReachTheReader() throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/app/Lined", null, "java/lang/Object", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "run", "()V", null, null);
        mv.visitCode();
        Label line = new Label();
        mv.visitLabel(line);
        mv.visitLineNumber(7, line);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        cw.visitEnd();
        assertTrue(hasLineNumbers(rewrite(cw.toByteArray(), "com/app/Lined")));
        ReWriter.agentmain(null, bundle(ReWriter.READER_OPTIONS, String.valueOf(ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES)));
        assertFalse(hasLineNumbers(rewrite(cw.toByteArray(), "com/app/Lined")));
    }

    private static boolean hasLineNumbers(byte[] bytes) throws Exception {
        for (AbstractInsnNode insn : verified(bytes).methods.get(0).instructions) {
            if (insn instanceof LineNumberNode) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void taggedClassesAndOtherBytesComeBackUnchanged() throws Exception {
        byte[] once = rewrite(make("com/app/Task", "java/lang/Object", null, "run()V"), "com/app/Task");
        assertArrayEquals(once, rewrite(once, "com/app/Task"));
        byte[] plain = make("com/app/Plain", "java/lang/Object", null, "other()V");
        assertArrayEquals(plain, rewrite(plain, "com/app/Plain"));
        byte[] junk = "not a class file".getBytes("UTF-8");
        assertArrayEquals(junk, rewrite(junk, "junk"));
    }

    @Test
    public void loggerPrintsUpToItsLevel() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            ConsoleLogger logger = new ConsoleLogger(new HashMap());
            logger.info("shown");
            logger.debug("hidden");
            logger.level = 3;
            logger.debug("now shown");
        } finally {
            System.setOut(out);
        }
        assertEquals("[openrum.info] shown\n[openrum.debug] now shown\n", buffer.toString().replace("\r", ""));
    }
}
