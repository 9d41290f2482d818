/*
 * Builds AnalysisIntroFragment instances for dependency injection: each get call creates a new
 * fragment and fills its base-class fields and its own fields from the five providers held here.
 * The constructor and the static create method only store the providers; nothing is fetched until
 * get runs, so each fragment receives whatever the providers return at that moment.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;

import com.garnolix.networkanalyzer.AppSettings;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

import javax.inject.Provider;

/**
 * Implements the raw Provider type; the covariant return type of get lets callers holding this
 * factory receive an AnalysisIntroFragment without a cast.
 */
public final class AnalysisIntroFragmentFactory implements Provider {
    private final Provider<AppConfig> appConfigProvider;

    private final Provider<Context> contextProvider;

    /**
     * Used only for the base-class injection; AnalysisIntroFragment itself declares no field of
     * this type.
     */
    private final Provider<HeaderBinder> headerBinderProvider;

    private final Provider<AppSettings> settingsProvider;

    private final Provider<GarnoLixHelper> garnoLixHelperProvider;

    public AnalysisIntroFragmentFactory(Provider<AppConfig> appConfigProvider, Provider<Context> contextProvider, Provider<HeaderBinder> headerBinderProvider, Provider<AppSettings> settingsProvider, Provider<GarnoLixHelper> garnoLixHelperProvider) {
        this.appConfigProvider = appConfigProvider;
        this.contextProvider = contextProvider;
        this.headerBinderProvider = headerBinderProvider;
        this.settingsProvider = settingsProvider;
        this.garnoLixHelperProvider = garnoLixHelperProvider;
    }

    public static AnalysisIntroFragmentFactory create(Provider<AppConfig> appConfigProvider, Provider<Context> contextProvider, Provider<HeaderBinder> headerBinderProvider, Provider<AppSettings> settingsProvider, Provider<GarnoLixHelper> garnoLixHelperProvider) {
        return new AnalysisIntroFragmentFactory(appConfigProvider, contextProvider, headerBinderProvider, settingsProvider, garnoLixHelperProvider);
    }

    @Override
    public AnalysisIntroFragment get() {
        // The fragment is created through its public no-argument constructor, the form Android
        // also uses to recreate fragments.
        AnalysisIntroFragment instance = new AnalysisIntroFragment();
        // The AppConfig provider is queried three times (two base localizers and appConfig), and
        // the Context provider twice. These are separate objects unless the providers reuse
        // instances.
        BaseFragmentMembers.injectLocalizer(instance, appConfigProvider.get());
        BaseUserFragmentMembers.injectContext(instance, contextProvider.get());
        BaseUserFragmentMembers.injectLocalizer(instance, appConfigProvider.get());
        BaseUserFragmentMembers.injectHeaderBinder(instance, headerBinderProvider.get());
        AnalysisIntroFragmentInjector.injectContext(instance, contextProvider.get());
        AnalysisIntroFragmentInjector.injectAppSettings(instance, settingsProvider.get());
        AnalysisIntroFragmentInjector.injectAppConfig(instance, appConfigProvider.get());
        // The helper must be in place before setUpViews or refreshContent run, since
        // refreshContent calls loadConfig on it with no null check.
        AnalysisIntroFragmentInjector.injectGarnoLixHelper(instance, garnoLixHelperProvider.get());
        return instance;
    }
}
