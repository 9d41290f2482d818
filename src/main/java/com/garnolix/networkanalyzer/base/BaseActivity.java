package com.garnolix.networkanalyzer.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garnolix.networkanalyzer.ActivityComponent;

/**
 * Gives each activity its component and keeps it on the application's activity stack while it
 * exists.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private ActivityComponent component;

    public ActivityComponent getComponent() {
        if (component == null) {
            component = ((BaseApplication) getApplication()).getAppComponent().plus(this);
        }
        return component;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseApplication) getApplication()).addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ((BaseApplication) getApplication()).removeActivity(this);
        super.onDestroy();
    }
}
