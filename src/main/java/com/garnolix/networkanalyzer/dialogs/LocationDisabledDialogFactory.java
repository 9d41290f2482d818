/*
 * Provider that builds a new LocationDisabledDialog on each get() and sets its activity and
 * dialogHelper through LocationDisabledDialogMembersInjector before returning it. The dismiss
 * callback is left null for the caller to set with setDismissCallback. The static create method
 * just wraps the constructor.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import javax.inject.Provider;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class LocationDisabledDialogFactory implements Provider<LocationDisabledDialog> {
    private final Provider<Activity> activityProvider;
    private final Provider<AppConfig> dialogHelperProvider;

    public LocationDisabledDialogFactory(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        this.activityProvider = activityProvider;
        this.dialogHelperProvider = dialogHelperProvider;
    }

    @Override
    public LocationDisabledDialog get() {
        LocationDisabledDialog instance = new LocationDisabledDialog();
        LocationDisabledDialogMembersInjector.setActivity(instance, activityProvider.get());
        // Each provider is asked once per get(), so any sharing of the activity or AppConfig comes
        // from those providers.
        LocationDisabledDialogMembersInjector.setDialogHelper(instance, dialogHelperProvider.get());
        return instance;
    }

    public static LocationDisabledDialogFactory create(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        return new LocationDisabledDialogFactory(activityProvider, dialogHelperProvider);
    }
}
