/*
 * Writes AnalysisFragment's package-private context and garnoLixHelper fields;
 * AnalysisFragmentFactory calls both after the base-class injections.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

public final class AnalysisFragmentInjector {
  public static void setContext(AnalysisFragment instance, Context context) {
    instance.context = context;
  }
  public static void setGarnoLixHelper(AnalysisFragment instance, GarnoLixHelper garnoLixHelper) {
    instance.garnoLixHelper = garnoLixHelper;
  }
}
