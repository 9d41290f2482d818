package com.garnolix.androidsdk.tasks4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.garnolix.androidsdk.SafeReceiver;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.ConnectionInfo;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects Wi-Fi scan results for a fixed time after requesting a scan, then reports the
 * connection and nearby networks.
 */
public class WifiInformationTask extends ReportingLeafTask {
    private final Map<String, ScanResult> scanResults = new HashMap<>();
    private WifiManager wifiManager;

    private BroadcastReceiver scanReceiver = new SafeReceiver() {
        @Override
        public void handleReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                try {
                    List<ScanResult> results = wifiManager.getScanResults();
                    for (ScanResult result : results) {
                        // Keyed by BSSID, so repeated scans replace older entries for the same
                        // access point.
                        scanResults.put(result.BSSID, result);
                    }
                } catch (Exception e) {

                }
            }

        }
    };
    private final ScanConfig config;

    public WifiInformationTask(Context context, ScanConfig config, RealtimeClient realtimeClient) {
        super(context, realtimeClient, "WifiInformationTask");
        this.config = config;
    }

    @Override
    protected void performWork() {
        if (isFinished()) {
            return;
        }
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // Android 8.0 and later use the overload that takes receiver export flags; older
                // versions lack it.
                getContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
        } catch (Exception e) {

        }

        // The report timer runs regardless of whether any scan arrived; whatever has been
        // collected by then is reported.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Unregistered before building the report so no scan result changes the map
                    // while it is read.
                    getContext().unregisterReceiver(scanReceiver);
                } catch (Exception e) {

                }
                if (isFinished()) {
                    return;
                }
                if (isCancelled()) {
                    finish(false);
                    return;
                }

                ConnectionInfo info = (new ConnectionInfo(wifiManager.getDhcpInfo(), wifiManager.getConnectionInfo(), scanResults.values()));
                // With stripping on, only the connected network keeps a BSSID, with its last three
                // octets zeroed; all others lose it.
                if (config.isStripPii()) {
                    if (info.getPrimaryNetwork() != null) {
                        for (ConnectionInfo.WifiEntry entry : info.getNetworks()) {
                            if ((entry.bssid != null) && entry.bssid.equals(info.getPrimaryNetwork().bssid)) {
                                String newBssid = entry.bssid.substring(0, 9) + "00:00:00";
                                entry.bssid = newBssid;
                            } else {
                                entry.bssid = null;
                            }
                        }
                    } else {
                        for (ConnectionInfo.WifiEntry entry : info.getNetworks()) {
                            entry.bssid = null;
                        }
                    }
                }

                getRealtimeClient().reportWifiInformation(info);
                finish(true);
            }
        }, config.getWifiInformationTaskTimeoutMillis());
        // The scan starts after its own delay; if the scan delay is longer than the timeout, the
        // report runs before the scan.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    wifiManager.startScan();
                } catch (SecurityException e) {
                }
            }
        }, config.getWifiInformationTaskScanDelayMillis());
    }
}
