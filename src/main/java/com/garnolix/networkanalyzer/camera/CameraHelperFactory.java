package com.garnolix.networkanalyzer.camera;

import android.content.Context;

/**
 * Creates a new CameraHelper with a fresh context on each get().
 */
public final class CameraHelperFactory implements f.a.a<CameraHelper> {
  private final f.a.a<Context> contextProvider;

  public CameraHelperFactory(f.a.a<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CameraHelper get() {
    CameraHelper instance = new CameraHelper();
    CameraHelperInjector.setContext(instance, contextProvider.get());
    return instance;
  }

  public static CameraHelperFactory create(f.a.a<Context> contextProvider) {
    return new CameraHelperFactory(contextProvider);
  }
}
