/*
 * Constructs a new SpeedTestFragment per get() and fills its package-private fields through the
 * three Members helpers in class order, from BaseFragment down to SpeedTestFragment, because each
 * level declares its own localizer or context.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;

import javax.inject.Provider;

/**
 * The raw Provider interface is implemented; get() declares the narrower SpeedTestFragment return
 * type.
 */
public final class SpeedTestFragmentFactory implements Provider {
  private final Provider<AppConfig> localizerProvider;

  private final Provider<Context> contextProvider;

  private final Provider<HeaderBinder> headerBinderProvider;

  private final Provider<GarnoLixHelper> analyticsProvider;

  public SpeedTestFragmentFactory(Provider<AppConfig> localizerProvider,
      Provider<Context> contextProvider, Provider<HeaderBinder> headerBinderProvider,
      Provider<GarnoLixHelper> analyticsProvider) {
    this.localizerProvider = localizerProvider;
    this.contextProvider = contextProvider;
    this.headerBinderProvider = headerBinderProvider;
    this.analyticsProvider = analyticsProvider;
  }

  public static SpeedTestFragmentFactory create(Provider<AppConfig> localizerProvider,
      Provider<Context> contextProvider, Provider<HeaderBinder> headerBinderProvider,
      Provider<GarnoLixHelper> analyticsProvider) {
    return new SpeedTestFragmentFactory(localizerProvider, contextProvider, headerBinderProvider, analyticsProvider);
  }

  @Override
  public SpeedTestFragment get() {
    SpeedTestFragment instance = new SpeedTestFragment();
    // Each localizer field takes its own localizerProvider.get() call and each context field its
    // own contextProvider.get() call, so they hold one shared object only if the provider hands
    // back the same one.
    com.garnolix.networkanalyzer.fragments.BaseFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectContext(instance, contextProvider.get());
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    // headerBinder must be present before the view is created, since BaseUserFragment.setUpViews
    // uses it directly.
    com.garnolix.networkanalyzer.fragments.BaseUserFragmentMembers.injectHeaderBinder(instance, headerBinderProvider.get());
    com.garnolix.networkanalyzer.fragments.SpeedTestFragmentMembers.injectContext(instance, contextProvider.get());
    com.garnolix.networkanalyzer.fragments.SpeedTestFragmentMembers.injectLocalizer(instance, localizerProvider.get());
    // analytics is needed by the start-over listener, which calls it after the callback.
    com.garnolix.networkanalyzer.fragments.SpeedTestFragmentMembers.injectAnalytics(instance, analyticsProvider.get());
    return instance;
  }
}
