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
 * Gives DialogTestActivity each dialog it uses. The method names do not say which dialog each one
 * takes, so go by the parameter type.
 */
public final class DialogTestActivityInjector {
  public static void injectTestResult(DialogTestActivity dialogTestActivity,
      GettingConfigDialog gettingConfigDialog) {
    // Stores the GettingConfigDialog even though the method is named injectTestResult.
    dialogTestActivity.gettingConfigDialog = gettingConfigDialog;
  }

  public static void injectSpeedTestRunner(DialogTestActivity dialogTestActivity,
      IntroMoreInfoDialog introMoreInfoDialog) {
    // Stores the IntroMoreInfoDialog.
    dialogTestActivity.introMoreInfoDialog = introMoreInfoDialog;
  }

  public static void injectHealthCheck(DialogTestActivity dialogTestActivity,
      LocationPermissionDialog locationPermissionDialog) {
    // Stores the LocationPermissionDialog.
    dialogTestActivity.locationPermissionDialog = locationPermissionDialog;
  }

  public static void injectDialogHandler(DialogTestActivity dialogTestActivity,
      LocationDisabledDialog locationDisabledDialog) {
    // Stores the LocationDisabledDialog.
    dialogTestActivity.locationDisabledDialog = locationDisabledDialog;
  }

  public static void injectReportGenerator(DialogTestActivity dialogTestActivity,
      LocationStillDisabledDialog locationStillDisabledDialog) {
    // Stores the LocationStillDisabledDialog.
    dialogTestActivity.locationStillDisabledDialog = locationStillDisabledDialog;
  }

  public static void injectConnectionMonitor(DialogTestActivity dialogTestActivity,
      NoInternetDialog noInternetDialog) {
    // Stores the NoInternetDialog.
    dialogTestActivity.noInternetDialog = noInternetDialog;
  }

  public static void injectPingTester(DialogTestActivity dialogTestActivity,
      NoInternetHealthCheckDialog noInternetHealthCheckDialog) {
    // Stores the NoInternetHealthCheckDialog.
    dialogTestActivity.noInternetHealthCheckDialog = noInternetHealthCheckDialog;
  }

  public static void injectNetworkMonitor(DialogTestActivity dialogTestActivity,
      NoWifiDialog noWifiDialog) {
    // Stores the NoWifiDialog.
    dialogTestActivity.noWifiDialog = noWifiDialog;
  }

  public static void injectDnsResolver(DialogTestActivity dialogTestActivity,
      LocationConfirmationDialog locationConfirmationDialog) {
    // Stores the LocationConfirmationDialog.
    dialogTestActivity.locationConfirmationDialog = locationConfirmationDialog;
  }

  public static void injectTracerouteRunner(DialogTestActivity dialogTestActivity,
      SavingDataDialog savingDataDialog) {
    // Stores the SavingDataDialog.
    dialogTestActivity.savingDataDialog = savingDataDialog;
  }

  public static void injectResultStore(DialogTestActivity dialogTestActivity,
      SavingProblemsDialog savingProblemsDialog) {
    // Stores the SavingProblemsDialog.
    dialogTestActivity.savingProblemsDialog = savingProblemsDialog;
  }

  public static void injectPhotoUploader(DialogTestActivity dialogTestActivity,
      PhotoPreviewCannotSubmitDialog photoPreviewCannotSubmitDialog) {
    // Stores the PhotoPreviewCannotSubmitDialog.
    dialogTestActivity.photoPreviewCannotSubmitDialog = photoPreviewCannotSubmitDialog;
  }
}
