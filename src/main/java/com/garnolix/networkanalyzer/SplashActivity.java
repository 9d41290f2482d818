/*
 * Decides how the app starts. With no stored username it opens MainActivity at once. With one it
 * shows the splash, initializes analytics, and races a 5-second timer against fetching the client
 * config, retrying the fetch on each null result. Whichever finishes first opens MainActivity in a
 * fresh task with the launch intent's data. The config path also cancels the timer.
 */
package com.garnolix.networkanalyzer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.onenz.R;

import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    @Inject
    AppSettings appSettings;
    @Inject
    GarnoLixHelper analytics;
    @Inject
    Context appContext;
    @Inject
    InputMethodManager inputMethodManager;
    @Inject
    AppConfig remoteConfig;

    /**
     * Created by scheduleOpenMain, which onCreate calls before loadRemoteConfig, so it is set by
     * the time the config callback cancels it.
     */
    Handler splashHandler;

    /**
     * Read once in onCreate. It decides whether the splash, the analytics setup and the config
     * fetch happen at all.
     */
    private String username = null;

    // retries until the client config is received or the splash has closed
    private void loadRemoteConfig() {

        analytics.fetchClientConfig(new GarnoLixCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                if (result != null) {
                    // Only the nested "clientConfig" object is stored. optJSONObject gives null
                    // when that key is missing or is not an object.
                    appSettings.setClientConfig(result.optJSONObject("clientConfig"));
                    splashHandler.removeCallbacksAndMessages(null);
                    openMainActivity();
                } else if (!isFinishing()) {
                    // Retries at once with no delay, and stops once the timer has opened
                    // MainActivity and the splash is finishing.
                    loadRemoteConfig();
                }
            }
        });
    }

    void openMainActivity() {
        // The fallback and the config callback may both get here; only the first opens MainActivity.
        if (isFinishing()) return;
        Intent intent = new Intent(appContext, MainActivity.class);
        // Hands the deep link on, so MainActivity can read it.
        intent.setData(getIntent().getData());

        // start MainActivity in a fresh task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    void scheduleOpenMain() {
        // The no-argument Handler binds to the calling thread's looper, which here is the main
        // thread from onCreate.
        splashHandler = new Handler();
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openMainActivity();
            }
        }, 5000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent().injectSplashActivity(this);
        Intent intent = getIntent();
        Uri data = intent.getData();
        if(data != null)
        {
            Log.d("SPLASH_ACTIVITY", "app open" + data.toString());
        }
        username = appSettings.getUsername();

        if (username != null){
            UUID clientId = appSettings.getClientId();
            if (clientId != null) {
                analytics.initWithApiKeyAndUuid(appSettings.getApiKey(), clientId);
            } else {
                analytics.initWithApiKey(appSettings.getApiKey());
            }
        }

        // Without a username the splash layout is never set and no config is fetched.
        if (username == null) {
            openMainActivity();
        } else {
            setContentView(R.layout.activity_splash);
            scheduleOpenMain();
            loadRemoteConfig();
        }
    }
}
