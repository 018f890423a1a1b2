package com.fentalix.compile;

import java.util.Map;

/**
 * Info and debug go to stdout, warn and error to stderr, each gated by isEnabled: error 0, warn 1,
 * info 2, debug 3.
 */
public class MapHookLogger extends AbstractLogger {
    /**
     * This constructor sets level 2, the no-argument one level 0.
     */
    public MapHookLogger(Map params) {
        this.level = 2;
    }

    public MapHookLogger() {
        this.level = 0;
    }

    @Override
    public void info(String msg) {
        if (isEnabled(2)) {
            System.out.println("[openrum.info] " + msg);
        }
    }

    @Override
    public void debug(String msg) {
        if (isEnabled(3)) {
            System.out.println("[openrum.debug] " + msg);
        }
    }

    @Override
    public void warn(String msg) {
        if (isEnabled(1)) {
            System.err.println("[openrum.warn] " + msg);
        }
    }

    @Override
    public void warnWithCause(String msg, Throwable e) {
        if (isEnabled(1)) {
            System.err.println("[openrum.warn] " + msg);
            // The stack trace goes to stderr right after the message.
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void error(String msg) {
        if (isEnabled(0)) {
            System.err.println("[openrum.error] " + msg);
        }
    }

    @Override
    public void errorWithCause(String msg, Throwable e) {
        if (isEnabled(0)) {
            System.err.println("[openrum.error] " + msg);
            e.printStackTrace(System.err);
        }
    }
}
