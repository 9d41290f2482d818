package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;

/**
 * Builds a FinishedFragment per get(); settings and the localizers all come from the same
 * AppConfig provider.
 */
public final class FinishedFragmentFactory implements f.a.a<FinishedFragment> {
  private final f.a.a<AppConfig> controllerProvider;

  private final f.a.a<Context> contextProvider;

  private final f.a.a<HeaderBinder> stylerProvider;

  public FinishedFragmentFactory(
      f.a.a<AppConfig> controllerProvider,
      f.a.a<Context> contextProvider,
      f.a.a<HeaderBinder> stylerProvider) {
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
      f.a.a<AppConfig> controllerProvider,
      f.a.a<Context> contextProvider,
      f.a.a<HeaderBinder> stylerProvider) {
    return new FinishedFragmentFactory(
        controllerProvider, contextProvider, stylerProvider);
  }
}
