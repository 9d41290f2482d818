/*
 * Provider whose get() creates a new IntroMoreInfoDialog and fills its activity and analytics
 * fields through IntroMoreInfoDialogMembersInjector. The dismiss callback is not set here; callers
 * attach it on the returned instance with setDismissCallback.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import javax.inject.Provider;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

public final class IntroMoreInfoDialogFactory implements Provider<IntroMoreInfoDialog> {
    private final Provider<Activity> activityProvider;
    private final Provider<GarnoLixHelper> analyticsProvider;

    public IntroMoreInfoDialogFactory(Provider<Activity> activityProvider, Provider<GarnoLixHelper> analyticsProvider) {
        this.activityProvider = activityProvider;
        this.analyticsProvider = analyticsProvider;
    }

    @Override
    public IntroMoreInfoDialog get() {
        IntroMoreInfoDialog instance = new IntroMoreInfoDialog();
        IntroMoreInfoDialogMembersInjector.setActivity(instance, activityProvider.get());
        // analytics must be set here, because the dialog's close button calls setUserState on it.
        IntroMoreInfoDialogMembersInjector.setAnalytics(instance, analyticsProvider.get());
        return instance;
    }

    public static IntroMoreInfoDialogFactory create(Provider<Activity> activityProvider, Provider<GarnoLixHelper> analyticsProvider) {
        return new IntroMoreInfoDialogFactory(activityProvider, analyticsProvider);
    }
}
