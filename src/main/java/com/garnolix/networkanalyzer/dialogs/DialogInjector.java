package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

/**
 * Sets fields on LocationStillDisabledDialog directly, so the dialog needs package-visible
 * activity and strings fields.
 */
public final class DialogInjector {
    public static void injectActivity(LocationStillDisabledDialog dialog, Activity activity) {
        dialog.activity = activity;
    }

    public static void injectStrings(LocationStillDisabledDialog dialog, AppConfig strings) {
        dialog.dialogHelper = strings;
    }
}
