/*
 * Static setters that write the activity and config into a MessagePresenter's package-visible
 * fields. MessagePresenterFactory uses them after construction.
 */
package com.garnolix.networkanalyzer.camera;

import android.app.Activity;

public final class MessagePresenterInjector {
  public static void setActivity(MessagePresenter instance, Activity activity) {
    instance.activity = activity;
  }

  public static void setLocalizer(MessagePresenter instance, AppConfig localizer) {
    instance.localizer = localizer;
  }
}
