/*
 * Assigns the shared AppConfig and AppSettings to a MainApplication's fields through two
 * independent static setters that keep no state.
 */
package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class MainApplicationInjector {
  public static void injectAppConfig(MainApplication mainApplication, AppConfig appConfig) {
    mainApplication.appConfig = appConfig;
  }

  public static void injectAppSettings(MainApplication mainApplication, AppSettings appSettings) {
    mainApplication.appSettings = appSettings;
  }
}
