package com.garnolix.androidsdk.helpers;

import android.os.Build;
import android.os.SystemClock;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Pings every address .0–.255 that shares the local address's first three parts, in 16 threads of
 * 16 addresses each. After each range it merges the ARP cache into an IP-to-MAC map. Whole sweeps
 * repeat until minDurationMs has passed since start().
 */
public class ArpScanner {
    private final String localAddress;
    private final GarnoLixCallback<Map<String, String>> callback;
    private final int timeoutMs, minDurationMs;
    private final Map<String, String> results = new HashMap<>();
    private int pendingScans, completedScans;
    private long startTime;

    public ArpScanner(String address, int timeoutMs, int minDurationMs, GarnoLixCallback<Map<String, String>> callback) {
        this.localAddress = address;
        this.timeoutMs = timeoutMs;
        this.minDurationMs = minDurationMs;
        this.callback = callback;
    }


    private void done() {
        Logger.debug("ARPDiscoveryHelper", "done() called after: " + (SystemClock.uptimeMillis()-startTime) + " milliseconds", "Result count: " + results.size());
        // startTime is set only in start(), so the minimum duration counts from the first sweep,
        // not the latest one.
        if (minDurationMs > SystemClock.uptimeMillis() - startTime) {
            startAllRanges();
        } else {
            callback.onResponse(results);
        }
    }

    private void pingRange(int start, int end) {
        String subnetPrefix = localAddress.substring(0, localAddress.lastIndexOf('.'));
        for (int i = start; i <= end; i++) {
            String addr = String.format("%1$s.%2$d", subnetPrefix, i);
            try {
                // Skips this device's own address and addresses already found. isReachable blocks
                // for up to timeoutMs per address.
                if (!addr.equalsIgnoreCase(localAddress) && !results.containsKey(addr) && InetAddress.getByName(addr).isReachable(timeoutMs)) {
                    // On API 29+, reachable hosts get this fixed MAC string. The later `ip neigh`
                    // pass overwrites it when it finds an entry for that address.
                    if (Build.VERSION.SDK_INT >= 29) {
                        results.put(addr, "02:00:00:00:00:00");
                    }
                }
            } catch (Exception e) {
            }
        }
        // Counters are shared by all range threads. Only the thread that brings completedScans up
        // to pendingScans calls done(). Both counters keep growing across sweeps, so equality
        // still marks the end of the current sweep.
        synchronized (this) {
            completedScans++;
            readArpCache();
            if (completedScans == pendingScans) {
                done();
            }
        }
    }


    private void startRangeThread(final int start, final int end) {
        // Incremented before the thread starts, so no range can finish and match the count before
        // every range of the sweep has been counted.
        pendingScans++;
        new SafeThread() {
            @Override
            public void run() {
                pingRange(start, end);
            }
        }.start();
    }


    private void startAllRanges() {
        int i = 0;
        while (i <= 255) {
            // Ranges 0–15, 16–31, …, 240–255: 16 threads per sweep.
            startRangeThread(i, Math.min(i + 16 - 1, 255));
            i += 16;
        }
    }


    void readArpCache() {
        try {
            BufferedReader f = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = f.readLine()) != null) {
                // In /proc/net/arp the IP is column 1 and the MAC is column 4. The header line
                // fails the MAC pattern and is skipped.
                String[] fields = line.split(" +");
                if (fields != null && fields.length >= 4) {
                    String id = fields[0], mac = fields[3];
                    // The pattern accepts any six colon-separated pairs of characters. All-zero
                    // MACs are left out. Entries already in the map are not replaced.
                    if (mac.matches("..:..:..:..:..:..")  && !mac.equalsIgnoreCase("00:00:00:00:00:00")) {
                        if (!results.containsKey(id)) {
                            results.put(id, mac);
                        }
                    }
                }
            }
            f.close();
        } catch (Exception e) { }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                Process proc = Runtime.getRuntime().exec("ip neigh");
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split(" +");
                    if (fields != null && fields.length >= 5) {
                        String id = fields[0], mac = fields[4];
                        if (mac.matches("..:..:..:..:..:..") && !mac.equalsIgnoreCase("00:00:00:00:00:00")) {
                            results.put(id, mac);
                        }
                    }
                }
                reader.close();
                proc.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void start() {
        startTime = SystemClock.uptimeMillis();
        startAllRanges();
    }

}
