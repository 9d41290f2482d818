/*
 * Confirmation screen after a photo upload: it initializes analytics with the stored key and
 * client id and binds the header. The start-over button only finishes, so the activity below it in
 * the task comes back.
 */
package com.garnolix.networkanalyzer;

import android.os.Bundle;
import android.view.View;

import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.onenz.R;

import java.util.UUID;

import javax.inject.Inject;

public class PhotoSentActivity extends BaseActivity {

    @Inject
    AppConfig remoteConfig;
    @Inject
    HeaderBinder headerController;
    @Inject
    GarnoLixHelper analytics;
    @Inject
    AppSettings appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent().injectPhotoSentActivity(this);
        setContentView(R.layout.activity_photo_sent);
        UUID clientId = appSettings.getClientId();
        if (clientId != null) {
            analytics.initWithApiKeyAndUuid(appSettings.getApiKey(), clientId);
        } else {
            analytics.initWithApiKey(appSettings.getApiKey());
        }

        headerController.bindHeader(findViewById(R.id.header_username_wrapper));

        findViewById(R.id.start_over_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    @Override
    protected void onPause() {
        // The state is reported before calling super. A pause caused by finishing is not reported.
        if (!this.isFinishing()) {
            analytics.setUserState("pause");
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reported on every resume, including a return from another app.
        analytics.setUserState("screen-finished-resume");
        super.onResume();
    }
}
