/*
 * Static setters for SelfHelpFragment's package-private fields, letting SelfHelpFragmentFactory
 * fill them from outside; these write the subclass's own context and localizer, which hide the
 * same-named base-class fields.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;

public final class SelfHelpFragmentMembers {
  public static void injectLocalizer(SelfHelpFragment instance, AppConfig localizer) {
    instance.localizer = localizer;
  }

  public static void injectContext(SelfHelpFragment instance, Context context) {
    instance.context = context;
  }

  public static void injectAnalytics(SelfHelpFragment instance, GarnoLixHelper analytics) {
    instance.analytics = analytics;
  }
}
