/*
 * Holds descriptors of two agent marker annotations; isInstrumented tests exact string equality
 * with the instrumented one.
 */
package com.fentalix.compile;

public class AgentAnnotations {
    public static final String INSTRUMENTED_DESC = "Lcom/openrum/sdk/agent/engine/external/Instrumented;";
    public static final String REWRITER_DESC = "Lcom/openrum/sdk/agent/engine/external/ClassRewriter;";

    public static boolean isInstrumented(String desc) {
        return INSTRUMENTED_DESC.equals(desc);
    }
}
