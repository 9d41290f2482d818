/*
 * Sets SpeedTestDialog's package-visible activity field directly.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

public final class SpeedTestDialogInjector {
     public static void injectActivity(SpeedTestDialog dialog, Activity activity) {
          dialog.activity = activity;
     }
}
