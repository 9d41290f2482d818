/*
 * Assigns NoUsernameFragment's package-visible fields one static call per field, with no checks;
 * NoUsernameFragmentFactory calls all four, after the base-class localizer is set.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.ClipboardManager;
import android.content.Context;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.MessagePresenter;

public final class NoUsernameFragmentInjector {
  /**
   * The AppConfig goes into NoUsernameFragment's own localizer, apart from the base-class localizer.
   */
  public static void injectLocalizer(NoUsernameFragment instance, AppConfig localizer) {
    instance.localizer = localizer;
  }

  public static void injectClipboardManager(NoUsernameFragment instance, ClipboardManager clipboardManager) {
    instance.clipboardManager = clipboardManager;
  }

  public static void injectContext(NoUsernameFragment instance, Context context) {
    instance.context = context;
  }

  public static void injectMessagePresenter(NoUsernameFragment instance, MessagePresenter messagePresenter) {
    instance.messagePresenter = messagePresenter;
  }
}
