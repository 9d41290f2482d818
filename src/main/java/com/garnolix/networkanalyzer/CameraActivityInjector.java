/*
 * Writes each helper or settings object it is handed straight into a CameraActivity field. The
 * static methods keep no state and check nothing, so a null argument is stored as given and a
 * repeat call overwrites the earlier value.
 */
package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.CameraHelper;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

/**
 * Sets CameraActivity's dependency fields; each method is named after the field it sets.
 */
public final class CameraActivityInjector {
  public static void injectCameraHelper(CameraActivity cameraActivity, CameraHelper cameraHelper) {
    cameraActivity.cameraHelper = cameraHelper;
  }

  public static void injectGarnoLixHelper(CameraActivity cameraActivity,
      GarnoLixHelper garnoLixHelper) {
    cameraActivity.garnoLixHelper = garnoLixHelper;
  }

  public static void injectAppSettings(CameraActivity cameraActivity,
      AppSettings appSettings) {
    cameraActivity.appSettings = appSettings;
  }
}
