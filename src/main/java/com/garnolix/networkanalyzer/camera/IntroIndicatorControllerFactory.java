/*
 * Provides IntroIndicatorController objects through one shared factory instance. The factory is a
 * singleton, but each get() returns a new controller.
 */
package com.garnolix.networkanalyzer.camera;

import javax.inject.Provider;

public final class IntroIndicatorControllerFactory implements Provider {
  private static final IntroIndicatorControllerFactory INSTANCE = new IntroIndicatorControllerFactory();

  public static IntroIndicatorControllerFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public IntroIndicatorController get() {
    return new IntroIndicatorController();
  }
}
