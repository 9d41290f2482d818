/*
 * Sets each of HeaderBinder's five package-private dependency fields from outside, with one static
 * setter per field, so HeaderBinderFactory can complete a HeaderBinder built with no arguments.
 * The setters only assign: they do no null checks, and their calls can come in any order.
 */
package com.garnolix.networkanalyzer.camera;

import android.app.Activity;
import android.content.ClipboardManager;

import com.garnolix.networkanalyzer.AppSettings;

public final class HeaderBinderInjector {
  public static void setConfig(HeaderBinder instance, AppConfig config) {
    instance.config = config;
  }

  public static void setClipboardManager(HeaderBinder instance, ClipboardManager clipboardManager) {
    instance.clipboardManager = clipboardManager;
  }

  public static void setActivity(HeaderBinder instance, Activity activity) {
    instance.activity = activity;
  }

  public static void setMessagePresenter(HeaderBinder instance, MessagePresenter messagePresenter) {
    instance.messagePresenter = messagePresenter;
  }

  public static void setAppSettings(HeaderBinder instance, AppSettings appSettings) {
    instance.appSettings = appSettings;
  }
}
