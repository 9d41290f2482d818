/*
 * Implements javax.inject.Provider for AppRatingDialog. Each get() creates a new dialog and fills
 * its three fields from the held providers through AppRatingDialogMembersInjector. Each provider's
 * get() is called once per dialog, in the order activity, dialog helper, rating settings. Whether
 * repeated calls hand back the same objects depends on those providers.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import javax.inject.Provider;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.camera.AppConfig;

public final class AppRatingDialogFactory implements Provider<AppRatingDialog> {
    private final Provider<Activity> activityProvider;
    private final Provider<AppConfig> dialogHelperProvider;
    private final Provider<AppSettings> ratingPrefsProvider;

    public AppRatingDialogFactory(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider, Provider<AppSettings> ratingPrefsProvider) {
        this.activityProvider = activityProvider;
        this.dialogHelperProvider = dialogHelperProvider;
        this.ratingPrefsProvider = ratingPrefsProvider;
    }

    @Override
    public AppRatingDialog get() {
        // The no-argument constructor leaves all three fields null, so onCreateDialog would fail
        // on dialogHelper until the setters below run.
        AppRatingDialog instance = new AppRatingDialog();
        AppRatingDialogMembersInjector.setActivity(instance, activityProvider.get());
        AppRatingDialogMembersInjector.setDialogHelper(instance, dialogHelperProvider.get());
        AppRatingDialogMembersInjector.setRatingPrefs(instance, ratingPrefsProvider.get());
        return instance;
    }

    public static AppRatingDialogFactory create(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider, Provider<AppSettings> ratingPrefsProvider) {
        return new AppRatingDialogFactory(activityProvider, dialogHelperProvider, ratingPrefsProvider);
    }
}
