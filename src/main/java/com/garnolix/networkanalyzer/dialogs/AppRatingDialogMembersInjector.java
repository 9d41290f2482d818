/*
 * Static setters that each write one of AppRatingDialog's fields. Being in the same package is
 * what lets them reach fields declared with no access modifier.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.camera.AppConfig;

public final class AppRatingDialogMembersInjector {
    public static void setActivity(AppRatingDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setDialogHelper(AppRatingDialog instance, AppConfig dialogHelper) {
        instance.dialogHelper = dialogHelper;
    }

    public static void setRatingPrefs(AppRatingDialog instance, AppSettings ratingPrefs) {
        instance.ratingPrefs = ratingPrefs;
    }
}
