package com.fentalix.compile;

/**
 * Base of the tool's loggers: a message is printed when its level (0 error, 1 warn, 2 info,
 * 3 debug) is at or under the set level.
 */
public abstract class AbstractLogger implements Logger {
    public int level;

    public boolean isEnabled(int l) {
        return l <= level;
    }

    public void log(String message) {
        info(message);
    }

    public void error(String message, Throwable e) {
        errorWithCause(message, e);
    }
}
