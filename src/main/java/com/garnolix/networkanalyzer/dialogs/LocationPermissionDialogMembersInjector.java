/*
 * Static setters that write LocationPermissionDialog's two package-private fields; its factory
 * calls them right after construction.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class LocationPermissionDialogMembersInjector {
    public static void setActivity(LocationPermissionDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setDialogHelper(LocationPermissionDialog instance, AppConfig dialogHelper) {
        instance.dialogHelper = dialogHelper;
    }
}
