/*
 * Static setters that write IntroMoreInfoDialog's package-private activity and analytics fields;
 * its factory calls them right after construction.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

public final class IntroMoreInfoDialogMembersInjector {
    public static void setActivity(IntroMoreInfoDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setAnalytics(IntroMoreInfoDialog instance, GarnoLixHelper analytics) {
        instance.analytics = analytics;
    }
}
