package com.garnolix.androidsdk;

import com.garnolix.androidsdk.helpers.CrashHandler;

/**
 * Implementation of the Thread class that includes the unhandled exception reporter.
 */
public class SafeThread extends Thread {
    /**
     * Exceptions that escape run are sent to the crash handler instead of the default handler.
     */
    public SafeThread() {
        super();
        setUncaughtExceptionHandler(CrashHandler.getInstance());
    }

    /**
     * Named variant; it installs the same uncaught exception handler.
     */
    public SafeThread(final String name) {
        super(name);
        setUncaughtExceptionHandler(CrashHandler.getInstance());
    }
}
