package com.garnolix.networkanalyzer.base;

import android.os.Bundle;

import com.garnolix.networkanalyzer.ActivityComponent;
import com.github.paolorotolo.appintro.AppIntro;

/**
 * The slide pager's base: the same component and activity-stack entry as BaseActivity.
 */
public abstract class BaseIntroActivity extends AppIntro {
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
