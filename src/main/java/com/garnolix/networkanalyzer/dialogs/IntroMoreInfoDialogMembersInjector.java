package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AnalyticsTracker;

/**
 * Static field setters for IntroMoreInfoDialog, used by its factory. Values are stored as given.
 */
public final class IntroMoreInfoDialogMembersInjector {
    public static void setActivity(IntroMoreInfoDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setAnalytics(IntroMoreInfoDialog instance, AnalyticsTracker analytics) {
        instance.analytics = analytics;
    }
}
