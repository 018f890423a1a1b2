/*
 * Exposes static instrumentation entry points that keep no state of their own and forward each
 * call, arguments unchanged, to AgentConfig or VisitorFactory, alongside string constants naming
 * option keys.
 */
package com.fentalix;

import com.fentalix.compile.AgentConfig;
import com.fentalix.compile.VisitorFactory;

import java.io.InputStream;
import java.util.Map;

/**
 * Entry points for class instrumentation.
 */
public class ReWriter {

    // Option keys
    public static final String COMPILE_EXCLUDE = "COMPILE_EXCLUDE";
    public static final String COMPILE_EXCLUDE_FILE_PATH = "COMPILE_EXCLUDE_FILE_PATH";
    public static final String LEVEL = "LEVEL";
    public static final String WRITER_FLAG = "WRITER_FLAG";
    public static final String READER_OPTIONS = "READER_OPTIONS";

    public static boolean isInstrumentable(String className, String[] fileExclude) {
        return AgentConfig.isInstrumentable(className, fileExclude);
    }

    public static byte[] visitClassBytes(InputStream is, String className) {
        return AgentConfig.visitClassBytes(is, className);
    }

    /**
     * The varargs array is passed on as one array, so VisitorFactory receives exactly the
     * arguments the caller supplied.
     */
    public static Object createVisitor(Object... args) {
        return VisitorFactory.createVisitor(args);
    }

    /**
     * Java agent entry point.
     */
    public static void agentmain(String options, Map bundle) {
        // The options string and bundle map go to AgentConfig as received; no parsing happens
        // here.
        AgentConfig.agentmain(options, bundle);
    }
}
