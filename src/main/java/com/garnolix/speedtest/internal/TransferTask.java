package com.garnolix.speedtest.internal;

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

    public static long bytesAt(List<TransferTask> tasks, long time) {
        long bytes = 0;
        for (TransferTask task : tasks) {
            bytes += task.getBytesAt(time);
        }
        return bytes;
    }
}
