/*
 * Provider that hands out a new LocationStillDisabledDialog on each get() with both fields already
 * set for onCreateDialog. The result callback is left null. Callers attach it with
 * setResultCallback on the returned instance; without it, button presses and dismissal report
 * nothing.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import javax.inject.Provider;

import com.garnolix.networkanalyzer.camera.AppConfig;

/**
 * Builds a LocationStillDisabledDialog and injects activity and dialogHelper through
 * LocationStillDisabledDialogInjector.
 */
public final class LocationStillDisabledDialogFactory implements Provider<LocationStillDisabledDialog> {
    private final Provider<Activity> activityProvider;
    private final Provider<AppConfig> dialogHelperProvider;

    public LocationStillDisabledDialogFactory(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        this.activityProvider = activityProvider;
        this.dialogHelperProvider = dialogHelperProvider;
    }

    @Override
    public LocationStillDisabledDialog get() {
        LocationStillDisabledDialog instance = new LocationStillDisabledDialog();
        // Each provider is asked once per get(), so any sharing of the activity or AppConfig
        // between dialogs comes from those providers.
        LocationStillDisabledDialogInjector.injectActivity(instance, activityProvider.get());
        LocationStillDisabledDialogInjector.injectDialogHelper(instance, dialogHelperProvider.get());
        return instance;
    }

    public static LocationStillDisabledDialogFactory create(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        return new LocationStillDisabledDialogFactory(activityProvider, dialogHelperProvider);
    }
}
