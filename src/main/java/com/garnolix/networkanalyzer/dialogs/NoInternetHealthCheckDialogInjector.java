/*
 * Sets the package-visible activity and strings fields of NoInternetHealthCheckDialog directly,
 * which ties this class to the same package.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class NoInternetHealthCheckDialogInjector {
     public static void injectActivity(NoInternetHealthCheckDialog dialog, Activity activity) {
          dialog.activity = activity;
     }

     public static void injectStrings(NoInternetHealthCheckDialog dialog, AppConfig strings) {
          dialog.strings = strings;
     }
}
