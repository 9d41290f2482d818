package com.garnolix.networkanalyzer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.AppConfigFactory;

import javax.inject.Provider;

/**
 * The app-wide part of the object graph, built once by BaseApplication: the Application as the
 * Context, and one AppSettings and one AppConfig for the whole app. Each activity gets its own
 * ActivityComponent through plus().
 */
public final class AppComponent {
    final Provider<Context> context;
    final Provider<AppSettings> appSettings;
    final Provider<AppConfig> appConfig;
    final Provider<WifiManager> wifiManager;

    @SuppressWarnings("unchecked")
    public AppComponent(final Application application) {
        context = () -> application;
        appSettings = single(() -> new AppSettings(application));
        appConfig = single(AppConfigFactory.create(context, appSettings));
        wifiManager = () -> (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
    }

    public void injectMainApplication(MainApplication mainApplication) {
        MainApplicationInjector.injectAppConfig(mainApplication, appConfig.get());
        MainApplicationInjector.injectAppSettings(mainApplication, appSettings.get());
    }

    public ActivityComponent plus(Activity activity) {
        return new ActivityComponent(this, activity);
    }

    /**
     * Wraps a provider so that it creates its instance once and then keeps returning it.
     */
    static <T> Provider<T> single(final Provider<T> provider) {
        return new Provider<T>() {
            private volatile T instance;

            @Override
            public T get() {
                T result = instance;
                if (result == null) {
                    synchronized (this) {
                        result = instance;
                        if (result == null) {
                            instance = result = provider.get();
                        }
                    }
                }
                return result;
            }
        };
    }
}
