package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.helpers.AnalyticsHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;

/**
 * Builds a SpeedTestFragment and fills its injected fields from the given providers.
 */
public final class SpeedTestFragmentFactory implements f.a.a {
  private final f.a.a<AppConfig> localizerProvider;

  private final f.a.a<Context> contextProvider;

  private final f.a.a<HeaderBinder> stylerProvider;

  private final f.a.a<AnalyticsHelper> analyticsProvider;

  public SpeedTestFragmentFactory(f.a.a<AppConfig> localizerProvider,
      f.a.a<Context> contextProvider, f.a.a<HeaderBinder> stylerProvider,
      f.a.a<AnalyticsHelper> analyticsProvider) {
    this.localizerProvider = localizerProvider;
    this.contextProvider = contextProvider;
    this.stylerProvider = stylerProvider;
    this.analyticsProvider = analyticsProvider;
  }

  public static SpeedTestFragmentFactory create(f.a.a<AppConfig> localizerProvider,
      f.a.a<Context> contextProvider, f.a.a<HeaderBinder> stylerProvider,
      f.a.a<AnalyticsHelper> analyticsProvider) {
    return new SpeedTestFragmentFactory(localizerProvider, contextProvider, stylerProvider, analyticsProvider);
  }

  @Override
  public SpeedTestFragment get() {
    SpeedTestFragment instance = new SpeedTestFragment();
    // The localizer and context are set once per class level because each level declares its own
    // field of the same name, and the subclass field hides the base one.
    com.garnolix.networkanalyzer.fragments.BaseFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectContext(instance, contextProvider.get());
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectStyler(instance, stylerProvider.get());
    // These writes fill SpeedTestFragment's own fields, which are separate from the same-named
    // BaseUserFragment fields filled above.
    com.garnolix.networkanalyzer.fragments.SpeedTestFragmentMembers.injectContext(instance, contextProvider.get());
    com.garnolix.networkanalyzer.fragments.SpeedTestFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    com.garnolix.networkanalyzer.fragments.SpeedTestFragmentMembers.injectAnalytics(instance, analyticsProvider.get());
    return instance;
  }
}
