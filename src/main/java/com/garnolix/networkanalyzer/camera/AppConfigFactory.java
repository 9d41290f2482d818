package com.garnolix.networkanalyzer.camera;

import android.content.Context;

import com.garnolix.networkanalyzer.AppSettings;

import javax.inject.Provider;

/**
 * Builds an AppConfig by field injection; get() returns a new instance on every call, wiring the
 * context before the app settings.
 */
public final class AppConfigFactory implements Provider {
  private final Provider<Context> contextProvider;
  private final Provider<AppSettings> appSettingsProvider;

  public AppConfigFactory(Provider<Context> contextProvider, Provider<AppSettings> appSettingsProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsProvider = appSettingsProvider;
  }

  public static AppConfigFactory create(Provider<Context> contextProvider, Provider<AppSettings> appSettingsProvider) {
    return new AppConfigFactory(contextProvider, appSettingsProvider);
  }

  /**
   * Returns an AppConfig with null context and appSettings; calling any config method on it before
   * injection will throw.
   */
  public static AppConfig newInstance() {
    return new AppConfig();
  }

  @Override
  public AppConfig get() {
    AppConfig instance = newInstance();
    AppConfigInjector.setContext(instance, contextProvider.get());
    AppConfigInjector.setAppSettings(instance, appSettingsProvider.get());
    return instance;
  }
}
