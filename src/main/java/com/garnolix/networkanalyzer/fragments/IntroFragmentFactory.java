/*
 * Assembles IntroFragment instances for dependency injection, creating the fragment with its
 * no-argument constructor and writing each dependency into it from outside. Every get() asks each
 * of the four providers once, so whether two fragments share a context, tracker or dialog depends
 * entirely on what those providers return. create is a static wrapper that does the same as the
 * constructor.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.dialogs.IntroMoreInfoDialog;

import javax.inject.Provider;

/**
 * Each get() builds a new IntroFragment. The base-class localizer is set first, then context, tracker
 * and moreDetailsDialog.
 */
public final class IntroFragmentFactory implements Provider<IntroFragment> {
  /**
   * Despite its name, this supplies the AppConfig that becomes the base-class localizer.
   */
  private final Provider<AppConfig> stringsProvider;

  private final Provider<Context> contextProvider;

  /**
   * Supplies the IntroFragment's tracker field.
   */
  private final Provider<GarnoLixHelper> trackerProvider;

  private final Provider<IntroMoreInfoDialog> moreDetailsDialogProvider;

  public IntroFragmentFactory(Provider<AppConfig> stringsProvider, Provider<Context> contextProvider,
      Provider<GarnoLixHelper> trackerProvider,
      Provider<IntroMoreInfoDialog> moreDetailsDialogProvider) {
    this.stringsProvider = stringsProvider;
    this.contextProvider = contextProvider;
    this.trackerProvider = trackerProvider;
    this.moreDetailsDialogProvider = moreDetailsDialogProvider;
  }

  @Override
  public IntroFragment get() {
    IntroFragment instance = new IntroFragment();
    BaseFragmentMembers.injectLocalizer(instance, stringsProvider.get());
    IntroFragmentInjector.injectContext(instance, contextProvider.get());
    IntroFragmentInjector.injectTracker(instance, trackerProvider.get());
    // The dialog must be in place before setUpViews, which sets its dismiss callback without a
    // null check.
    IntroFragmentInjector.injectMoreDetailsDialog(instance, moreDetailsDialogProvider.get());
    return instance;
  }

  public static IntroFragmentFactory create(Provider<AppConfig> stringsProvider,
      Provider<Context> contextProvider, Provider<GarnoLixHelper> trackerProvider,
      Provider<IntroMoreInfoDialog> moreDetailsDialogProvider) {
    return new IntroFragmentFactory(stringsProvider, contextProvider, trackerProvider, moreDetailsDialogProvider);
  }
}
