package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.ConnectivityChecker;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.List;

/** Runs the scan config's connectivity checks and reports each target's result. */
public class ConnectivityCheckTask extends ReportingLeafTask {
    private final ScanConfig config;

    public ConnectivityCheckTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "ConnectivityCheckTask");
        this.config = config;
    }

    @Override
    protected void performWork() {
        new ConnectivityChecker(getContext(), config.getConnectivityChecks(), config.getConnectivityCheckTimeoutMillis(), config.getConnectivityCheckRetries(),
                new GarnoLixCallback<List<ConnectivityChecker.TargetResult>>() {
                    @Override
                    public void onResponse(List<ConnectivityChecker.TargetResult> results) {
                        if (!isCancelled()) {
                            getRealtimeClient().reportConnectivityCheck(results);
                        }
                        finish(true);
                    }
                }).start();
    }
}
