package com.garnolix.androidsdk.tasks4;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.BroadcastDiscovery;
import com.garnolix.androidsdk.helpers.ControllableTask;
import com.garnolix.androidsdk.helpers.HostProbe;
import com.garnolix.androidsdk.helpers.HttpDeviceScanner;
import com.garnolix.androidsdk.helpers.NsdWrapper;
import com.garnolix.androidsdk.helpers.SsdpScanner;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pings the devices on the LAN that the discovery tasks found (any of them may be missing), plus the
 * gateway and the custom addresses, a batch at a time, and reports each device's round-trip times.
 */
public class LocalPingBlasterTask extends ReportingLeafTask {
    private final ScanConfig config;
    private final SsdpTask ssdpTask;
    private final NsdTask nsdTask;
    private final HTTPDeviceDiscoveryTask httpTask;
    private final ArpDiscoveryTask arpTask;
    private final BroadcastDiscoveryTask broadcastTask;
    private final String gateway;
    private final List<String> customIps;
    private final List<String> targets = new ArrayList<>();
    private int next = 0;
    private int pending = 0;

    public LocalPingBlasterTask(Context context, RealtimeClient client, ScanConfig config, SsdpTask ssdpTask, NsdTask nsdTask,
                                HTTPDeviceDiscoveryTask httpTask, ArpDiscoveryTask arpTask, BroadcastDiscoveryTask broadcastTask,
                                String gateway, List<String> customIps) {
        super(context, client, "LocalPingBlasterTask");
        this.config = config;
        this.ssdpTask = ssdpTask;
        this.nsdTask = nsdTask;
        this.httpTask = httpTask;
        this.arpTask = arpTask;
        this.broadcastTask = broadcastTask;
        this.gateway = gateway;
        this.customIps = customIps;
    }

    @Override
    protected void performWork() {
        Set<String> hosts = new LinkedHashSet<>();
        if (config.isLocalDevicePingBlasterPingGateway() && gateway != null) {
            hosts.add(gateway);
        }
        if (customIps != null) {
            hosts.addAll(customIps);
        }
        Map<String, String> arp = arpTask != null ? arpTask.getResults() : null;
        if (arp != null) {
            for (Map.Entry<String, String> device : arp.entrySet()) {
                if (config.isPingAllDevicesOnLan() || startsWithAny(device.getValue(), config.getArpPrefixFilters())) {
                    hosts.add(device.getKey());
                }
            }
        }
        if (ssdpTask != null && ssdpTask.getDevices() != null) {
            for (SsdpScanner.SsdpResponse device : ssdpTask.getDevices()) {
                if (device.xml != null && device.location != null && containsAny(device.xml, config.getLocalDevicePingBlasterSearchStrings())) {
                    hosts.add(Uri.parse(device.location).getHost());
                }
            }
        }
        if (nsdTask != null && nsdTask.getResolvedServices() != null) {
            for (NsdWrapper.NsdService service : nsdTask.getResolvedServices()) {
                if (service.instanceName != null && containsAny(service.instanceName, config.getNsdServiceNameFilters())) {
                    hosts.add(service.host);
                }
            }
        }
        if (httpTask != null) {
            for (HttpDeviceScanner.HttpDevice device : httpTask.getDevices()) {
                hosts.add(device.address);
            }
        }
        if (broadcastTask != null && broadcastTask.getDevices() != null) {
            for (BroadcastDiscovery.DiscoveredDevice device : broadcastTask.getDevices()) {
                hosts.add(device.address);
            }
        }
        hosts.remove(null);
        targets.addAll(hosts);
        nextBatch();
    }

    private synchronized void nextBatch() {
        if (isCancelled() || next >= targets.size()) {
            finish(true);
            return;
        }
        int end = Math.min(targets.size(), next + Math.max(1, config.getLocalDevicePingBlasterTaskTargetsPerBatch()));
        List<String> batch = targets.subList(next, end);
        next = end;
        pending = batch.size();
        for (String host : batch) {
            probe(host);
        }
    }

    private void probe(final String host) {
        final String mac = arpTask != null && arpTask.getResults() != null ? arpTask.getResults().get(host) : null;
        final boolean[] isTcp = {false};
        HostProbe.probeHost(getContext(), "tcp", config.isLocalDevicePingBlasterTcpPingEnabled() ? 80 : 0, host,
                new GarnoLixCallback<List<Integer>>() {
                    @Override
                    public void onResponse(List<Integer> rtts) {
                        if (rtts != null && rtts.size() > 0 && !isCancelled()) {
                            getRealtimeClient().reportLocalPingBlaster(host, mac, isTcp[0], rtts);
                        }
                        onProbeFinished();
                    }
                }, null,
                config.getLocalDevicePingBlasterTaskMaxMillis(), config.getLocalDevicePingBlasterTaskMinPings(), config.getLocalDevicePingBlasterTaskMaxPings(),
                config.getLocalDevicePingBlasterTaskTimeoutSeconds(), config.getLocalDevicePingBlasterTaskDelayMillis(),
                new GarnoLixCallback<Pair<ControllableTask, Boolean>>() {
                    @Override
                    public void onResponse(Pair<ControllableTask, Boolean> probe) {
                        isTcp[0] = probe.second;
                        probe.first.start();
                    }
                });
    }

    private synchronized void onProbeFinished() {
        if (--pending == 0) {
            nextBatch();
        }
    }

    private static boolean startsWithAny(String value, Set<String> prefixes) {
        if (value == null) return false;
        for (String prefix : prefixes) {
            if (value.toLowerCase().startsWith(prefix.toLowerCase())) return true;
        }
        return false;
    }

    private static boolean containsAny(String value, Set<String> parts) {
        for (String part : parts) {
            if (value.contains(part)) return true;
        }
        return false;
    }
}
