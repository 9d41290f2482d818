/*
 * Static setters that assign the activity's three injected dependencies directly, which works
 * because those fields are package-private and both classes share this package.
 */
package com.garnolix.networkanalyzer.liveview;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

public final class LiveViewActiveActivityInjector {
  public static void setAppConfig(LiveViewActiveActivity target, AppConfig appConfig) {
    target.appConfig = appConfig;
  }

  public static void setTracker(LiveViewActiveActivity target, GarnoLixHelper tracker) {
    target.tracker = tracker;
  }

  public static void setAppSettings(LiveViewActiveActivity target, AppSettings appSettings) {
    target.appSettings = appSettings;
  }
}
