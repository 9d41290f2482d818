package com.garnolix.androidsdk;

import androidx.annotation.Keep;

/** handles events that occur during an analysis. */
@Keep
public interface GarnoLixAnalysisHandler {
  @Keep
  void onAnalysisStarted();

  /** analysis complete */
  @Keep
  void onAnalysisComplete(boolean failed);

  @Keep
  void onAnalysisProgress(float progress, int phase);

  /** user must turn on their wifi connection */
  @Keep
  void onErrorNoWifi();

  /** no internet connection */
  @Keep
  void onErrorNoInternetConnection();

  /** an analysis is already running */
  @Keep
  void onErrorAnalysisAlreadyRunning();

  /** invalid api key provided */
  @Keep
  void onErrorInvalidApiKey();

  /** user must turn on their location */
  @Keep
  boolean onLocationServicesDisabled();

  /**
   * Returns a boolean like onLocationServicesDisabled; the adapter below returns false.
   */
  @Keep
  boolean onMissingLocationPermission();

  /** the data has been persisted */
  @Keep
  void onDataPersisted();

  /** battery saver is on */
  @Keep
  void onWarningBatterySaverOn();

  /**
   * Every method does nothing and both boolean callbacks return false. Extend it to override only
   * the events needed.
   */
  class AnalysisHandlerAdapter implements GarnoLixAnalysisHandler {

    @Override
    public void onAnalysisStarted() {}

    @Override
    public void onAnalysisComplete(boolean failed) {}

    @Override
    public void onAnalysisProgress(float progress, int phase) {}

    @Override
    public void onErrorNoWifi() {}

    @Override
    public void onErrorNoInternetConnection() {}

    @Override
    public void onErrorAnalysisAlreadyRunning() {}

    @Override
    public void onErrorInvalidApiKey() {}

    @Override
    public boolean onLocationServicesDisabled() {
      return false;
    }

    @Override
    public boolean onMissingLocationPermission() {
      return false;
    }

    @Override
    public void onDataPersisted() {}

    @Override
    public void onWarningBatterySaverOn() {}
  }
}
