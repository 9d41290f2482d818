package com.garnolix.speedtest.ping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Collects up to six server-echoed timestamps over a ping stream and reports progress and the gaps
 * between consecutive timestamps.
 */
public class PingTask extends SpeedTestTask {

    public HttpClient client;
    public Cancelable connection;

    // Timestamps echoed back by the server, one per PONG.
    public final List<Long> samples = new ArrayList<Long>();

    public final Listener listener = new Listener() {
        @Override
        public void onMessage(Cancelable stream, String message) {
            handleMessage(PingTask.this, stream, message);
        }
    };

    public PingTask(String endpoint) {
        super(endpoint);
        HttpClient.HttpClientBuilder builder = new HttpClient.HttpClientBuilder();
        client = builder.connectTimeout(5000L, TimeUnit.MILLISECONDS).readTimeout
                (1000L, TimeUnit.MILLISECONDS).build();
    }

    /**
     * Status 3 skips all handling and just cancels the stream. A PONG below six samples sends the
     * next PING and keeps the stream open; the sixth PONG, a HELLO containing " 2.4 ", or any
     * other message cancels it.
     */
    public static void handleMessage(PingTask task, Cancelable stream, String message) {
        if (task.status != 3) {
            if (message.contains("PONG")) {
                String[] tokens = message.split(" ");
                // Expects "PONG <number>"; a missing or non-numeric second token throws before the
                // sample is added.
                long ts = Long.parseLong(tokens[1].trim());
                task.samples.add(ts);

                if (task.samples.size() < 6) {
                    // Echoes the received token back, so each sample comes from the server's reply
                    // to the previous one.
                    String request = "PING " + tokens[1];
                    ((SocketCanceller) stream).send(request);
                    task.setStatus(2);
                    return;
                }
            } else if (message.contains("HELLO")) {
                if (!message.contains(" 2.4 ")) {
                    ((SocketCanceller) stream).send("PING ");
                    task.setStatus(2);
                    return;
                }
                // A HELLO with " 2.4 " drops any collected samples, and the stream is then
                // cancelled.
                task.samples.clear();
            }

            task.setStatus(2);
        }
        ((SocketCanceller) stream).cancel();
    }

    @Override
    public float getProgress() {
        if (status == 3) return 1;
        if (status == 1) return 0;
        // Fraction of six samples collected, e.g. 3 samples gives 0.5.
        return samples.size() / 6.0F;
    }

    @Override
    public double getMinInterval() {
        // With fewer than two timestamps there is no gap, so the largest double stands for
        // "unknown".
        if (samples.size() <= 1) return Double.MAX_VALUE;
        long min = Integer.MAX_VALUE;
        for (int i = 1; i < samples.size(); i++) {
            min = Math.min(min, samples.get(i) - samples.get(i - 1));
        }
        return min;
    }

    public double getMeanInterval() {
        if (samples.size() < 2) return Double.MAX_VALUE;
        long sum = 0;
        for (int i = 1; i < samples.size(); i++) {
            sum += samples.get(i) - samples.get(i - 1);
        }
        // Average gap, e.g. samples 100, 130, 190 give (30 + 60) / 2 = 45.
        return sum * 1.0 / (samples.size() - 1);
    }

    public List<Double> getIntervals() {
        List<Double> intervals = new ArrayList<Double>();
        // Two or fewer samples yield six placeholder maximum values instead of the single real
        // gap.
        if (samples.size() <= 2) {
            for (int i = 0; i < 6; i++) {
                intervals.add(Double.MAX_VALUE);
            }
            return intervals;
        }

        for (int i = 1; i < samples.size(); i++) {
            double interval = (double) samples.get(i) - samples.get(i - 1);
            intervals.add(interval);
        }

        // Returned ascending, so the first entry is the smallest gap.
        Collections.sort(intervals);
        return intervals;
    }

}
