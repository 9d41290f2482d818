/*
 * Builds MessagePresenter instances for dependency injection. Each get() draws the activity and
 * config from their providers at that moment and writes them into the new presenter through
 * MessagePresenterInjector. create() is a static shortcut for the constructor.
 */
package com.garnolix.networkanalyzer.camera;

import android.app.Activity;

import javax.inject.Provider;

public final class MessagePresenterFactory implements Provider<MessagePresenter> {
  private final Provider<Activity> activityProvider;

  private final Provider<AppConfig> localizerProvider;

  public MessagePresenterFactory(Provider<Activity> activityProvider,
      Provider<AppConfig> localizerProvider) {
    this.activityProvider = activityProvider;
    this.localizerProvider = localizerProvider;
  }

  @Override
  public MessagePresenter get() {
    // Nothing is cached, so every call returns a new presenter with its own toast and snackbar.
    MessagePresenter instance = new MessagePresenter();
    MessagePresenterInjector.setActivity(instance, activityProvider.get());
    MessagePresenterInjector.setLocalizer(instance, localizerProvider.get());
    return instance;
  }

  public static MessagePresenterFactory create(Provider<Activity> activityProvider,
      Provider<AppConfig> localizerProvider) {
    return new MessagePresenterFactory(activityProvider, localizerProvider);
  }
}
