package com.garnolix.networkanalyzer.fragments;

import android.content.ClipboardManager;
import android.content.Context;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.MessagePresenter;

import javax.inject.Provider;

/**
 * Each get() builds a new NoUsernameFragment and fills its base-class field first, then its own
 * fields.
 */
public final class ShareFragmentFactory implements Provider<NoUsernameFragment> {
  private final Provider<AppConfig> stringsProvider;

  private final Provider<Context> contextProvider;

  private final Provider<ClipboardManager> clipboardManagerProvider;

  private final Provider<MessagePresenter> settingsProvider;

  public ShareFragmentFactory(Provider<AppConfig> stringsProvider,
      Provider<Context> contextProvider, Provider<ClipboardManager> clipboardManagerProvider,
      Provider<MessagePresenter> settingsProvider) {
    this.stringsProvider = stringsProvider;
    this.contextProvider = contextProvider;
    this.clipboardManagerProvider = clipboardManagerProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public NoUsernameFragment get() {
    NoUsernameFragment instance = new NoUsernameFragment();
    // stringsProvider.get() is called twice, once here and once for NoUsernameFragment's own localizer. The two may be
    // separate AppConfig instances unless the provider returns a shared one.
    BaseFragmentMembers.injectLocalizer(instance, stringsProvider.get());
    ShareFragmentInjector.injectContext(instance, contextProvider.get());
    ShareFragmentInjector.injectClipboardManager(instance, clipboardManagerProvider.get());
    ShareFragmentInjector.injectSettings(instance, settingsProvider.get());
    ShareFragmentInjector.injectStrings(instance, stringsProvider.get());
    return instance;
  }

  public static ShareFragmentFactory create(Provider<AppConfig> stringsProvider,
      Provider<Context> contextProvider, Provider<ClipboardManager> clipboardManagerProvider,
      Provider<MessagePresenter> settingsProvider) {
    return new ShareFragmentFactory(stringsProvider, contextProvider, clipboardManagerProvider, settingsProvider);
  }
}
