/*
 * Resolves network services of several types and reports each one to the realtime client.
 * performWork merges three sources of service types into one ordered set: the configured types,
 * any types found by an attached NsdDiscoveryTask, and the status-object types. It then runs an
 * NsdWrapper discovery with the configured timeout and run-twice flag. On completion it reports
 * every service, calls handleNoOp, stores the set and finishes. setDiscovery must be called before
 * performWork for the discovered types to be included.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.NsdWrapper;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.LinkedHashSet;
import java.util.Set;

public class NsdTask extends ReportingLeafTask {

    private Set<NsdWrapper.NsdService> resolvedServices;
    private ScanConfig config;
    private NsdDiscoveryTask discovery;

    public NsdTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "NsdTask");
        this.config = config;
    }

    @Override
    protected void performWork() {
        Logger.debug("NsdTask", "onConnected()");

        // Listed services
        Set<String> serviceTypes = new LinkedHashSet<>();
        // The LinkedHashSet drops duplicate types and keeps insertion order: configured types
        // first, then discovered ones, then status-object types.
        serviceTypes.addAll(config.getNsdServiceTypes());

        // Discovered services
        if (discovery != null) {
            serviceTypes.addAll(discovery.getDiscoveredServices());
        }

        // Status object types
        serviceTypes.addAll(config.getStatusObjectTargets().getNsdTypes());

        NsdWrapper nsdWrapper = new NsdWrapper(getContext(), serviceTypes, new GarnoLixCallback<Set<NsdWrapper.NsdService>>() {
            @Override
            public void onResponse(Set<NsdWrapper.NsdService> services) {
                // A cancelled task finishes unsuccessfully and leaves resolvedServices null, so
                // getResolvedServices returns null.
                if (isCancelled()) {
                    finish(false);
                    return;
                }

                Logger.debug("NsdTask", "complete: " + services.size());
                resolvedServices = services;
                for (NsdWrapper.NsdService service : services) {
                    getRealtimeClient().reportMdnsQuery(service);
                }
                getRealtimeClient().handleNoOp();
                finish(true);
            }
        });
        nsdWrapper.discover(config.getNsdTaskTimeoutMillis(), config.isNsdTaskRunTwice());
    }

    public Set<NsdWrapper.NsdService> getResolvedServices() {
        return resolvedServices;
    }

    public void setDiscovery(NsdDiscoveryTask discovery) {
        this.discovery = discovery;
    }
}
