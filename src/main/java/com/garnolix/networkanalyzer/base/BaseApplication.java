package com.garnolix.networkanalyzer.base;

import android.app.Activity;
import android.app.Application;

import com.garnolix.networkanalyzer.AppComponent;
import com.garnolix.networkanalyzer.camera.FontLoader;

/**
 * Builds the app's component once and keeps the activity stack that the base activities add
 * themselves to.
 */
public abstract class BaseApplication extends Application {
    private AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before any activity inflates a ProximaTextView.
        FontLoader.loadTypeface(this);
        appComponent = new AppComponent(this);
        onInject(appComponent);
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    /**
     * Called once the component exists, so the application can take its own fields from it.
     */
    protected void onInject(AppComponent component) {
    }

    public abstract void addActivity(Activity activity);

    public abstract void removeActivity(Activity activity);
}
