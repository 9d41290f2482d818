/*
 * Provides a fresh NoInternetDialog on each get() call, filling its activity and strings fields
 * from the two providers via NoInternetDialogInjector so onCreateDialog can use them. The dialog
 * is not shown here; create is a static shortcut for the constructor.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

import javax.inject.Provider;

public final class NoInternetDialog_Factory implements Provider<NoInternetDialog> {
  private final Provider<Activity> activityProvider;

  private final Provider<AppConfig> stringsProvider;

  public NoInternetDialog_Factory(
      Provider<Activity> activityProvider, Provider<AppConfig> stringsProvider) {
    this.activityProvider = activityProvider;
    this.stringsProvider = stringsProvider;
  }

  @Override
  public NoInternetDialog get() {
    NoInternetDialog instance = new NoInternetDialog();
    NoInternetDialogInjector.injectActivity(instance, activityProvider.get());
    NoInternetDialogInjector.injectStrings(instance, stringsProvider.get());
    return instance;
  }

  public static NoInternetDialog_Factory create(
      Provider<Activity> activityProvider, Provider<AppConfig> stringsProvider) {
    return new NoInternetDialog_Factory(activityProvider, stringsProvider);
  }
}
