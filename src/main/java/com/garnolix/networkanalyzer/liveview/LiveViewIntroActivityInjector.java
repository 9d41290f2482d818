/*
 * Static setters that assign the intro activity's three injected dependencies directly, which
 * works because those fields are package-private and this class shares their package.
 */
package com.garnolix.networkanalyzer.liveview;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

public final class LiveViewIntroActivityInjector {
  public static void setHeader(LiveViewIntroActivity target, HeaderBinder header) {
    target.header = header;
  }

  public static void setTracker(LiveViewIntroActivity target, GarnoLixHelper tracker) {
    target.tracker = tracker;
  }

  public static void setAppSettings(LiveViewIntroActivity target, AppSettings appSettings) {
    target.appSettings = appSettings;
  }
}
