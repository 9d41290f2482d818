/*
 * Writes NoWifiDialog's package-visible activity and strings fields directly, so this class must
 * stay in that package.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class NoWifiDialogInjector {
     public static void injectActivity(NoWifiDialog dialog, Activity activity) {
          dialog.activity = activity;
     }

     public static void injectStrings(NoWifiDialog dialog, AppConfig strings) {
          dialog.strings = strings;
     }
}
