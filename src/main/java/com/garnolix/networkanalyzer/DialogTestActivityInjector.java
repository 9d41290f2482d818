/*
 * Hands a DialogTestActivity its twelve dialogs, one static method per dialog type, each storing
 * its argument in a single field. The methods share no state and none relies on another, so any
 * subset can run in any order, and a field whose method is never called keeps its prior value.
 * Arguments are stored without checks, so a null dialog reaches the activity as null.
 */
package com.garnolix.networkanalyzer;

import com.garnolix.networkanalyzer.dialogs.GettingConfigDialog;
import com.garnolix.networkanalyzer.dialogs.IntroMoreInfoDialog;
import com.garnolix.networkanalyzer.dialogs.LocationConfirmationDialog;
import com.garnolix.networkanalyzer.dialogs.LocationDisabledDialog;
import com.garnolix.networkanalyzer.dialogs.LocationPermissionDialog;
import com.garnolix.networkanalyzer.dialogs.LocationStillDisabledDialog;
import com.garnolix.networkanalyzer.dialogs.NoInternetDialog;
import com.garnolix.networkanalyzer.dialogs.NoInternetHealthCheckDialog;
import com.garnolix.networkanalyzer.dialogs.NoWifiDialog;
import com.garnolix.networkanalyzer.dialogs.PhotoPreviewCannotSubmitDialog;
import com.garnolix.networkanalyzer.dialogs.SavingDataDialog;
import com.garnolix.networkanalyzer.dialogs.SavingProblemsDialog;

/**
 * Gives DialogTestActivity each dialog it uses; each method is named after the dialog field it
 * sets.
 */
public final class DialogTestActivityInjector {
  public static void injectGettingConfigDialog(DialogTestActivity dialogTestActivity,
      GettingConfigDialog gettingConfigDialog) {
    // Direct field writes like this one need each target field to be visible from this package, so
    // making such a field private would break this class.
    dialogTestActivity.gettingConfigDialog = gettingConfigDialog;
  }

  public static void injectIntroMoreInfoDialog(DialogTestActivity dialogTestActivity,
      IntroMoreInfoDialog introMoreInfoDialog) {
    dialogTestActivity.introMoreInfoDialog = introMoreInfoDialog;
  }

  public static void injectLocationPermissionDialog(DialogTestActivity dialogTestActivity,
      LocationPermissionDialog locationPermissionDialog) {
    dialogTestActivity.locationPermissionDialog = locationPermissionDialog;
  }

  public static void injectLocationDisabledDialog(DialogTestActivity dialogTestActivity,
      LocationDisabledDialog locationDisabledDialog) {
    dialogTestActivity.locationDisabledDialog = locationDisabledDialog;
  }

  public static void injectLocationStillDisabledDialog(DialogTestActivity dialogTestActivity,
      LocationStillDisabledDialog locationStillDisabledDialog) {
    dialogTestActivity.locationStillDisabledDialog = locationStillDisabledDialog;
  }

  public static void injectNoInternetDialog(DialogTestActivity dialogTestActivity,
      NoInternetDialog noInternetDialog) {
    // NoInternetDialog and NoInternetHealthCheckDialog are separate types in separate fields, so
    // each must be set by its own method.
    dialogTestActivity.noInternetDialog = noInternetDialog;
  }

  public static void injectNoInternetHealthCheckDialog(DialogTestActivity dialogTestActivity,
      NoInternetHealthCheckDialog noInternetHealthCheckDialog) {
    dialogTestActivity.noInternetHealthCheckDialog = noInternetHealthCheckDialog;
  }

  public static void injectNoWifiDialog(DialogTestActivity dialogTestActivity,
      NoWifiDialog noWifiDialog) {
    // MainActivityInjector and AnalysisFragmentActivityInjector also set a NoWifiDialog field, but
    // this method writes only this activity's field, so whether one instance is shared is up to
    // the caller.
    dialogTestActivity.noWifiDialog = noWifiDialog;
  }

  public static void injectLocationConfirmationDialog(DialogTestActivity dialogTestActivity,
      LocationConfirmationDialog locationConfirmationDialog) {
    dialogTestActivity.locationConfirmationDialog = locationConfirmationDialog;
  }

  public static void injectSavingDataDialog(DialogTestActivity dialogTestActivity,
      SavingDataDialog savingDataDialog) {
    // SavingDataDialog and SavingProblemsDialog are likewise set independently of each other.
    dialogTestActivity.savingDataDialog = savingDataDialog;
  }

  public static void injectSavingProblemsDialog(DialogTestActivity dialogTestActivity,
      SavingProblemsDialog savingProblemsDialog) {
    dialogTestActivity.savingProblemsDialog = savingProblemsDialog;
  }

  public static void injectPhotoPreviewCannotSubmitDialog(DialogTestActivity dialogTestActivity,
      PhotoPreviewCannotSubmitDialog photoPreviewCannotSubmitDialog) {
    // PhotoPreviewActivity stores this same dialog type in a field named submitErrorDialog, but
    // here the field keeps the type's name.
    dialogTestActivity.photoPreviewCannotSubmitDialog = photoPreviewCannotSubmitDialog;
  }
}
