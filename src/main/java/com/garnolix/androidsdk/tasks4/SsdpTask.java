package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.SsdpScanner;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a single SSDP scan over the configured targets and the status-object targets, then reports
 * the devices tagged with source.
 */
public class SsdpTask extends ReportingLeafTask {
    private final ScanConfig config;
    private List<SsdpScanner.SsdpResponse> devices;
    private final String source;
    private final String searchTarget;

    public SsdpTask(Context context, RealtimeClient client, ScanConfig config, String source, String searchTarget) {
        super(context, client, "SSDPTask");
        this.config = config;
        this.source = source;
        this.searchTarget = searchTarget;
    }

    @Override
    protected void performWork() {
        // Skip if finished
        if (isFinished()) {
            return;
        }
        // Collect the search types
        Set<String> allTypes = new HashSet<>();
        allTypes.addAll(config.getSsdpQueryTargets());
        allTypes.addAll(config.getStatusObjectTargets().getSsdpTypes());

        // Execute SSDP scan
        new SsdpScanner(getContext(), allTypes, config.getSsdpQueryTaskMaxScanTimeMillis(), config.getSsdpQueryTaskMaxFetchTimeMillis(), searchTarget, new GarnoLixCallback<List<SsdpScanner.SsdpResponse>>() {
            @Override
            public void onResponse(List<SsdpScanner.SsdpResponse> devices) {
                // Skip if finished
                if (isFinished()) {
                    return;
                }

                // A null list or a cancelled task skips the report and leaves devices null, but
                // the task still finishes successfully.
                if (devices != null && !isCancelled()) {
                    getRealtimeClient().reportSsdpResults(devices, source);
                    SsdpTask.this.devices = devices;
                }

                // Finish
                finish(true);
            }
        }).startScan();
    }

    /**
     * Returns null until a scan has reported a non-null list.
     */
    public List<SsdpScanner.SsdpResponse> getDevices() {
        return devices;
    }
}
