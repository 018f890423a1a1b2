package com.fentalix.compile;

/**
 * Logging interface with debug, info, warning and error levels.
 */
public interface Logger {

    /**
     * Logs a debug message.
     */
    void debug(String message);

    /**
     * Logs an error message.
     */
    void error(String message);

    /**
     * Logs an information message.
     */
    void info(String message);

    /**
     * Logs a warning message but with an exception that caused it.
     */
    void warnWithCause(String message, Throwable e);

    /**
     * Logs a warning message.
     */
    void warn(String message);

    /**
     * Logs an error message but with an exception that caused it.
     */
    void errorWithCause(String message, Throwable e);
}
