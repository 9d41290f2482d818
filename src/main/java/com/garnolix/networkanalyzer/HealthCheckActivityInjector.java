/*
 * Writes each dependency of a HealthCheckActivity into its field through independent static
 * methods that keep no state and check nothing, so the calls may come in any order and a null is
 * stored as given.
 */
package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.dialogs.SavingDataDialog;
import com.garnolix.networkanalyzer.dialogs.SavingProblemsDialog;

/**
 * Sets HealthCheckActivity's dependency fields; each method is named after the field it
 * sets.
 */
public final class HealthCheckActivityInjector {
  public static void injectHeaderHelper(HealthCheckActivity healthCheckActivity,
      HeaderBinder headerBinder) {
    // The HeaderBinder goes into a field named headerHelper, which is also the case for
    // HealthCheckCompleteActivity and ModemCheckActivity.
    healthCheckActivity.headerHelper = headerBinder;
  }

  public static void injectSavingDataDialog(HealthCheckActivity healthCheckActivity,
      SavingDataDialog savingDataDialog) {
    healthCheckActivity.savingDataDialog = savingDataDialog;
  }

  public static void injectSavingProblemsDialog(HealthCheckActivity healthCheckActivity,
      SavingProblemsDialog savingProblemsDialog) {
    healthCheckActivity.savingProblemsDialog = savingProblemsDialog;
  }

  public static void injectAppSettings(HealthCheckActivity healthCheckActivity,
      AppSettings appSettings) {
    healthCheckActivity.appSettings = appSettings;
  }
}
