package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.dialogs.IntroMoreInfoDialog;

/**
 * Static setters write into IntroFragment's package-visible fields. There are no checks, and
 * setUpViews and the click listeners use moreDetailsDialog and tracker directly.
 */
public final class IntroFragmentInjector {
  public static void injectContext(IntroFragment instance, Context context) {
    instance.context = context;
  }

  public static void injectMoreDetailsDialog(IntroFragment instance,
      IntroMoreInfoDialog moreDetailsDialog) {
    instance.moreDetailsDialog = moreDetailsDialog;
  }

  public static void injectTracker(IntroFragment instance, GarnoLixHelper tracker) {
    instance.tracker = tracker;
  }
}
