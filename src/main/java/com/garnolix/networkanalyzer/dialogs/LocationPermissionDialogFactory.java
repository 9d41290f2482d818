/*
 * Provider that creates a new LocationPermissionDialog on every get() and sets its activity and
 * dialogHelper through LocationPermissionDialogMembersInjector before returning it. The dismiss
 * callback stays null until the caller sets it. The static create method only wraps the
 * constructor.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import javax.inject.Provider;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class LocationPermissionDialogFactory implements Provider<LocationPermissionDialog> {
    private final Provider<Activity> activityProvider;
    private final Provider<AppConfig> dialogHelperProvider;

    public LocationPermissionDialogFactory(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        this.activityProvider = activityProvider;
        this.dialogHelperProvider = dialogHelperProvider;
    }

    @Override
    public LocationPermissionDialog get() {
        LocationPermissionDialog instance = new LocationPermissionDialog();
        LocationPermissionDialogMembersInjector.setActivity(instance, activityProvider.get());
        // Setting dialogHelper here is required, because onCreateDialog uses it for both
        // translation and the title.
        LocationPermissionDialogMembersInjector.setDialogHelper(instance, dialogHelperProvider.get());
        return instance;
    }

    public static LocationPermissionDialogFactory create(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        return new LocationPermissionDialogFactory(activityProvider, dialogHelperProvider);
    }
}
