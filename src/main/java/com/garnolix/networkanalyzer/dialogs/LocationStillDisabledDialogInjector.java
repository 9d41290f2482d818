package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

/**
 * Sets fields on LocationStillDisabledDialog directly, so the dialog needs package-visible
 * activity and dialogHelper fields.
 */
public final class LocationStillDisabledDialogInjector {
    public static void injectActivity(LocationStillDisabledDialog dialog, Activity activity) {
        dialog.activity = activity;
    }

    public static void injectDialogHelper(LocationStillDisabledDialog dialog, AppConfig dialogHelper) {
        dialog.dialogHelper = dialogHelper;
    }
}
