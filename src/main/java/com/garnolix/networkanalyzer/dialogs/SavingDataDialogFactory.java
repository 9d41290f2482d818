/*
 * Provider that creates a new SavingDataDialog on every get() and sets its activity and
 * dialogHelper through SavingDataDialogMembersInjector before returning it. The static create
 * method just wraps the constructor.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import javax.inject.Provider;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class SavingDataDialogFactory implements Provider<SavingDataDialog> {
    private final Provider<Activity> activityProvider;
    private final Provider<AppConfig> dialogHelperProvider;

    public SavingDataDialogFactory(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        this.activityProvider = activityProvider;
        this.dialogHelperProvider = dialogHelperProvider;
    }

    @Override
    public SavingDataDialog get() {
        SavingDataDialog instance = new SavingDataDialog();
        SavingDataDialogMembersInjector.setActivity(instance, activityProvider.get());
        // Without this setter, onCreateDialog would throw when it calls translateView on a null
        // dialogHelper.
        SavingDataDialogMembersInjector.setDialogHelper(instance, dialogHelperProvider.get());
        return instance;
    }

    public static SavingDataDialogFactory create(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        return new SavingDataDialogFactory(activityProvider, dialogHelperProvider);
    }
}
