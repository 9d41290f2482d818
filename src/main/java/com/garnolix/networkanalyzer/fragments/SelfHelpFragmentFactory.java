/*
 * Builds a new SelfHelpFragment on each get() and fills its package-private fields through the
 * Members helpers, base class first, then BaseUserFragment, then SelfHelpFragment, since each
 * class keeps its own copies of localizer and context.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;

import javax.inject.Provider;

/**
 * Implements the raw Provider type; get() narrows the return type to SelfHelpFragment.
 */
public final class SelfHelpFragmentFactory implements Provider {
  private final Provider<AppConfig> localizerProvider;

  private final Provider<Context> contextProvider;

  private final Provider<HeaderBinder> headerBinderProvider;

  private final Provider<GarnoLixHelper> analyticsProvider;

  public SelfHelpFragmentFactory(Provider<AppConfig> localizerProvider,
      Provider<Context> contextProvider, Provider<HeaderBinder> headerBinderProvider,
      Provider<GarnoLixHelper> analyticsProvider) {
    this.localizerProvider = localizerProvider;
    this.contextProvider = contextProvider;
    this.headerBinderProvider = headerBinderProvider;
    this.analyticsProvider = analyticsProvider;
  }

  public static SelfHelpFragmentFactory create(Provider<AppConfig> localizerProvider,
      Provider<Context> contextProvider, Provider<HeaderBinder> headerBinderProvider,
      Provider<GarnoLixHelper> analyticsProvider) {
    return new SelfHelpFragmentFactory(localizerProvider, contextProvider, headerBinderProvider, analyticsProvider);
  }

  /**
   * Every get() returns a fresh fragment; nothing is cached.
   */
  @Override
  public SelfHelpFragment get() {
    SelfHelpFragment instance = new SelfHelpFragment();
    // localizerProvider.get() runs once per localizer field and contextProvider.get() once per
    // context field, so these fields share one object only when the provider returns the same one
    // each time.
    com.garnolix.networkanalyzer.fragments.BaseFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectContext(instance, contextProvider.get());
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    // headerBinder has to be set here, as BaseUserFragment.setUpViews calls it directly.
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectHeaderBinder(instance, headerBinderProvider.get());
    com.garnolix.networkanalyzer.fragments.SelfHelpFragmentMembers.injectContext(instance, contextProvider.get());
    com.garnolix.networkanalyzer.fragments.SelfHelpFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    com.garnolix.networkanalyzer.fragments.SelfHelpFragmentMembers.injectAnalytics(instance, analyticsProvider.get());
    return instance;
  }
}
