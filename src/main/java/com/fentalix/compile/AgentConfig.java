package com.fentalix.compile;

import com.fentalix.ReWriter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The tool's configuration, all static. CompileConfig writes the switches; agentmain sets the
 * rest from the host's bundle.
 */
public class AgentConfig {
    public static final String agentClassName = "com/openrum/sdk/agent/Agent";

    public static boolean webViewEnabled = true;
    public static boolean urlConnectionEnabled = true;
    public static boolean httpClientEnabled = true;
    public static boolean okHttpEnabled = true;
    public static boolean retrofitEnabled = true;
    public static boolean activityEnabled = true;
    public static boolean clickEnabled = true;
    public static boolean jsonEnabled = true;
    public static boolean bitmapEnabled = true;
    public static boolean sqliteEnabled = true;
    public static boolean sharedPreferencesEnabled = true;
    public static boolean applicationEnabled = true;
    public static boolean protobufEnabled = true;
    public static boolean javaClientEnabled = true;

    // dotted package prefixes: classes under excludePrefixes are left alone unless whitelistPrefixes takes them back
    public static String[] excludePrefixes;
    public static String[] whitelistPrefixes;

    // internal names of the classes instrumented as activities (white_list)
    public static ArrayList<String> activityWhiteList = new ArrayList<String>();
    // internal name of the app's Application class
    public static String applicationClassName = "";

    public static int writerFlags = ClassWriter.COMPUTE_MAXS;
    public static int readFlags = ClassReader.SKIP_FRAMES;

    public static AbstractLogger sharedLogger = new ConsoleLogger();
    public static boolean silent;
    public static boolean antCompile;

    public static String getVersion() {
        return BuildInfo.VERSION;
    }

    public static String getWorkDir() {
        return System.getProperty("user.dir");
    }

    public static AbstractLogger getLogger() {
        return sharedLogger;
    }

    public static boolean isAntCompile() {
        return antCompile;
    }

    /**
     * options is "javaCompilePath;moduleName", where CompileConfig looks for the module's config
     * file when the bundle names none; either part may be left out.
     */
    public static void agentmain(String options, Map bundle) {
        sharedLogger = new ConsoleLogger(bundle);
        if (bundle != null && bundle.get(ReWriter.LEVEL) != null) {
            sharedLogger.level = Integer.parseInt(String.valueOf(bundle.get(ReWriter.LEVEL)).trim());
        }
        String[] parts = options == null ? new String[0] : options.split(";", 2);
        CompileConfig.configure(bundle, parts.length > 0 ? parts[0] : null, parts.length > 1 ? parts[1] : null, sharedLogger);
        writerFlags = intValue(bundle, ReWriter.WRITER_FLAG, ClassWriter.COMPUTE_MAXS);
        readFlags = intValue(bundle, ReWriter.READER_OPTIONS, ClassReader.SKIP_FRAMES);
        activityWhiteList = AgentTransformer.readWhiteList();
    }

    private static int intValue(Map bundle, String key, int defaultValue) {
        if (bundle == null || bundle.get(key) == null) {
            return defaultValue;
        }
        return Integer.parseInt(String.valueOf(bundle.get(key)).trim());
    }

    /**
     * Takes internal or dotted names. names lists classes not to instrument.
     */
    public static boolean isInstrumentable(String className, String[] names) {
        if (className == null) {
            return false;
        }
        String internalName = className.replace('.', '/');
        if (agentClassName.equals(internalName)) {
            return true;
        }
        if (internalName.startsWith("com/openrum/")) {
            return false;
        }
        if (names != null) {
            for (String name : names) {
                if (name != null && internalName.equals(name.replace('.', '/'))) {
                    return false;
                }
            }
        }
        return !startsWithAny(internalName, excludePrefixes) || startsWithAny(internalName, whitelistPrefixes);
    }

    private static boolean startsWithAny(String internalName, String[] prefixes) {
        if (prefixes != null) {
            for (String prefix : prefixes) {
                String internalPrefix = prefix.trim().replace('.', '/');
                if (internalPrefix.length() > 0 && internalName.startsWith(internalPrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The stream is closed here.
     */
    public static byte[] visitClassBytes(InputStream is, String className) {
        try {
            return new AgentTransformer(getLogger()).transformStream(is, className);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                getLogger().warnWithCause("close " + className, e);
            }
        }
    }
}
