/*
 * Creates a new NoInternetHealthCheckDialog on every get() call and fills its activity and strings
 * fields from the providers through NoInternetHealthCheckDialogInjector, so the dialog is ready
 * for onCreateDialog. Callbacks are not set here; the caller adds them before showing the dialog.
 * create wraps the constructor.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

import javax.inject.Provider;

public final class NoInternetHealthCheckDialog_Factory implements Provider<NoInternetHealthCheckDialog> {
  private final Provider<Activity> activityProvider;

  private final Provider<AppConfig> stringsProvider;

  public NoInternetHealthCheckDialog_Factory(
      Provider<Activity> activityProvider, Provider<AppConfig> stringsProvider) {
    this.activityProvider = activityProvider;
    this.stringsProvider = stringsProvider;
  }

  @Override
  public NoInternetHealthCheckDialog get() {
    NoInternetHealthCheckDialog instance = new NoInternetHealthCheckDialog();
    NoInternetHealthCheckDialogInjector.injectActivity(instance, activityProvider.get());
    NoInternetHealthCheckDialogInjector.injectStrings(instance, stringsProvider.get());
    return instance;
  }

  public static NoInternetHealthCheckDialog_Factory create(
      Provider<Activity> activityProvider, Provider<AppConfig> stringsProvider) {
    return new NoInternetHealthCheckDialog_Factory(activityProvider, stringsProvider);
  }
}
