/*
 * Static logger whose level-named methods each forward their varargs string parts, tagged with one
 * LogLevel, to a single private log method.
 */
package com.garnolix.androidsdk.helpers;

public class Logger {
    private enum LogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        VERBOSE,
        WTF
    };

    /**
     * Callers pass a tag followed by any number of message pieces, as the other helpers do.
     */
    public static void debug(String... parts) {
        log(LogLevel.DEBUG, parts);
    }

    public static void error(String... parts) {
        log(LogLevel.ERROR, parts);
    }

    public static void info(String... parts) {
        log(LogLevel.INFO, parts);
    }

    public static void verbose(String... parts) {
        log(LogLevel.VERBOSE, parts);
    }

    public static void warn(String... parts) {
        log(LogLevel.WARNING, parts);
    }

    private static void log(LogLevel logLevel, String[] parts) {
    }
}
