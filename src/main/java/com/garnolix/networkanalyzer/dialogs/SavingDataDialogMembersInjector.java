/*
 * Static setters that write SavingDataDialog's two package-private fields; its factory calls them
 * right after construction.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class SavingDataDialogMembersInjector {
    public static void setActivity(SavingDataDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setDialogHelper(SavingDataDialog instance, AppConfig dialogHelper) {
        instance.dialogHelper = dialogHelper;
    }
}
