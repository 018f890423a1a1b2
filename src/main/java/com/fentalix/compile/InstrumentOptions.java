package com.fentalix.compile;

/**
 * The name under which CompileConfig writes AgentConfig's flags.
 */
public class InstrumentOptions extends AgentConfig {
}
