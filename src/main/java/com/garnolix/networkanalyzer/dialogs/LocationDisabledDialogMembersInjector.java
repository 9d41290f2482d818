/*
 * Static setters that write LocationDisabledDialog's two package-private fields; its factory calls
 * them right after construction.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class LocationDisabledDialogMembersInjector {
    public static void setActivity(LocationDisabledDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setDialogHelper(LocationDisabledDialog instance, AppConfig dialogHelper) {
        instance.dialogHelper = dialogHelper;
    }
}
