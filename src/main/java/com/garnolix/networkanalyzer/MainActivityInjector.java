/*
 * Supplies a MainActivity with its collaborators by assigning each argument to one field:
 * configuration and settings objects, a GarnoLixHelper, the platform InputMethodManager, nine
 * fragments kept in fields ending in Slide, and eleven dialogs. Every method is static, keeps no
 * state and ignores the others, so calls can come in any order and a repeat call replaces the
 * earlier value. Nothing is checked, so the activity holds exactly the references passed in, nulls
 * included.
 */
package com.garnolix.networkanalyzer;

import android.view.inputmethod.InputMethodManager;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.IntroIndicatorController;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.dialogs.AppRatingDialog;
import com.garnolix.networkanalyzer.dialogs.GettingConfigDialog;
import com.garnolix.networkanalyzer.dialogs.LocationConfirmationDialog;
import com.garnolix.networkanalyzer.dialogs.LocationDisabledDialog;
import com.garnolix.networkanalyzer.dialogs.LocationPermissionDialog;
import com.garnolix.networkanalyzer.dialogs.LocationStillDisabledDialog;
import com.garnolix.networkanalyzer.dialogs.NoInternetDialog;
import com.garnolix.networkanalyzer.dialogs.NoInternetHealthCheckDialog;
import com.garnolix.networkanalyzer.dialogs.NoWifiDialog;
import com.garnolix.networkanalyzer.dialogs.SavingDataDialog;
import com.garnolix.networkanalyzer.dialogs.SpeedTestDialog;
import com.garnolix.networkanalyzer.fragments.AnalysisFragment;
import com.garnolix.networkanalyzer.fragments.AnalysisIntroFragment;
import com.garnolix.networkanalyzer.fragments.ApiKeyFinderFragment;
import com.garnolix.networkanalyzer.fragments.IntroFragment;
import com.garnolix.networkanalyzer.fragments.FinishedFragment;
import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.networkanalyzer.fragments.NoUsernameFragment;
import com.garnolix.networkanalyzer.fragments.SelfHelpFragment;
import com.garnolix.networkanalyzer.fragments.SpeedTestFragment;

/**
 * Gives MainActivity its dialogs, fragments and services; each method is named after the field it
 * sets.
 */
public final class MainActivityInjector {
  public static void injectAppConfig(MainActivity mainActivity, AppConfig appConfig) {
    // AppConfig is stored under appConfig here, while ModemCheckActivity keeps the same type as
    // localizer and the photo activities keep it as remoteConfig.
    mainActivity.appConfig = appConfig;
  }

  public static void injectIndicatorController(MainActivity mainActivity,
      IntroIndicatorController introIndicatorController) {
    // Stores the IntroIndicatorController.
    mainActivity.indicatorController = introIndicatorController;
  }

  public static void injectSavingDataDialog(MainActivity mainActivity,
      SavingDataDialog savingDataDialog) {
    mainActivity.savingDataDialog = savingDataDialog;
  }

  public static void injectAppRatingDialog(MainActivity mainActivity,
      AppRatingDialog appRatingDialog) {
    // Among the injectors here, only this one sets an AppRatingDialog.
    mainActivity.appRatingDialog = appRatingDialog;
  }

  public static void injectSpeedTestDialog(MainActivity mainActivity,
      SpeedTestDialog speedTestDialog) {
    // speedTestDialog and speedTestSlide are distinct fields of different types, a SpeedTestDialog
    // and a SpeedTestFragment, so setting one leaves the other untouched.
    mainActivity.speedTestDialog = speedTestDialog;
  }

  public static void injectNoUsernameSlide(MainActivity mainActivity,
      NoUsernameFragment noUsernameFragment) {
    // Fragment fields replace the Fragment suffix with Slide, so noUsernameSlide holds a
    // NoUsernameFragment, and the other slide setters follow the same pattern.
    mainActivity.noUsernameSlide = noUsernameFragment;
  }

  public static void injectIntroSlide(MainActivity mainActivity, IntroFragment introSlide) {
    mainActivity.introSlide = introSlide;
  }

  public static void injectInterceptSlide(MainActivity mainActivity,
      InterceptFragment interceptFragment) {
    mainActivity.interceptSlide = interceptFragment;
  }

