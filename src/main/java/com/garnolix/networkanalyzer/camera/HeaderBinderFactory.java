/*
 * Creates HeaderBinder instances through the javax.inject Provider interface. Each get() call
 * builds a new HeaderBinder and pulls one value from each of the five stored providers. It assigns
 * those values through HeaderBinderInjector, so the binder is ready to bind a header when
 * returned. Whether the values are shared or fresh depends on the providers passed to the
 * constructor.
 */
package com.garnolix.networkanalyzer.camera;

import android.app.Activity;
import android.content.ClipboardManager;

import com.garnolix.networkanalyzer.AppSettings;

import javax.inject.Provider;

public final class HeaderBinderFactory implements Provider {
  private final Provider<AppSettings> appSettingsProvider;
  private final Provider<AppConfig> configProvider;
  private final Provider<ClipboardManager> clipboardManagerProvider;
  private final Provider<MessagePresenter> messagePresenterProvider;
  private final Provider<Activity> activityProvider;

  public HeaderBinderFactory(
      Provider<AppSettings> appSettingsProvider,
      Provider<AppConfig> configProvider,
      Provider<ClipboardManager> clipboardManagerProvider,
      Provider<MessagePresenter> messagePresenterProvider,
      Provider<Activity> activityProvider) {
    this.appSettingsProvider = appSettingsProvider;
    this.configProvider = configProvider;
    this.clipboardManagerProvider = clipboardManagerProvider;
    this.messagePresenterProvider = messagePresenterProvider;
    this.activityProvider = activityProvider;
  }

  public static HeaderBinderFactory create(
      Provider<AppSettings> appSettingsProvider,
      Provider<AppConfig> configProvider,
      Provider<ClipboardManager> clipboardManagerProvider,
      Provider<MessagePresenter> messagePresenterProvider,
      Provider<Activity> activityProvider) {
    return new HeaderBinderFactory(
        appSettingsProvider,
        configProvider,
        clipboardManagerProvider,
        messagePresenterProvider,
        activityProvider);
  }

  public static HeaderBinder newInstance() {
    return new HeaderBinder();
  }

  /**
   * Every field is set before the instance is returned. A HeaderBinder taken from newInstance
   * alone has null fields and would throw a NullPointerException in bindHeader.
   */
  @Override
  public HeaderBinder get() {
    HeaderBinder instance = newInstance();
    HeaderBinderInjector.setAppSettings(instance, appSettingsProvider.get());
    HeaderBinderInjector.setConfig(instance, configProvider.get());
    HeaderBinderInjector.setClipboardManager(instance, clipboardManagerProvider.get());
    HeaderBinderInjector.setMessagePresenter(instance, messagePresenterProvider.get());
    HeaderBinderInjector.setActivity(instance, activityProvider.get());
    return instance;
  }
}
