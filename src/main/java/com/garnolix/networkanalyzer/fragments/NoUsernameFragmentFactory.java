/*
 * Assembles NoUsernameFragment instances for dependency injection: each get() creates the fragment
 * and writes the base-class localizer, context, clipboard manager, message presenter and the
 * fragment's own localizer, in that order, from a fresh provider call each. The AppConfig provider
 * feeds both localizer fields. create is a static wrapper around the constructor, and the factory
 * keeps no state beyond its four providers.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.ClipboardManager;
import android.content.Context;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.MessagePresenter;

import javax.inject.Provider;

public final class NoUsernameFragmentFactory implements Provider<NoUsernameFragment> {
  private final Provider<AppConfig> stringsProvider;

  private final Provider<Context> contextProvider;

  /**
   * Asked once per get(); sharing between fragments depends on the provider.
   */
  private final Provider<ClipboardManager> clipboardManagerProvider;

  private final Provider<MessagePresenter> messagePresenterProvider;

  public NoUsernameFragmentFactory(Provider<AppConfig> stringsProvider,
      Provider<Context> contextProvider, Provider<ClipboardManager> clipboardManagerProvider,
      Provider<MessagePresenter> messagePresenterProvider) {
    this.stringsProvider = stringsProvider;
    this.contextProvider = contextProvider;
    this.clipboardManagerProvider = clipboardManagerProvider;
    this.messagePresenterProvider = messagePresenterProvider;
  }

  @Override
  public NoUsernameFragment get() {
    // Built with its no-argument constructor; every dependency is written afterwards through the
    // injector classes.
    NoUsernameFragment instance = new NoUsernameFragment();
    // stringsProvider.get() is called twice, once here and once for NoUsernameFragment's own localizer. The two may be
    // separate AppConfig instances unless the provider returns a shared one.
    BaseFragmentMembers.injectLocalizer(instance, stringsProvider.get());
    NoUsernameFragmentInjector.injectContext(instance, contextProvider.get());
    NoUsernameFragmentInjector.injectClipboardManager(instance, clipboardManagerProvider.get());
    NoUsernameFragmentInjector.injectMessagePresenter(instance, messagePresenterProvider.get());
    NoUsernameFragmentInjector.injectLocalizer(instance, stringsProvider.get());
    return instance;
  }

  public static NoUsernameFragmentFactory create(Provider<AppConfig> stringsProvider,
      Provider<Context> contextProvider, Provider<ClipboardManager> clipboardManagerProvider,
      Provider<MessagePresenter> messagePresenterProvider) {
    return new NoUsernameFragmentFactory(stringsProvider, contextProvider, clipboardManagerProvider, messagePresenterProvider);
  }
}
