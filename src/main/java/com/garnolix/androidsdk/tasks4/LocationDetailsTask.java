package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.LocationDetector;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.Map;

/**
 * Reports the phone's location. LocationDetector never calls back without a permission or a fix,
 * so the task gives up after a timeout.
 */
public class LocationDetailsTask extends ReportingLeafTask {
    private static final int TIMEOUT_MILLIS = 15000;

    public LocationDetailsTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "LocationDetailsTask");
    }

    @Override
    protected void performWork() {
        new LocationDetector(getContext(), new GarnoLixCallback<Map<String, Double>>() {
            @Override
            public void onResponse(Map<String, Double> location) {
                if (isFinished()) {
                    return;
                }
                getRealtimeClient().reportLocation(location);
                finish(true);
            }
        }).start();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinished()) {
                    finish(false);
                }
            }
        }, TIMEOUT_MILLIS);
    }
}
