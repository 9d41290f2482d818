/*
 * Static setters that write PhotoPreviewCannotSubmitDialog's two package-private fields; its
 * factory calls them right after constructing the dialog.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class PhotoPreviewCannotSubmitDialogMembersInjector {
    public static void setActivity(PhotoPreviewCannotSubmitDialog instance, Activity activity) {
        instance.activity = activity;
    }

    public static void setDialogHelper(PhotoPreviewCannotSubmitDialog instance, AppConfig dialogHelper) {
        instance.dialogHelper = dialogHelper;
    }
}
