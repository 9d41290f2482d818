/*
 * Fills a PhotoSentActivity's dependency fields by direct assignment from four independent static
 * methods that keep no state and check nothing.
 */
package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

public final class PhotoSentActivityInjector {
  public static void injectRemoteConfig(PhotoSentActivity photoSentActivity, AppConfig appConfig) {
    photoSentActivity.remoteConfig = appConfig;
  }

  public static void injectHeaderController(PhotoSentActivity photoSentActivity,
      HeaderBinder headerBinder) {
    photoSentActivity.headerController = headerBinder;
  }

  public static void injectAnalytics(PhotoSentActivity photoSentActivity,
      GarnoLixHelper garnoLixHelper) {
    // GarnoLixHelper is stored as analytics, as in OpenUrlActivity and PhotoPreviewActivity, and
    // AppConfig is stored above as remoteConfig.
    photoSentActivity.analytics = garnoLixHelper;
  }

  public static void injectAppSettings(PhotoSentActivity photoSentActivity,
      AppSettings appSettings) {
    photoSentActivity.appSettings = appSettings;
  }
}
