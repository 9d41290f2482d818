/*
 * Provider that constructs a new AnalysisFragment on each get() and injects its dependencies by
 * hand. It sets the members declared on the base fragment classes first, then the subclass's own
 * context and helper fields.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

import javax.inject.Provider;

public final class AnalysisFragmentFactory implements Provider<AnalysisFragment> {
  private final Provider<AppConfig> appConfigProvider;

  private final Provider<Context> contextProvider;

  private final Provider<HeaderBinder> headerBinderProvider;

  private final Provider<GarnoLixHelper> garnoLixHelperProvider;

  public AnalysisFragmentFactory(
      Provider<AppConfig> appConfigProvider,
      Provider<Context> contextProvider,
      Provider<HeaderBinder> headerBinderProvider,
      Provider<GarnoLixHelper> garnoLixHelperProvider) {
    this.appConfigProvider = appConfigProvider;
    this.contextProvider = contextProvider;
    this.headerBinderProvider = headerBinderProvider;
    this.garnoLixHelperProvider = garnoLixHelperProvider;
  }

  @Override
  public AnalysisFragment get() {
    AnalysisFragment instance = new AnalysisFragment();
    // appConfigProvider and contextProvider are each called twice per get(); whether both calls
    // give the same instance depends on the providers.
    BaseFragmentMembers.injectLocalizer(instance, appConfigProvider.get());
    BaseUserFragmentMembers.injectContext(instance, contextProvider.get());
    BaseUserFragmentMembers.injectLocalizer(instance, appConfigProvider.get());
    BaseUserFragmentMembers.injectHeaderBinder(instance, headerBinderProvider.get());
    // The subclass's own context field, set separately from the one injected into BaseUserFragment
    // above.
    AnalysisFragmentInjector.setContext(instance, contextProvider.get());
    AnalysisFragmentInjector.setGarnoLixHelper(instance, garnoLixHelperProvider.get());
    return instance;
  }

  /**
   * Static equivalent of the constructor.
   */
  public static AnalysisFragmentFactory create(
      Provider<AppConfig> appConfigProvider,
      Provider<Context> contextProvider,
      Provider<HeaderBinder> headerBinderProvider,
      Provider<GarnoLixHelper> garnoLixHelperProvider) {
    return new AnalysisFragmentFactory(
        appConfigProvider, contextProvider, headerBinderProvider, garnoLixHelperProvider);
  }
}
