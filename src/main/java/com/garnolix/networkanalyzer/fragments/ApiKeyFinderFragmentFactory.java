/*
 * Builds ApiKeyFinderFragment instances: each get call creates a fresh fragment, injects the
 * base-class localizer from the AppConfig provider, then uses ApiKeyFinderFragmentInjector to set
 * the activity, keyboard manager, helper and message presenter. Providers are stored at
 * construction and queried only inside get, once each, so every fragment receives whatever they
 * return at that time.
 */
package com.garnolix.networkanalyzer.fragments;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.MessagePresenter;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

import javax.inject.Provider;

/**
 * Raw Provider type; the covariant return type of get hands callers an ApiKeyFinderFragment
 * without a cast.
 */
public final class ApiKeyFinderFragmentFactory implements Provider {
    private final Provider<AppConfig> appConfigProvider;

    /**
     * The activity supplies the clipboard service to the paste listener.
     */
    private final Provider<Activity> activityProvider;

    /**
     * Needed before any field gains focus, since focusField and submitCode call the keyboard
     * manager without a null check.
     */
    private final Provider<InputMethodManager> inputMethodManagerProvider;

    /**
     * The helper checks Wi-Fi and resolves the code in submitCode.
     */
    private final Provider<GarnoLixHelper> garnoLixHelperProvider;

    private final Provider<MessagePresenter> messagePresenterProvider;

    public ApiKeyFinderFragmentFactory(Provider<AppConfig> appConfigProvider, Provider<Activity> activityProvider, Provider<InputMethodManager> inputMethodManagerProvider, Provider<GarnoLixHelper> garnoLixHelperProvider, Provider<MessagePresenter> messagePresenterProvider) {
        this.appConfigProvider = appConfigProvider;
        this.activityProvider = activityProvider;
        this.inputMethodManagerProvider = inputMethodManagerProvider;
        this.garnoLixHelperProvider = garnoLixHelperProvider;
        this.messagePresenterProvider = messagePresenterProvider;
    }

    public static ApiKeyFinderFragmentFactory create(Provider<AppConfig> appConfigProvider, Provider<Activity> activityProvider, Provider<InputMethodManager> inputMethodManagerProvider, Provider<GarnoLixHelper> garnoLixHelperProvider, Provider<MessagePresenter> messagePresenterProvider) {
        return new ApiKeyFinderFragmentFactory(appConfigProvider, activityProvider, inputMethodManagerProvider, garnoLixHelperProvider, messagePresenterProvider);
    }

    @Override
    public ApiKeyFinderFragment get() {
        ApiKeyFinderFragment instance = new ApiKeyFinderFragment();
        // No context or header binder is injected here, unlike the other two factories: this
        // fragment extends BaseFragment directly rather than BaseUserFragment.
        BaseFragmentMembers.injectLocalizer(instance, appConfigProvider.get());
        ApiKeyFinderFragmentInjector.injectActivity(instance, activityProvider.get());
        ApiKeyFinderFragmentInjector.injectInputMethodManager(instance, inputMethodManagerProvider.get());
        ApiKeyFinderFragmentInjector.injectGarnoLixHelper(instance, garnoLixHelperProvider.get());
        // The MessagePresenter goes into the messagePresenter field, which shows the invalid-code
        // error.
        ApiKeyFinderFragmentInjector.injectMessagePresenter(instance, messagePresenterProvider.get());
        return instance;
    }
}
