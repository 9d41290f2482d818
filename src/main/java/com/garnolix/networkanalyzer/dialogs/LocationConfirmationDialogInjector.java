/*
 * Three static setters, each assigning one package-private field of LocationConfirmationDialog:
 * activity, strings (an AppConfig) and textProvider (a GarnoLixHelper). They only assign and make
 * no null check, so passing null leaves that field null.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;

/**
 * Sets LocationConfirmationDialog's package-private fields; LocationConfirmationDialog_Factory
 * uses it right after construction.
 */
public final class LocationConfirmationDialogInjector {
    public static void setActivity(LocationConfirmationDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setStrings(LocationConfirmationDialog instance, AppConfig strings) {
        instance.strings = strings;
    }

    public static void setTextProvider(LocationConfirmationDialog instance, GarnoLixHelper textProvider) {
        instance.textProvider = textProvider;
    }
}
