package com.garnolix.networkanalyzer.liveview;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

/**
 * Sets the injected fields directly, so they must stay package-visible and not private.
 */
public final class LiveViewActiveActivityInjector {
  public static void setStrings(LiveViewActiveActivity target, AppConfig strings) {
    target.appConfig = strings;
  }

  public static void setTracker(LiveViewActiveActivity target, GarnoLixHelper tracker) {
    target.tracker = tracker;
  }

  public static void setSession(LiveViewActiveActivity target, AppSettings session) {
    target.appSettings = session;
  }
}
