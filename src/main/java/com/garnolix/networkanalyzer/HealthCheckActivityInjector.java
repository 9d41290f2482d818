package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.dialogs.SavingDataDialog;
import com.garnolix.networkanalyzer.dialogs.SavingProblemsDialog;

/**
 * Sets HealthCheckActivity's dependency fields; each method name matches its field only loosely,
 * so go by the parameter type.
 */
public final class HealthCheckActivityInjector {
  public static void injectNetworkInfo(HealthCheckActivity healthCheckActivity,
      HeaderBinder headerBinder) {
    healthCheckActivity.headerHelper = headerBinder;
  }

  public static void injectTracerouteRunner(HealthCheckActivity healthCheckActivity,
      SavingDataDialog savingDataDialog) {
    // Stores the SavingDataDialog, which the injectTracerouteRunner name does not suggest.
    healthCheckActivity.savingDataDialog = savingDataDialog;
  }

  public static void injectResultStore(HealthCheckActivity healthCheckActivity,
      SavingProblemsDialog savingProblemsDialog) {
    healthCheckActivity.savingProblemsDialog = savingProblemsDialog;
  }

  public static void injectRemoteSession(HealthCheckActivity healthCheckActivity,
      AppSettings appSettings) {
    healthCheckActivity.appSettings = appSettings;
  }
}
