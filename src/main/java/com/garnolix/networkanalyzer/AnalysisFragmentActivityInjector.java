package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.dialogs.NoWifiDialog;

/**
 * Sets AnalysisFragmentActivity's dependency fields; the method names do not match the types they
 * take.
 */
public final class AnalysisFragmentActivityInjector {
  public static void injectNetworkInfo(AnalysisFragmentActivity analysisFragmentActivity,
      HeaderBinder headerBinder) {
    // Stores the HeaderBinder.
    analysisFragmentActivity.headerBinder = headerBinder;
  }

  public static void injectNetworkMonitor(AnalysisFragmentActivity analysisFragmentActivity,
      NoWifiDialog noWifiDialog) {
    analysisFragmentActivity.noWifiDialog = noWifiDialog;
  }

  /**
   * Stores the GarnoLixHelper, the remote client for this activity.
   */
  public static void injectRemoteClient(AnalysisFragmentActivity analysisFragmentActivity,
      GarnoLixHelper garnoLixHelper) {
    analysisFragmentActivity.analysisController = garnoLixHelper;
  }

  public static void injectRemoteSession(AnalysisFragmentActivity analysisFragmentActivity,
      AppSettings appSettings) {
    analysisFragmentActivity.appSettings = appSettings;
  }
}
