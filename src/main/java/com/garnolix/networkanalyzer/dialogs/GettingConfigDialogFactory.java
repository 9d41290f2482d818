/*
 * Provider that creates a new GettingConfigDialog on every get(). It sets the dialog's activity
 * and dialogHelper through GettingConfigDialogMembersInjector before returning it, so
 * onCreateDialog finds both fields filled. The static create method only wraps the constructor.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import javax.inject.Provider;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class GettingConfigDialogFactory implements Provider<GettingConfigDialog> {
    private final Provider<Activity> activityProvider;
    private final Provider<AppConfig> dialogHelperProvider;

    public GettingConfigDialogFactory(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        this.activityProvider = activityProvider;
        this.dialogHelperProvider = dialogHelperProvider;
    }

    @Override
    public GettingConfigDialog get() {
        GettingConfigDialog instance = new GettingConfigDialog();
        // The setters run before the instance is returned. A dialog built with the bare
        // constructor would throw in onCreateDialog when it uses dialogHelper.
        GettingConfigDialogMembersInjector.setActivity(instance, activityProvider.get());
        GettingConfigDialogMembersInjector.setDialogHelper(instance, dialogHelperProvider.get());
        return instance;
    }

    public static GettingConfigDialogFactory create(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        return new GettingConfigDialogFactory(activityProvider, dialogHelperProvider);
    }
}
