package com.garnolix.networkanalyzer.fragments;

import com.garnolix.networkanalyzer.camera.AppConfig;

/**
 * Writes the package-private settings field of FinishedFragment.
 */
public final class FinishedFragmentInjector {
  public static void setSettings(FinishedFragment instance, AppConfig settings) {
    instance.settings = settings;
  }
}
