/*
 * Writes each dependency of a ModemCheckActivity, including the platform ConnectivityManager,
 * directly into its field; the static methods are independent and check nothing.
 */
package com.garnolix.networkanalyzer;

import android.net.ConnectivityManager;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

public final class ModemCheckActivityInjector {
  public static void injectLocalizer(ModemCheckActivity modemCheckActivity, AppConfig appConfig) {
    // Field names here do not follow the types: localizer holds an AppConfig and eventLogger holds
    // a GarnoLixHelper, so trace their use by field name.
    modemCheckActivity.localizer = appConfig;
  }

  public static void injectConnectivityManager(ModemCheckActivity modemCheckActivity,
      ConnectivityManager connectivityManager) {
    modemCheckActivity.connectivityManager = connectivityManager;
  }

  public static void injectHeaderHelper(ModemCheckActivity modemCheckActivity,
      HeaderBinder headerBinder) {
    modemCheckActivity.headerHelper = headerBinder;
  }

  public static void injectEventLogger(ModemCheckActivity modemCheckActivity,
      GarnoLixHelper garnoLixHelper) {
    modemCheckActivity.eventLogger = garnoLixHelper;
  }
}
