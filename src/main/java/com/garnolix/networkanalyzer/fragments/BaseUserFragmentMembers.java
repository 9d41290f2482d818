/*
 * Static setters for BaseUserFragment's package-private fields, called by the fragment factories
 * right after construction; injectLocalizer fills this class's own localizer, not the one
 * BaseFragment translates with.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;

public final class BaseUserFragmentMembers {
  public static void injectLocalizer(BaseUserFragment instance, AppConfig localizer) {
    instance.localizer = localizer;
  }

  public static void injectContext(BaseUserFragment instance, Context context) {
    instance.context = context;
  }

  public static void injectHeaderBinder(BaseUserFragment instance, HeaderBinder headerBinder) {
    instance.headerBinder = headerBinder;
  }
}
