package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;

/**
 * Despite its name, every setter here writes fields of LocationConfirmationDialog, not
 * GettingConfigDialog.
 */
public final class GettingConfigInjector {
    public static void setActivity(LocationConfirmationDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setDialogHelper(LocationConfirmationDialog instance, AppConfig strings) {
        instance.strings = strings;
    }

    public static void setAnalytics(LocationConfirmationDialog instance, GarnoLixHelper textProvider) {
        instance.textProvider = textProvider;
    }
}
