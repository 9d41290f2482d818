/*
 * Hands out a new SpeedTestDialog on each get() call with its activity taken from the provider,
 * which onCreateDialog needs for the builder and for posting results to the main thread.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import javax.inject.Provider;

public final class SpeedTestDialog_Factory implements Provider<SpeedTestDialog> {
  private final Provider<Activity> activityProvider;

  public SpeedTestDialog_Factory(Provider<Activity> activityProvider) {
    this.activityProvider = activityProvider;
  }

  @Override
  public SpeedTestDialog get() {
    SpeedTestDialog instance = new SpeedTestDialog();
    SpeedTestDialogInjector.injectActivity(instance, activityProvider.get());
    return instance;
  }

  public static SpeedTestDialog_Factory create(Provider<Activity> activityProvider) {
    return new SpeedTestDialog_Factory(activityProvider);
  }
}
