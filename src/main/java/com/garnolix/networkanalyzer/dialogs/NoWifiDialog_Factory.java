/*
 * Returns a fresh NoWifiDialog from each get() call with its activity and strings fields filled
 * from the providers via NoWifiDialogInjector; the dialog is not shown. create is a static
 * shortcut for the constructor.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;

import javax.inject.Provider;

public final class NoWifiDialog_Factory implements Provider<NoWifiDialog> {
  private final Provider<Activity> activityProvider;

  private final Provider<AppConfig> stringsProvider;

  public NoWifiDialog_Factory(
      Provider<Activity> activityProvider, Provider<AppConfig> stringsProvider) {
    this.activityProvider = activityProvider;
    this.stringsProvider = stringsProvider;
  }

  @Override
  public NoWifiDialog get() {
    NoWifiDialog instance = new NoWifiDialog();
    NoWifiDialogInjector.injectActivity(instance, activityProvider.get());
    NoWifiDialogInjector.injectStrings(instance, stringsProvider.get());
    return instance;
  }

  public static NoWifiDialog_Factory create(
      Provider<Activity> activityProvider, Provider<AppConfig> stringsProvider) {
    return new NoWifiDialog_Factory(activityProvider, stringsProvider);
  }
}
