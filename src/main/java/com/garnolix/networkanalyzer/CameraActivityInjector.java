package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.CameraHelper;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

/**
 * Sets CameraActivity's dependency fields; the method names do not match the types they take.
 */
public final class CameraActivityInjector {
  public static void injectCameraState(CameraActivity cameraActivity, CameraHelper cameraHelper) {
    cameraActivity.cameraHelper = cameraHelper;
  }

  public static void injectRemoteClient(CameraActivity cameraActivity,
      GarnoLixHelper garnoLixHelper) {
    cameraActivity.garnoLixHelper = garnoLixHelper;
  }

  public static void injectRemoteSession(CameraActivity cameraActivity,
      AppSettings appSettings) {
    cameraActivity.appSettings = appSettings;
  }
}
