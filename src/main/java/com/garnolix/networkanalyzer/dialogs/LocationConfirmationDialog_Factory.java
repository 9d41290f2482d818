/*
 * Builds LocationConfirmationDialog instances for javax.inject, handing each new dialog one value
 * from each of the three providers through LocationConfirmationDialogInjector before returning it.
 * get() makes a fresh dialog on every call and does not show it; create is a static shortcut for
 * the constructor.
 */
package com.garnolix.networkanalyzer.dialogs;

import android.app.Activity;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

import javax.inject.Provider;

public final class LocationConfirmationDialog_Factory implements Provider<LocationConfirmationDialog> {
  private final Provider<Activity> activityProvider;

  private final Provider<AppConfig> stringsProvider;

  private final Provider<GarnoLixHelper> textProvider;

  public LocationConfirmationDialog_Factory(
      Provider<Activity> activityProvider,
      Provider<AppConfig> stringsProvider,
      Provider<GarnoLixHelper> textProvider) {
    this.activityProvider = activityProvider;
    this.stringsProvider = stringsProvider;
    this.textProvider = textProvider;
  }

  /**
   * Each provider is asked once per call, and all three fields are set before the caller can show
   * the dialog, which onCreateDialog needs.
   */
  @Override
  public LocationConfirmationDialog get() {
    LocationConfirmationDialog instance = new LocationConfirmationDialog();
    LocationConfirmationDialogInjector.setActivity(instance, activityProvider.get());
    LocationConfirmationDialogInjector.setStrings(instance, stringsProvider.get());
    LocationConfirmationDialogInjector.setTextProvider(instance, textProvider.get());
    return instance;
  }

  public static LocationConfirmationDialog_Factory create(
      Provider<Activity> activityProvider,
      Provider<AppConfig> stringsProvider,
      Provider<GarnoLixHelper> textProvider) {
    return new LocationConfirmationDialog_Factory(activityProvider, stringsProvider, textProvider);
  }
}
