/*
 * Gathers the configured SSDP query targets and the status-object SSDP types, runs one scan with
 * the configured scan and fetch time limits, and reports what it finds. The callback ignores
 * responses that arrive after the task has finished. It reports and stores the device list only
 * when the list is non-null and the task is not cancelled, and in every other case it still
 * finishes successfully. getDevices returns null until a list has been stored.
 */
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
 * the devices tagged with the gateway address.
 */
public class SsdpTask extends ReportingLeafTask {
    private final ScanConfig config;
    private List<SsdpScanner.SsdpResponse> devices;
    private final String gateway;
    private final String localAddress;

    public SsdpTask(Context context, RealtimeClient client, ScanConfig config, String gateway, String localAddress) {
        super(context, client, "SSDPTask");
        this.config = config;
        this.gateway = gateway;
        this.localAddress = localAddress;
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
        new SsdpScanner(getContext(), allTypes, config.getSsdpQueryTaskMaxScanTimeMillis(), config.getSsdpQueryTaskMaxFetchTimeMillis(), localAddress, new GarnoLixCallback<List<SsdpScanner.SsdpResponse>>() {
            @Override
            public void onResponse(List<SsdpScanner.SsdpResponse> devices) {
                // Skip if finished
                if (isFinished()) {
                    return;
                }

                // A cancelled scan, or one that returns null, still ends with finish(true); only
                // the reporting and storing are skipped.
                if (devices != null && !isCancelled()) {
                    getRealtimeClient().reportSsdpResults(devices, gateway);
                    SsdpTask.this.devices = devices;
                }

                // Finish
                finish(true);
            }
        }).startScan();
    }

    public List<SsdpScanner.SsdpResponse> getDevices() {
        return devices;
    }
}
