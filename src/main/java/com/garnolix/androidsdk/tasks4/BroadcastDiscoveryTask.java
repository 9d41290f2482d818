package com.garnolix.androidsdk.tasks4;

import android.content.Context;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.BroadcastDiscovery;
import com.garnolix.androidsdk.tasks3.BaseTask;
import com.garnolix.androidsdk.tasks3.ParallelTaskGroup;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs every configured broadcast probe at the same time and collects the devices that answer.
 */
public class BroadcastDiscoveryTask extends ReportingLeafTask {
    private final Context context;
    private final ScanConfig config;
    Map<String, BroadcastDiscovery.DiscoveredDevice> devices = new HashMap<>();

    public BroadcastDiscoveryTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "BroadcastDiscoveryTask");
        this.context = context;
        this.config = config;
    }

    @Override
    protected void performWork() {
        if (isFinished()) {
            return;
        }
        // A fresh inner group is used per run because a group can only be started once.
        ParallelTaskGroup probes = new ParallelTaskGroup(context, "BroadcastDiscoveryTaskInner");
        for (ScanConfig.BroadcastDiscovery entry : config.getBroadcastDiscoveryDefinitions()) {
            probes.addTask(new BroadcastProbeTask(context, entry.sourcePort,
                    entry.reusePort,
                    entry.destinationPort,
                    entry.base64Message,
                    entry.base64ResponseMatch,
                    entry.sendIntervalMillis,
                    entry.timeoutMillis));
        }
        probes.addCallback(new GarnoLixCallback<Pair<BaseTask, Boolean>>() {
            @Override
            public void onResponse(Pair<BaseTask, Boolean> output) {
                // Always succeeds once all probes end, even if some failed or found nothing.
                finish(true);
            }
        });
        probes.run();
    }

    public Collection<BroadcastDiscovery.DiscoveredDevice> getDevices() {
        return devices.values();
    }

    /**
     * One probe; its result is posted to the handler like all task callbacks.
     */
    class BroadcastProbeTask extends BaseTask {
        BroadcastDiscovery scanner;

        protected BroadcastProbeTask(Context context, int sourcePort, boolean reusePort, int destinationPort, String messageBase64, String matchBase64, int sendIntervalMillis, int timeoutMillis) {
            super(context, "BroadcastDiscoveryThread");
            scanner = new BroadcastDiscovery(sourcePort, reusePort, destinationPort, messageBase64, matchBase64, sendIntervalMillis, timeoutMillis, new GarnoLixCallback<Collection<BroadcastDiscovery.DiscoveredDevice>>() {
                @Override
                public void onResponse(Collection<BroadcastDiscovery.DiscoveredDevice> output) {
                    if (BroadcastDiscoveryTask.this.isCancelled()) {
                        finish(false);
                        return;
                    }
                    for (BroadcastDiscovery.DiscoveredDevice newDevice : output) {
                        getRealtimeClient().reportBroadcast(newDevice.address, "" + newDevice.port, newDevice.payload);
                        // Devices are keyed by address, so a device answering several probes keeps
                        // only the last response.
                        devices.put(newDevice.address, newDevice);
                    }
                    finish(true);
                }
            });
        }

        @Override
        protected void execute() {
            scanner.start();
        }
    }

}
