package com.garnolix.networkanalyzer.fragments;

import com.garnolix.networkanalyzer.camera.AppConfig;

/**
 * Writes the package-private appConfig field of FinishedFragment.
 */
public final class FinishedFragmentInjector {
  public static void setAppConfig(FinishedFragment instance, AppConfig appConfig) {
    instance.appConfig = appConfig;
  }
}
