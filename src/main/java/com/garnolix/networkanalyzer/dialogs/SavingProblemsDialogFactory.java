/*
 * Provider that creates a new SavingProblemsDialog on every get() and fills its activity and
 * dialogHelper through SavingProblemsDialogMembersInjector before returning it. The static create
 * method only wraps the constructor.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import javax.inject.Provider;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class SavingProblemsDialogFactory implements Provider<SavingProblemsDialog> {
    private final Provider<Activity> activityProvider;
    private final Provider<AppConfig> dialogHelperProvider;

    public SavingProblemsDialogFactory(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        this.activityProvider = activityProvider;
        this.dialogHelperProvider = dialogHelperProvider;
    }

    @Override
    public SavingProblemsDialog get() {
        SavingProblemsDialog instance = new SavingProblemsDialog();
        SavingProblemsDialogMembersInjector.setActivity(instance, activityProvider.get());
        // Both fields are set before the instance is returned. A dialog built with the bare
        // constructor would throw in onCreateDialog on dialogHelper.
        SavingProblemsDialogMembersInjector.setDialogHelper(instance, dialogHelperProvider.get());
        return instance;
    }

    public static SavingProblemsDialogFactory create(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        return new SavingProblemsDialogFactory(activityProvider, dialogHelperProvider);
    }
}
