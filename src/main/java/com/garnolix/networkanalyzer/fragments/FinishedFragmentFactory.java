/*
 * Constructs FinishedFragment instances, injecting the base-class members before the fragment's
 * own appConfig and asking each dependency provider again for every field.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;

import javax.inject.Provider;

/**
 * Builds a FinishedFragment per get(); appConfig and the localizers all come from the same
 * AppConfig provider.
 */
public final class FinishedFragmentFactory implements Provider<FinishedFragment> {
  private final Provider<AppConfig> appConfigProvider;

  private final Provider<Context> contextProvider;

  private final Provider<HeaderBinder> headerBinderProvider;

  public FinishedFragmentFactory(
      Provider<AppConfig> appConfigProvider,
      Provider<Context> contextProvider,
      Provider<HeaderBinder> headerBinderProvider) {
    this.appConfigProvider = appConfigProvider;
    this.contextProvider = contextProvider;
    this.headerBinderProvider = headerBinderProvider;
  }

  @Override
  public FinishedFragment get() {
    FinishedFragment instance = new FinishedFragment();
    // appConfigProvider is called three times per get(): once for each localizer field and once
    // for appConfig, which setUpViews needs non-null.
    BaseFragmentMembers.injectLocalizer(instance, appConfigProvider.get());
    BaseUserFragmentMembers.injectContext(instance, contextProvider.get());
    BaseUserFragmentMembers.injectLocalizer(instance, appConfigProvider.get());
    BaseUserFragmentMembers.injectHeaderBinder(instance, headerBinderProvider.get());
    // The subclass field is set last, after the BaseFragment and BaseUserFragment members.
    FinishedFragmentInjector.setAppConfig(instance, appConfigProvider.get());
    return instance;
  }

  /**
   * Static equivalent of the constructor.
   */
  public static FinishedFragmentFactory create(
      Provider<AppConfig> appConfigProvider,
      Provider<Context> contextProvider,
      Provider<HeaderBinder> headerBinderProvider) {
    return new FinishedFragmentFactory(
        appConfigProvider, contextProvider, headerBinderProvider);
  }
}
