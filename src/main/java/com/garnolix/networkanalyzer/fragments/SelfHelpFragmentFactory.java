package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.helpers.AnalyticsHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;

/**
 * Builds a SelfHelpFragment and fills its injected fields from the given providers.
 */
public final class SelfHelpFragmentFactory implements f.a.a {
  private final f.a.a<AppConfig> localizerProvider;

  private final f.a.a<Context> contextProvider;

  private final f.a.a<HeaderBinder> stylerProvider;

  private final f.a.a<AnalyticsHelper> analyticsProvider;

  public SelfHelpFragmentFactory(f.a.a<AppConfig> localizerProvider,
      f.a.a<Context> contextProvider, f.a.a<HeaderBinder> stylerProvider,
      f.a.a<AnalyticsHelper> analyticsProvider) {
    this.localizerProvider = localizerProvider;
    this.contextProvider = contextProvider;
    this.stylerProvider = stylerProvider;
    this.analyticsProvider = analyticsProvider;
  }

  public static SelfHelpFragmentFactory create(f.a.a<AppConfig> localizerProvider,
      f.a.a<Context> contextProvider, f.a.a<HeaderBinder> stylerProvider,
      f.a.a<AnalyticsHelper> analyticsProvider) {
    return new SelfHelpFragmentFactory(localizerProvider, contextProvider, stylerProvider, analyticsProvider);
  }

  @Override
  public SelfHelpFragment get() {
    SelfHelpFragment instance = new SelfHelpFragment();
    // Each class level has its own localizer and context fields, so each is injected separately.
    com.garnolix.networkanalyzer.fragments.BaseFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectContext(instance, contextProvider.get());
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectStyler(instance, stylerProvider.get());
    // These set SelfHelpFragment's own fields, which hide the same-named base fields.
    com.garnolix.networkanalyzer.fragments.SelfHelpFragmentMembers.injectContext(instance, contextProvider.get());
    com.garnolix.networkanalyzer.fragments.SelfHelpFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    com.garnolix.networkanalyzer.fragments.SelfHelpFragmentMembers.injectAnalytics(instance, analyticsProvider.get());
    return instance;
  }
}
