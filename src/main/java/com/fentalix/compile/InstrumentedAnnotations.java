package com.fentalix.compile;

public class InstrumentedAnnotations {

  public static final String INSTRUMENTED_DESC =
    "Lcom/openrum/sdk/agent/engine/external/Instrumented;";

  public static final String CLASS_REWRITER_DESC =
      "Lcom/openrum/sdk/agent/engine/external/ClassRewriter;";

  /**
   * Exact match on the descriptor form "L...;"; a dotted class name never matches.
   */
  public static boolean isInstrumented(String desc) {
    return INSTRUMENTED_DESC.equals(desc);
  }
}
