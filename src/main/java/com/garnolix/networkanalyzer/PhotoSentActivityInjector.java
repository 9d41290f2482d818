package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

/**
 * Sets PhotoSentActivity's dependency fields: config, header binder, remote client and settings.
 */
public final class PhotoSentActivityInjector {
  public static void injectSharedState(PhotoSentActivity photoSentActivity, AppConfig appConfig) {
    photoSentActivity.remoteConfig = appConfig;
  }

  public static void injectNetworkInfo(PhotoSentActivity photoSentActivity,
      HeaderBinder headerBinder) {
    photoSentActivity.headerController = headerBinder;
  }

  public static void injectRemoteClient(PhotoSentActivity photoSentActivity,
      GarnoLixHelper garnoLixHelper) {
    photoSentActivity.analytics = garnoLixHelper;
  }

  public static void injectRemoteSession(PhotoSentActivity photoSentActivity,
      AppSettings appSettings) {
    photoSentActivity.appSettings = appSettings;
  }
}
