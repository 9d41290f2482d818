/*
 * Stores the config, header binder and settings that a HealthCheckCompleteActivity needs, each
 * through its own stateless static method that assigns the argument to one field.
 */
package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;

public final class HealthCheckCompleteActivityInjector {
  public static void injectAppConfig(HealthCheckCompleteActivity healthCheckCompleteActivity,
      AppConfig appConfig) {
    healthCheckCompleteActivity.appConfig = appConfig;
  }

  public static void injectHeaderHelper(HealthCheckCompleteActivity healthCheckCompleteActivity,
      HeaderBinder headerBinder) {
    // As in HealthCheckActivity, the HeaderBinder field is called headerHelper.
    healthCheckCompleteActivity.headerHelper = headerBinder;
  }

  public static void injectAppSettings(HealthCheckCompleteActivity healthCheckCompleteActivity,
      AppSettings appSettings) {
    healthCheckCompleteActivity.appSettings = appSettings;
  }
}
