package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.HnapHelper;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.List;

/** Reports what the gateway's HNAP interface answers to the configured methods. */
public class HNAPInformationTask extends ReportingLeafTask {
    private final ScanConfig config;
    private final String gateway;

    public HNAPInformationTask(Context context, RealtimeClient client, ScanConfig config, String gateway) {
        super(context, client, "HNAPInformationTask");
        this.config = config;
        this.gateway = gateway;
    }

    @Override
    protected void performWork() {
        new HnapHelper(gateway, config.getHnapAuthCombos(), config.getHnapMethods(), config.getHnapTimeoutMillis(), config.getHnapHttpTimeoutMillis())
                .start(new GarnoLixCallback<List<HnapHelper.HnapResult>>() {
                    @Override
                    public void onResponse(List<HnapHelper.HnapResult> results) {
                        if (!isCancelled()) {
                            getRealtimeClient().reportHnapResults(gateway, results);
                        }
                        finish(true);
                    }
                });
    }
}
