package com.garnolix.androidsdk;

import com.garnolix.androidsdk.helpers.CrashHandler;

/**
 * A runnable that reports exceptions instead of throwing them.
 */
public abstract class SafeRunnable implements Runnable {

    /**
     * Work to run; any Exception is caught by run and reported.
     */
    abstract public void execute();

    @Override
    public void run() {
        // Only Exception is caught, so Errors still reach the thread.
        try {
            execute();
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
    }
}
