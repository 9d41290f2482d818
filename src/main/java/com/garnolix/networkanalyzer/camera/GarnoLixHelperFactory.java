/*
 * Builds GarnoLixHelper instances for injection. Each get() pulls a context, activity, settings
 * and Wi-Fi manager from its providers and constructs a new helper, so no Volley queue, api or
 * state-sync bookkeeping is shared between the helpers it returns. create is a static shortcut for
 * the constructor.
 */
package com.garnolix.networkanalyzer.camera;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.garnolix.networkanalyzer.AppSettings;

import javax.inject.Provider;

/**
 * Creates a new GarnoLixHelper on every get(), each with its own Volley queue and unsent state.
 */
public final class GarnoLixHelperFactory implements Provider {
    private final Provider<Context> contextProvider;
    private final Provider<Activity> activityProvider;
    private final Provider<AppSettings> appSettingsProvider;
    private final Provider<WifiManager> wifiManagerProvider;

    public GarnoLixHelperFactory(Provider<Context> contextProvider, Provider<Activity> activityProvider, Provider<AppSettings> appSettingsProvider, Provider<WifiManager> wifiManagerProvider) {
        this.contextProvider = contextProvider;
        this.activityProvider = activityProvider;
        this.appSettingsProvider = appSettingsProvider;
        this.wifiManagerProvider = wifiManagerProvider;
    }

    public static GarnoLixHelperFactory create(Provider<Context> contextProvider, Provider<Activity> activityProvider, Provider<AppSettings> appSettingsProvider, Provider<WifiManager> wifiManagerProvider) {
        return new GarnoLixHelperFactory(contextProvider, activityProvider, appSettingsProvider, wifiManagerProvider);
    }

    @Override
    public GarnoLixHelper get() {
        return new GarnoLixHelper(contextProvider.get(), activityProvider.get(), appSettingsProvider.get(), wifiManagerProvider.get());
    }
}
