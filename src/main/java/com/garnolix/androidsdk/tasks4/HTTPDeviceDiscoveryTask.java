package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.HttpDeviceScanner;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the LAN devices that answer HTTP (around the gateway, plus the hosts ARP found) for the
 * status-object and LAN ping tasks that follow.
 */
public class HTTPDeviceDiscoveryTask extends ReportingLeafTask {
    private final ScanConfig config;
    private final String gateway;
    private final ArpDiscoveryTask arpDiscovery;
    private List<HttpDeviceScanner.HttpDevice> devices = new ArrayList<>();

    public HTTPDeviceDiscoveryTask(Context context, RealtimeClient client, ScanConfig config, String gateway, ArpDiscoveryTask arpDiscovery) {
        super(context, client, "HTTPDeviceDiscoveryTask");
        this.config = config;
        this.gateway = gateway;
        this.arpDiscovery = arpDiscovery;
    }

    public List<HttpDeviceScanner.HttpDevice> getDevices() {
        return devices;
    }

    @Override
    protected void performWork() {
        new HttpDeviceScanner(getContext(), config, gateway,
                arpDiscovery != null && arpDiscovery.getResults() != null ? arpDiscovery.getResults().keySet() : null,
                new GarnoLixCallback<List<HttpDeviceScanner.HttpDevice>>() {
                    @Override
                    public void onResponse(List<HttpDeviceScanner.HttpDevice> found) {
                        if (found != null) {
                            devices = found;
                        }
                        finish(true);
                    }
                }).start();
    }
}
