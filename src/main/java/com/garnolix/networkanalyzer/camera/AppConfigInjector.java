/*
 * Assigns AppConfig's package-private context and appSettings fields, so AppConfigFactory can fill
 * a newly constructed instance.
 */
package com.garnolix.networkanalyzer.camera;

import android.content.Context;

import com.garnolix.networkanalyzer.AppSettings;

public final class AppConfigInjector {
  public static void setContext(AppConfig instance, Context context) {
    instance.context = context;
  }

  public static void setAppSettings(AppConfig instance, AppSettings appSettings) {
    instance.appSettings = appSettings;
  }
}
