/*
 * Provider that builds a new CameraHelper on every get() and fills its context field through
 * CameraHelperInjector.
 */
package com.garnolix.networkanalyzer.camera;

import android.content.Context;

import javax.inject.Provider;

public final class CameraHelperFactory implements Provider<CameraHelper> {
  private final Provider<Context> contextProvider;

  public CameraHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CameraHelper get() {
    CameraHelper instance = new CameraHelper();
    // The context provider is asked again on each get(), and each call returns a separate helper.
    CameraHelperInjector.setContext(instance, contextProvider.get());
    return instance;
  }

  public static CameraHelperFactory create(Provider<Context> contextProvider) {
    return new CameraHelperFactory(contextProvider);
  }
}
