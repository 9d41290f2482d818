/*
 * Static setters that write SavingProblemsDialog's two package-private fields; its factory calls
 * them right after construction.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class SavingProblemsDialogMembersInjector {
    public static void setActivity(SavingProblemsDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setDialogHelper(SavingProblemsDialog instance, AppConfig dialogHelper) {
        instance.dialogHelper = dialogHelper;
    }
}
