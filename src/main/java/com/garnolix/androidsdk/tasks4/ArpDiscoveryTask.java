package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.ArpScanner;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.Map;

/**
 * Scans the subnet for IP to MAC pairs, reports them and keeps them for later tasks.
 */
public class ArpDiscoveryTask extends ReportingLeafTask {
    private String subnet;
    private ScanConfig config;
    private Map<String, String> results;

    public ArpDiscoveryTask(Context context, RealtimeClient client, ScanConfig config, String subnet) {
        super(context, client, "ARPDiscoveryTask");
        this.subnet = subnet;
        this.config = config;
    }

    @Override
    protected void performWork() {
        new ArpScanner(subnet, config.getArpPingTimeoutMillis(), config.getArpMaxRuntimeMillis(), new GarnoLixCallback<Map<String, String>>() {
            @Override
            public void onResponse(Map<String, String> response) {
                if (isCancelled()) {
                    finish(false);
                    return;
                }
                // Keeps the first three MAC octets and zeros the rest, for example
                // "aa:bb:cc:dd:ee:ff" becomes "aa:bb:cc:00:00:00". Assumes each MAC is at least 9
                // characters.
                if (config.isStripPii()) {
                    for (String ip : response.keySet()) {
                        String mac = response.get(ip);
                        String newMac = mac.substring(0, 9) + "00:00:00";
                        // Only existing keys are replaced, so writing back while iterating the key
                        // set does not change the map structure.
                        response.put(ip, newMac);
                    }
                }

                results = response;
                getRealtimeClient().reportArpCache(results);
                finish(true);
            }
        }).start();
    }

    /**
     * Null until the scan has finished successfully.
     */
    public Map<String, String> getResults() {
        return results;
    }
}
