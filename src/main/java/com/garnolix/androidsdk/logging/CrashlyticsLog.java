/*
 * Static wrappers that pass log lines, caught throwables and string key-value pairs to the
 * FirebaseCrashlytics instance, fetched on each call.
 */
package com.garnolix.androidsdk.logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/** Forwards messages and exceptions to Crashlytics. */
public class CrashlyticsLog {
  public static void log(String message) {
    FirebaseCrashlytics.getInstance().log(message);
  }

  public static void logException(Throwable exception) {
    FirebaseCrashlytics.getInstance().recordException(exception);
  }

  public static void setCustomKey(String tag, String message) {
    FirebaseCrashlytics.getInstance().setCustomKey(tag, message);
  }
}
