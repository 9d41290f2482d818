package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.dialogs.PhotoPreviewCannotSubmitDialog;

/**
 * Sets PhotoPreviewActivity's dependency fields; the method names do not match the types they
 * take.
 */
public final class PhotoPreviewActivityInjector {
  public static void injectPhotoUploader(PhotoPreviewActivity photoPreviewActivity,
      PhotoPreviewCannotSubmitDialog photoPreviewCannotSubmitDialog) {
    // Stores the PhotoPreviewCannotSubmitDialog even though the method is named
    // injectPhotoUploader.
    photoPreviewActivity.submitErrorDialog = photoPreviewCannotSubmitDialog;
  }

  public static void injectNetworkInfo(PhotoPreviewActivity photoPreviewActivity,
      HeaderBinder headerBinder) {
    photoPreviewActivity.headerController = headerBinder;
  }

  public static void injectRemoteClient(PhotoPreviewActivity photoPreviewActivity,
      GarnoLixHelper garnoLixHelper) {
    photoPreviewActivity.analytics = garnoLixHelper;
  }

  public static void injectRemoteSession(PhotoPreviewActivity photoPreviewActivity,
      AppSettings appSettings) {
    photoPreviewActivity.appSettings = appSettings;
  }
}
