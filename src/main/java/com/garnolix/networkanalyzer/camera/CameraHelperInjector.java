/*
 * Sets CameraHelper's package-private context field for CameraHelperFactory.
 */
package com.garnolix.networkanalyzer.camera;

import android.content.Context;

public final class CameraHelperInjector {
  public static void setContext(CameraHelper instance, Context context) {
    instance.context = context;
  }
}
