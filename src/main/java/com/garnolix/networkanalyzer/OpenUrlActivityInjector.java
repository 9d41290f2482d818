/*
 * Writes each dependency of an OpenUrlActivity straight into its field, one stateless static
 * method per field, with no checks, so the order is free and a repeat call overwrites the earlier
 * value.
 */
package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

public final class OpenUrlActivityInjector {
  public static void injectRemoteConfig(OpenUrlActivity openUrlActivity, AppConfig appConfig) {
    // AppConfig lands in remoteConfig and GarnoLixHelper lands in analytics, the same field names
    // PhotoSentActivity uses.
    openUrlActivity.remoteConfig = appConfig;
  }

  public static void injectHeaderController(OpenUrlActivity openUrlActivity, HeaderBinder headerBinder) {
    openUrlActivity.headerController = headerBinder;
  }

  public static void injectAnalytics(OpenUrlActivity openUrlActivity,
      GarnoLixHelper garnoLixHelper) {
    openUrlActivity.analytics = garnoLixHelper;
  }

  public static void injectAppSettings(OpenUrlActivity openUrlActivity, AppSettings appSettings) {
    openUrlActivity.appSettings = appSettings;
  }
}
