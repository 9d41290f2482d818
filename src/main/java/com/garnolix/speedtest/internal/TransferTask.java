package com.garnolix.speedtest.internal;

import android.util.Pair;

import java.util.List;

/**
 * One download or upload over its own connection. Tasks that follow each other on one connection
 * share a timeline: each starts at the offset where its predecessor ended, so their byte counts
 * add up.
 */
public abstract class TransferTask extends Thread {

    /** Where this task starts on its timeline, in milliseconds. */
    public abstract long getOffset();

    /** The bytes this task had moved at the given time of its timeline. */
    public abstract long getBytesAt(long time);

    /** The time between this task's first and last byte, in milliseconds. */
    public abstract long getDuration();

    /**
     * The bytes all tasks had moved at the given time, in Mbps over that time: bytes × 8 / ms /
     * 1000.
     */
    public static double speedAt(List<TransferTask> tasks, long time) {
        if (time <= 0) {
            return 0;
        }
        return bytesAt(tasks, time) * 8.0 / time / 1000.0;
    }

    /**
     * The bytes moved at the deadline, interpolated between the (time, bytes) samples taken since
     * the offset.
     */
    protected static long interpolate(List<Pair<Long, Long>> samples, long offset, long deadline) {
        // Interpolation starts from (offset, 0). Past the last sample it returns that sample's
        // byte count.
        long lastX = offset;
        long lastY = 0;

        for (int i = 0, c = samples.size(); i < c; i++) {
            var sample = samples.get(i);
            if (sample == null) continue;
            long sampleX = sample.first;
            long sampleY = sample.second;

            if (sampleX == deadline) {
                return sampleY;
            }
            if (sampleX > deadline) {
                long relativeTime = deadline - lastX;
                // Worked example: last sample (2300, 100000), next sample (2400, 120000), deadline
                // 2350. Then t = 0.5 and the result is 110000.
                double t = (double) relativeTime / (sampleX - lastX);
                double bytes = (sampleY - lastY);
                return (long) (t * bytes + lastY);
            }

            lastX = sampleX;
            lastY = sampleY;
        }
        return lastY;
    }

    public static long bytesAt(List<TransferTask> tasks, long time) {
        long bytes = 0;
        for (TransferTask task : tasks) {
            bytes += task.getBytesAt(time);
        }
        return bytes;
    }
}
