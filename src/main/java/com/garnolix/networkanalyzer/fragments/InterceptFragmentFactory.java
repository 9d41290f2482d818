/*
 * Builds InterceptFragment instances: get creates a new fragment, fills the base-class localizer,
 * context and header binder, then sets the fragment's activity and helper through
 * InterceptFragmentInjector. It matches AnalysisIntroFragmentFactory except that an Activity
 * provider replaces the settings provider, and the fragment's own fields receive no AppConfig or
 * Context. Providers are queried only inside get, with AppConfig fetched twice per fragment.
 */
package com.garnolix.networkanalyzer.fragments;

import android.app.Activity;
import android.content.Context;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;

import javax.inject.Provider;

public final class InterceptFragmentFactory implements Provider {
    private final Provider<AppConfig> appConfigProvider;

    private final Provider<Context> contextProvider;

    private final Provider<HeaderBinder> headerBinderProvider;

    private final Provider<Activity> activityProvider;

    private final Provider<GarnoLixHelper> garnoLixHelperProvider;

    public InterceptFragmentFactory(Provider<AppConfig> appConfigProvider, Provider<Context> contextProvider, Provider<HeaderBinder> headerBinderProvider, Provider<Activity> activityProvider, Provider<GarnoLixHelper> garnoLixHelperProvider) {
        this.appConfigProvider = appConfigProvider;
        this.contextProvider = contextProvider;
        this.headerBinderProvider = headerBinderProvider;
        this.activityProvider = activityProvider;
        this.garnoLixHelperProvider = garnoLixHelperProvider;
    }

    public static InterceptFragmentFactory create(Provider<AppConfig> appConfigProvider, Provider<Context> contextProvider, Provider<HeaderBinder> headerBinderProvider, Provider<Activity> activityProvider, Provider<GarnoLixHelper> garnoLixHelperProvider) {
        return new InterceptFragmentFactory(appConfigProvider, contextProvider, headerBinderProvider, activityProvider, garnoLixHelperProvider);
    }

    @Override
    public InterceptFragment get() {
        // Neither the callback nor the enable flags are set here; callers must add actionCallback
        // and the enable calls afterwards.
        InterceptFragment instance = new InterceptFragment();
        BaseFragmentMembers.injectLocalizer(instance, appConfigProvider.get());
        BaseUserFragmentMembers.injectContext(instance, contextProvider.get());
        BaseUserFragmentMembers.injectLocalizer(instance, appConfigProvider.get());
        BaseUserFragmentMembers.injectHeaderBinder(instance, headerBinderProvider.get());
        InterceptFragmentInjector.injectActivity(instance, activityProvider.get());
        InterceptFragmentInjector.injectGarnoLixHelper(instance, garnoLixHelperProvider.get());
        return instance;
    }
}
