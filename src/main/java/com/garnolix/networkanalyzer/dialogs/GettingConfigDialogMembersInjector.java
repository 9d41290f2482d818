/*
 * Static setters for GettingConfigDialog's two package-private fields, which its factory calls
 * right after constructing the dialog.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class GettingConfigDialogMembersInjector {
    public static void setActivity(GettingConfigDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setDialogHelper(GettingConfigDialog instance, AppConfig dialogHelper) {
        instance.dialogHelper = dialogHelper;
    }
}