  public static void injectApiKeyFinderSlide(MainActivity mainActivity,
      ApiKeyFinderFragment apiKeyFinderFragment) {
    mainActivity.apiKeyFinderSlide = apiKeyFinderFragment;
  }

  public static void injectAnalysisIntroSlide(MainActivity mainActivity,
      AnalysisIntroFragment analysisIntroFragment) {
    mainActivity.analysisIntroSlide = analysisIntroFragment;
  }

  public static void injectAnalysisSlide(MainActivity mainActivity, AnalysisFragment analysisFragment) {
    mainActivity.analysisSlide = analysisFragment;
  }

  public static void injectFinishedSlide(MainActivity mainActivity, FinishedFragment finishedFragment) {
    mainActivity.finishedSlide = finishedFragment;
  }

  public static void injectSpeedTestSlide(MainActivity mainActivity,
      SpeedTestFragment speedTestFragment) {
    mainActivity.speedTestSlide = speedTestFragment;
  }

  public static void injectSelfHelpSlide(MainActivity mainActivity,
      SelfHelpFragment selfHelpFragment) {
    mainActivity.selfHelpSlide = selfHelpFragment;
  }

  public static void injectGettingConfigDialog(MainActivity mainActivity,
      GettingConfigDialog gettingConfigDialog) {
    // This gettingConfigDialog is a separate field from DialogTestActivity's field of the same
    // name, because each injector writes only to its own activity.
    mainActivity.gettingConfigDialog = gettingConfigDialog;
  }

  public static void injectInputMethodManager(MainActivity mainActivity,
      InputMethodManager inputMethodManager) {
    // Takes the InputMethodManager as an argument rather than looking up the system service
    // itself, so whoever calls this decides which instance the activity uses.
    mainActivity.inputMethodManager = inputMethodManager;
  }

  public static void injectLocationDisabledDialog(MainActivity mainActivity,
      LocationDisabledDialog locationDisabledDialog) {
    mainActivity.locationDisabledDialog = locationDisabledDialog;
  }

  public static void injectLocationPermissionDialog(MainActivity mainActivity,
      LocationPermissionDialog locationPermissionDialog) {
    // The four location dialogs (permission, disabled, still disabled and confirmation) each have
    // their own setter and field, so all four setters must run for the activity to hold all of
    // them.
    mainActivity.locationPermissionDialog = locationPermissionDialog;
  }

  public static void injectLocationStillDisabledDialog(MainActivity mainActivity,
      LocationStillDisabledDialog locationStillDisabledDialog) {
    mainActivity.locationStillDisabledDialog = locationStillDisabledDialog;
  }

  public static void injectNoInternetDialog(MainActivity mainActivity,
      NoInternetDialog noInternetDialog) {
    mainActivity.noInternetDialog = noInternetDialog;
  }

  public static void injectNoInternetHealthCheckDialog(MainActivity mainActivity,
      NoInternetHealthCheckDialog noInternetHealthCheckDialog) {
    // NoInternetHealthCheckDialog is a separate type and field from NoInternetDialog above.
    mainActivity.noInternetHealthCheckDialog = noInternetHealthCheckDialog;
  }

  public static void injectNoWifiDialog(MainActivity mainActivity, NoWifiDialog noWifiDialog) {
    mainActivity.noWifiDialog = noWifiDialog;
  }

  public static void injectLocationConfirmationDialog(MainActivity mainActivity,
      LocationConfirmationDialog locationConfirmationDialog) {
    mainActivity.locationConfirmationDialog = locationConfirmationDialog;
  }

  public static void injectGarnoLixHelper(MainActivity mainActivity, GarnoLixHelper garnoLixHelper) {
    // MainActivity keeps the GarnoLixHelper under its type name, while the other activities'
    // injectors store it as analysisController, eventLogger or analytics.
    mainActivity.garnoLixHelper = garnoLixHelper;
  }

  public static void injectSettings(MainActivity mainActivity, AppSettings appSettings) {
    // The AppSettings field is named settings here, not appSettings as in the other injectors, and
    // the method follows that name.
    mainActivity.settings = appSettings;
  }
}
