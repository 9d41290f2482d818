package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;

import javax.inject.Provider;

/**
 * Builds a FinishedFragment per get(); settings and the localizers all come from the same
 * AppConfig provider.
 */
public final class FinishedFragmentFactory implements Provider<FinishedFragment> {
  private final Provider<AppConfig> controllerProvider;

  private final Provider<Context> contextProvider;

  private final Provider<HeaderBinder> stylerProvider;

  public FinishedFragmentFactory(
      Provider<AppConfig> controllerProvider,
      Provider<Context> contextProvider,
      Provider<HeaderBinder> stylerProvider) {
    this.controllerProvider = controllerProvider;
    this.contextProvider = contextProvider;
    this.stylerProvider = stylerProvider;
  }

  @Override
  public FinishedFragment get() {
    FinishedFragment instance = new FinishedFragment();
    BaseFragmentMembers.injectLocalizer(instance, controllerProvider.get());
    BaseUserFragmentMembers.injectContext(instance, contextProvider.get());
    BaseUserFragmentMembers.injectLocalizer(instance, controllerProvider.get());
    BaseUserFragmentMembers.injectStyler(instance, stylerProvider.get());
    // Feeds the speed test visibility check in setUpViews.
    FinishedFragmentInjector.setSettings(instance, controllerProvider.get());
    return instance;
  }

  public static FinishedFragmentFactory create(
      Provider<AppConfig> controllerProvider,
      Provider<Context> contextProvider,
      Provider<HeaderBinder> stylerProvider) {
    return new FinishedFragmentFactory(
        controllerProvider, contextProvider, stylerProvider);
  }
}
