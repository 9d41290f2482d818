package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;

/**
 * Sets HealthCheckCompleteActivity's dependency fields: config, header binder and settings.
 */
public final class HealthCheckCompleteActivityInjector {
  public static void injectSharedState(HealthCheckCompleteActivity healthCheckCompleteActivity,
      AppConfig appConfig) {
    healthCheckCompleteActivity.appConfig = appConfig;
  }

  public static void injectNetworkInfo(HealthCheckCompleteActivity healthCheckCompleteActivity,
      HeaderBinder headerBinder) {
    healthCheckCompleteActivity.headerHelper = headerBinder;
  }

  public static void injectRemoteSession(HealthCheckCompleteActivity healthCheckCompleteActivity,
      AppSettings appSettings) {
    healthCheckCompleteActivity.appSettings = appSettings;
  }
}
