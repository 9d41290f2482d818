package com.garnolix.androidsdk.helpers;

import android.util.Log;

import com.garnolix.androidsdk.http.HttpApi;
import com.garnolix.androidsdk.logging.CrashlyticsLog;

import java.util.UUID;

/**
 * Process-wide reporter for exceptions caught by the SDK (SafeRunnable, SafeReceiver, the API
 * wrappers) and for those that escape a SafeThread. Each one goes to Crashlytics and, once a
 * client has set the reporter, to the backend's track-client-exception. Nothing is rethrown.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    private HttpApi reporter;
    private UUID sessionId;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void setReporter(HttpApi reporter) {
        this.reporter = reporter;
    }

    public void setSessionId(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public void reportException(Throwable e) {
        report(e, true);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        report(e, false);
    }

    private void report(Throwable e, boolean wasCaught) {
        Logger.error("GarnoLix:CrashHandler", Log.getStackTraceString(e));
        CrashlyticsLog.logException(e);
        HttpApi reporter = this.reporter;
        UUID sessionId = this.sessionId;
        if (reporter != null && sessionId != null) {
            reporter.trackClientException(sessionId, wasCaught, Log.getStackTraceString(e));
        }
    }
}
