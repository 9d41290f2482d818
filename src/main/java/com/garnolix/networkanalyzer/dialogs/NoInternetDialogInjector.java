/*
 * Writes the package-visible activity and strings fields of NoInternetDialog directly; callers
 * must be in the same package.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class NoInternetDialogInjector {
     public static void injectActivity(NoInternetDialog dialog, Activity activity) {
          dialog.activity = activity;
     }

     public static void injectStrings(NoInternetDialog dialog, AppConfig strings) {
          dialog.strings = strings;
     }
}
