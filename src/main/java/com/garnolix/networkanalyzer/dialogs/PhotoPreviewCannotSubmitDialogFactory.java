/*
 * Provider that creates a new PhotoPreviewCannotSubmitDialog on every get() and fills its activity
 * and dialogHelper through PhotoPreviewCannotSubmitDialogMembersInjector before returning it. The
 * static create method only wraps the constructor.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import javax.inject.Provider;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class PhotoPreviewCannotSubmitDialogFactory implements Provider<PhotoPreviewCannotSubmitDialog> {
    private final Provider<Activity> activityProvider;
    private final Provider<AppConfig> dialogHelperProvider;

    public PhotoPreviewCannotSubmitDialogFactory(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        this.activityProvider = activityProvider;
        this.dialogHelperProvider = dialogHelperProvider;
    }

    @Override
    public PhotoPreviewCannotSubmitDialog get() {
        PhotoPreviewCannotSubmitDialog instance = new PhotoPreviewCannotSubmitDialog();
        PhotoPreviewCannotSubmitDialogMembersInjector.setActivity(instance, activityProvider.get());
        // dialogHelper must be set here, because onCreateDialog uses it both for the button label
        // and to translate the view.
        PhotoPreviewCannotSubmitDialogMembersInjector.setDialogHelper(instance, dialogHelperProvider.get());
        return instance;
    }

    public static PhotoPreviewCannotSubmitDialogFactory create(Provider<Activity> activityProvider, Provider<AppConfig> dialogHelperProvider) {
        return new PhotoPreviewCannotSubmitDialogFactory(activityProvider, dialogHelperProvider);
    }
}
