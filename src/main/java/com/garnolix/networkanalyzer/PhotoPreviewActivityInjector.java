package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.dialogs.PhotoPreviewCannotSubmitDialog;

/**
 * Sets PhotoPreviewActivity's dependency fields; each method is named after the field it
 * sets.
 */
public final class PhotoPreviewActivityInjector {
  public static void injectSubmitErrorDialog(PhotoPreviewActivity photoPreviewActivity,
      PhotoPreviewCannotSubmitDialog photoPreviewCannotSubmitDialog) {
    // Stores the PhotoPreviewCannotSubmitDialog, shown when the photo cannot be
    // submitted.
    photoPreviewActivity.submitErrorDialog = photoPreviewCannotSubmitDialog;
  }

  public static void injectHeaderController(PhotoPreviewActivity photoPreviewActivity,
      HeaderBinder headerBinder) {
    photoPreviewActivity.headerController = headerBinder;
  }

  public static void injectAnalytics(PhotoPreviewActivity photoPreviewActivity,
      GarnoLixHelper garnoLixHelper) {
    photoPreviewActivity.analytics = garnoLixHelper;
  }

  public static void injectAppSettings(PhotoPreviewActivity photoPreviewActivity,
      AppSettings appSettings) {
    photoPreviewActivity.appSettings = appSettings;
  }
}
