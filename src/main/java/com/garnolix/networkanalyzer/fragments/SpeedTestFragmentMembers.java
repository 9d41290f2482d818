/*
 * Static setters through which SpeedTestFragmentFactory fills SpeedTestFragment's package-private
 * context, localizer and analytics; these are the subclass's own fields, apart from the same-named
 * ones in the base classes.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;

public final class SpeedTestFragmentMembers {
  public static void injectLocalizer(SpeedTestFragment instance, AppConfig localizer) {
    instance.localizer = localizer;
  }

  public static void injectContext(SpeedTestFragment instance, Context context) {
    instance.context = context;
  }

  public static void injectAnalytics(SpeedTestFragment instance, GarnoLixHelper analytics) {
    instance.analytics = analytics;
  }
}
