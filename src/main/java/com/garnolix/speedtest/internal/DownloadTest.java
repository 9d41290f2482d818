package com.garnolix.speedtest.internal;

import android.content.Context;

import com.garnolix.androidsdk.helpers.SpeedTester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Measures the download speed against the best server and its alternatives for a fixed time.
 * Each connection runs a chain of DownloadTasks; the connections are spread over the hosts in
 * turn. State 2 reports the speed so far, state 3 the final speed, both in Mbps.
 */
public class DownloadTest extends SpeedTestTask {
    private static final long TEST_DURATION = 15000L;

    public final Context context;
    public final String server;
    public final List<String> alternativeServers;
    public final HashMap<String, Boolean> httpsByHost;
    public final String sessionId = UUID.randomUUID().toString();
    public final List<TransferTask> tasks = new CopyOnWriteArrayList<>();
    public final List<Double> rawSegments = new ArrayList<>();
    public final List<Double> graphableSegments = new ArrayList<>();
    public int totalThreads = 0;
    public long startTime;
    public long endTime;
    public volatile double speed = 0;
    private long lastTime = 0;
    private long lastBytes = 0;

    public DownloadTest(Context context, String server, List<String> alternativeServers, HashMap<String, Boolean> httpsByHost) {
        super(server);
        this.context = context;
        this.server = server;
        this.alternativeServers = alternativeServers;
        this.httpsByHost = httpsByHost;
    }

    @Override
    public float progress() {
        if (state == 3) return 1;
        if (startTime == 0) return 0;
        return Math.min(1f, (System.currentTimeMillis() - startTime) / (float) (endTime - startTime));
    }

    @Override
    public double result() {
        return speed;
    }

    /**
     * Opens the connections and returns; the test runs and reports on its own thread.
     */
    public void start() {
        List<String> hosts = new ArrayList<>();
        hosts.add(server);
        // At most 3 alternatives besides the best server.
        for (int i = 0; i < alternativeServers.size() && i < 3; i++) {
            hosts.add(alternativeServers.get(i));
        }
        int connections = Math.max(4, SpeedTester.getCpuCount());
        endTime = (startTime = System.currentTimeMillis()) + TEST_DURATION;
        setState(2);
        synchronized (this) {
            for (int i = 0; i < connections; i++) {
                totalThreads++;
                scheduleTask(hosts.get(i % hosts.size()), null);
            }
        }
        new Thread(() -> {
            // The speed is updated every 250 ms until the time is up or the test is cancelled.
            while (state != 3 && System.currentTimeMillis() < endTime) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
                updateSpeed();
            }
            if (state == 3) {
                return;
            }
            stopTasks();
            updateSpeed();
            setState(3);
        }).start();
    }

    /**
     * Starts the next task of a connection, on the socket of its predecessor when that one read
     * its response to the end. Each asks for about ten seconds of data at the speed so far, split
     * over the connections, between 25 MB and 250 MB.
     */
    public synchronized void scheduleTask(String host, DownloadTask prev) {
        long now = System.currentTimeMillis();
        if (state == 3 || endTime - now < 500) {
            if (prev != null && prev.socket != null) {
                prev.cancel();
            }
            return;
        }
        long size = Math.min(250_000_000L, Math.max(25_000_000L, (long) (speed / 8 * 1000 * 1000 * 10 / totalThreads)));
        boolean https = httpsByHost == null || !httpsByHost.containsKey(host) || httpsByHost.get(host);
        String url = "http" + (https ? "s" : "") + "://" + host + "/download?nocache=" + UUID.randomUUID().toString()
                + "&size=" + size + "&guid=" + sessionId;
        long offset = prev == null ? 0 : prev.getOffset() + prev.getDuration();
        DownloadTask task = new DownloadTask(context, url, size, offset, endTime - now, prev == null ? null : prev.socket);
        task.listener = () -> scheduleTask(host, task);
        tasks.add(task);
        task.start();
    }

    /** Recomputes the speed so far and reports it. */
    public void updateSpeed() {
        long time = Math.min(System.currentTimeMillis(), endTime) - startTime;
        long bytes = TransferTask.bytesAt(tasks, time);
        if (time > lastTime) {
            rawSegments.add((bytes - lastBytes) * 8.0 / (time - lastTime) / 1000.0);
        }
        speed = TransferTask.speedAt(tasks, time);
        graphableSegments.add(speed);
        lastTime = time;
        lastBytes = bytes;
        setState(2);
    }

    private void stopTasks() {
        for (TransferTask task : tasks) {
            ((DownloadTask) task).cancel();
        }
    }

    /** Stops the test without reporting a result. */
    public void cancel() {
        state = 3;
        stopTasks();
    }
}
