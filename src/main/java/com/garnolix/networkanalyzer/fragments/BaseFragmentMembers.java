/*
 * Static setter that fills BaseFragment's package-private localizer from outside the class.
 */
package com.garnolix.networkanalyzer.fragments;

import com.garnolix.networkanalyzer.camera.AppConfig;

public final class BaseFragmentMembers {
  public static void injectLocalizer(BaseFragment instance, AppConfig localizer) {
    instance.localizer = localizer;
  }
}
