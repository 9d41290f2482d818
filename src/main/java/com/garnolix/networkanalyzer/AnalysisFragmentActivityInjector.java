/*
 * Writes each dependency of an AnalysisFragmentActivity straight into its field. The static
 * methods keep no state and are independent, so they can run in any order and a repeat call
 * replaces the earlier value.
 */
package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.dialogs.NoWifiDialog;

/**
 * Sets AnalysisFragmentActivity's dependency fields; each method is named after the field it
 * sets.
 */
public final class AnalysisFragmentActivityInjector {
  public static void injectHeaderBinder(AnalysisFragmentActivity analysisFragmentActivity,
      HeaderBinder headerBinder) {
    analysisFragmentActivity.headerBinder = headerBinder;
  }

  public static void injectNoWifiDialog(AnalysisFragmentActivity analysisFragmentActivity,
      NoWifiDialog noWifiDialog) {
    analysisFragmentActivity.noWifiDialog = noWifiDialog;
  }

  /**
   * Stores the GarnoLixHelper, the remote client for this activity.
   */
  public static void injectAnalysisController(AnalysisFragmentActivity analysisFragmentActivity,
      GarnoLixHelper garnoLixHelper) {
    // The field is analysisController although the value is a GarnoLixHelper, so searching the
    // activity by type will not find this use.
    analysisFragmentActivity.analysisController = garnoLixHelper;
  }

  public static void injectAppSettings(AnalysisFragmentActivity analysisFragmentActivity,
      AppSettings appSettings) {
    analysisFragmentActivity.appSettings = appSettings;
  }
}
