/*
 * Shows the screen after a successful health check, binds the shared header and closes itself when
 * start over is tapped.
 */
package com.garnolix.networkanalyzer;

import android.os.Bundle;
import android.view.View;

import com.garnolix.networkanalyzer.base.BaseActivity;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.onenz.R;

public class HealthCheckCompleteActivity extends BaseActivity {
    HeaderBinder headerHelper;
    AppConfig appConfig;
    AppSettings appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent().injectHealthCheckCompleteActivity(this);
        setContentView(R.layout.activity_health_check_complete);
        headerHelper.bindHeader(findViewById(R.id.header_username_wrapper));
        // finish() only removes this screen; HealthCheckActivity finished itself after launching
        // it, so the activity below it in the task comes back.
        findViewById(R.id.start_over_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
