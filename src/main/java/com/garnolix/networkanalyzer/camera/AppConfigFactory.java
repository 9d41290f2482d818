package com.garnolix.networkanalyzer.camera;

import android.content.Context;

import com.garnolix.networkanalyzer.AppSettings;

import javax.inject.Provider;

/**
 * Builds an AppConfig by field injection; get() returns a new instance on every call, wiring the
 * context before the session.
 */
public final class AppConfigFactory implements Provider {
  private final Provider<Context> contextProvider;
  private final Provider<AppSettings> sessionProvider;

  public AppConfigFactory(Provider<Context> contextProvider, Provider<AppSettings> sessionProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
  }

  public static AppConfigFactory create(Provider<Context> contextProvider, Provider<AppSettings> sessionProvider) {
    return new AppConfigFactory(contextProvider, sessionProvider);
  }

  /**
   * Returns an AppConfig with null context and session; calling any config method on it before
   * injection will throw.
   */
  public static AppConfig newInstance() {
    return new AppConfig();
  }

  @Override
  public AppConfig get() {
    AppConfig instance = newInstance();
    AppConfigInjector.setContext(instance, contextProvider.get());
    AppConfigInjector.setSession(instance, sessionProvider.get());
    return instance;
  }
}
