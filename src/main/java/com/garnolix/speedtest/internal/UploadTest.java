package com.garnolix.speedtest.internal;

import android.content.Context;

import com.garnolix.androidsdk.helpers.SpeedTester;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Measures the upload speed against one server. The caller sets startTime and endTime, starts
 * threadCount connections with scheduleTask(null), calls updateSpeed while it waits, and calls
 * scheduleTask(null) once more after endTime to end the tasks. Each connection runs a chain of
 * 25 MB UploadTasks. State 2 reports the speed so far, state 3 the final speed, both in Mbps.
 */
public class UploadTest extends SpeedTestTask {
    private static final long UPLOAD_SIZE = 25_000_000L;

    public final Context context;
    public final String host;
    public final boolean isHttps;
    public final boolean throttled;
    public int threadCount;
    public long startTime;
    public long endTime;
    public volatile double speed = 0;
    public final List<TransferTask> tasks = new CopyOnWriteArrayList<>();
    public final List<Double> rawSegments = new ArrayList<>();
    public final List<Double> graphableSegments = new ArrayList<>();
    private long lastTime = 0;
    private long lastBytes = 0;

    /**
     * The download speed sets the plan: at 5 Mbps or less one throttled connection, at 50 Mbps or
     * less four, above that one per core (at least four).
     */
    public UploadTest(Context context, String host, double downloadMbps, boolean isHttps) {
        super(host);
        this.context = context;
        this.host = host;
        this.isHttps = isHttps;
        this.throttled = downloadMbps <= 5;
        if (downloadMbps <= 5) {
            threadCount = 1;
        } else if (downloadMbps <= 50) {
            threadCount = 4;
        } else {
            threadCount = Math.max(4, SpeedTester.getCpuCount());
        }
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
     * Before endTime, starts the next task of a connection (a new connection for null). After
     * endTime, a call with null marks every task done, stops it and computes the final speed.
     */
    public synchronized void scheduleTask(UploadTask prev) {
        long now = System.currentTimeMillis();
        if (state == 3) {
            return;
        }
        // No new upload is started with less than 1 s left.
        if (endTime - now >= 1000) {
            String url = "http" + (isHttps ? "s" : "") + "://" + host + "/upload?nocache=" + UUID.randomUUID().toString();
            long offset = prev == null ? 0 : prev.getOffset() + prev.getDuration();
            UploadTask task = new UploadTask(context, url, UPLOAD_SIZE, offset, endTime - now, throttled);
            task.running.set(true);
            task.listener = () -> scheduleTask(task);
            tasks.add(task);
            task.start();
        } else if (prev == null && now >= endTime) {
            for (TransferTask task : tasks) {
                ((UploadTask) task).done = true;
                ((UploadTask) task).running.set(false);
            }
            updateSpeed();
        }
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

    /** Stops the test without reporting a result. */
    public void cancel() {
        state = 3;
        for (TransferTask task : tasks) {
            ((UploadTask) task).running.set(false);
        }
    }
}
