/*
 * Runs one service-discovery pass for a single service type and keeps the set of names it returns.
 * performWork builds a ServiceDiscovery with the configured timeout and method flag. Its callback
 * replaces discoveredServices with the returned set and finishes the task successfully.
 * getDiscoveredServices exposes that set, and NsdTask reads it when this task is attached through
 * setDiscovery.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.ServiceDiscovery;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.HashSet;
import java.util.Set;

public class NsdDiscoveryTask extends ReportingLeafTask {

    /**
     * Starts as an empty set, so a caller that reads it before the callback fires gets an empty
     * set, not null.
     */
    Set<String> discoveredServices = new HashSet<>();
    private String serviceType;
    private ScanConfig config;
    private Context context;

    public NsdDiscoveryTask(Context context, RealtimeClient client, String serviceType, ScanConfig config) {
        super(context, client, "NsdServiceDiscoveryTask");
        this.serviceType = serviceType;
        this.config = config;
        this.context = context;
    }

    @Override
    protected void performWork() {
        Logger.debug("NsdTask", "onConnected()");
        ServiceDiscovery serviceDiscovery = new ServiceDiscovery(context, serviceType, config.getNsdDiscoveryTaskTimeoutMillis(), config.getNsdDiscoveryTaskUseNewMethod());
        GarnoLixCallback<Set<String>> onFindServicesCallback =  new GarnoLixCallback<Set<String>>(){
            @Override
            public void onResponse(Set<String> services) {
                discoveredServices = services;
                finish(true);
            }
        };
        serviceDiscovery.discoverServices(onFindServicesCallback);
    }

    public Set<String> getDiscoveredServices() {
        return this.discoveredServices;
    }
}
