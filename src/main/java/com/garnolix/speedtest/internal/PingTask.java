/*
 * Measures timing over a WebSocket by trading PING and PONG messages with the endpoint: opening
 * the socket sends a greeting, each PONG's number is stored and sent back in the next PING, and
 * after six numbers the task finishes and cancels the stream. The listener feeds every text
 * message to handleMessage, which moves the inherited state between 2 (running) and 3 (done). The
 * stored numbers are then turned into gaps between neighbours, read as a minimum, an average or a
 * sorted list.
 */
package com.garnolix.speedtest.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class PingTask extends SpeedTestTask {

    public final String host;
    public OkHttpClient httpClient;
    public WebSocket webSocket;

    // Timestamps echoed back by the server, one per PONG.
    public final List<Long> samples = new ArrayList<Long>();

    /**
     * Both a normal close and a failure mark the task done, so progress() reports 1 either way.
     */
    public final WebSocketListener callback = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket stream, Response response) {
            stream.send("HI");
        }

        @Override
        public void onMessage(WebSocket stream, String message) {
            handleMessage(PingTask.this, stream, message);
        }

        @Override
        public void onClosed(WebSocket stream, int code, String reason) {
            setState(3);
        }

        @Override
        public void onFailure(WebSocket stream, Throwable t, Response response) {
            setState(3);
        }
    };

    public PingTask(String endpoint) {
        super(endpoint);
        host = endpoint;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connecting may take up to 5 s, while each read may wait only 1 s.
        httpClient = builder.connectTimeout(5000L, TimeUnit.MILLISECONDS).readTimeout
                (1000L, TimeUnit.MILLISECONDS).build();
    }

    /**
     * State 3 skips all handling and just cancels the stream. A PONG below six samples sends the
     * next PING and keeps the stream open; the sixth PONG, a HELLO containing " 2.4 ", or any
     * other message completes the task (state 3) and cancels the stream.
     */
    public static void handleMessage(PingTask task, WebSocket stream, String message) {
        if (task.state != 3) {
            if (message.contains("PONG")) {
                String[] tokens = message.split(" ");
                // The second space-separated word is the number, so "PONG 1234" stores 1234 and
                // then sends "PING 1234".
                long ts = Long.parseLong(tokens[1].trim());
                task.samples.add(ts);

                if (task.samples.size() < 6) {
                    String request = "PING " + tokens[1];
                    stream.send(request);
                    task.setState(2);
                    return;
                }
            } else if (message.contains("HELLO")) {
                if (!message.contains(" 2.4 ")) {
                    stream.send("PING ");
                    task.setState(2);
                    return;
                }
                // Clearing before finishing leaves under two samples, so result() then returns
                // Double.MAX_VALUE.
                task.samples.clear();
            }

            task.setState(3);
        }
        // Every path that does not return early ends here, including a message that arrives after
        // the task is already done.
        stream.cancel();
    }

    @Override
    public float progress() {
        if (state == 3) return 1;
        if (state == 1) return 0;
        // With two samples while running, progress is 2 / 6, about 0.33.
        return samples.size() / 6.0F;
    }

    @Override
    public double result() {
        return getPingTime();
    }

    public double getPingTime() {
        if (samples.size() <= 1) return Double.MAX_VALUE;
        long min = Integer.MAX_VALUE;
        // Starting at 1 pairs each sample with the one before it, so samples 100, 130 and 150 give
        // gaps 30 and 20, and the minimum is 20.
        for (int i = 1; i < samples.size(); i++) {
            min = Math.min(min, samples.get(i) - samples.get(i - 1));
        }
        return min;
    }

    public double getAverageTime() {
        if (samples.size() < 2) return Double.MAX_VALUE;
        long sum = 0;
        for (int i = 1; i < samples.size(); i++) {
            sum += samples.get(i) - samples.get(i - 1);
        }
        // For those same gaps the average is (30 + 20) / 2 = 25.
        return sum * 1.0 / (samples.size() - 1);
    }

    public List<Double> getSamples() {
        List<Double> intervals = new ArrayList<Double>();
        // With fewer than two samples there is no gap, so six placeholder maximum values stand for
        // "unknown".
        if (samples.size() < 2) {
            for (int i = 0; i < 6; i++) {
                intervals.add(Double.MAX_VALUE);
            }
            return intervals;
        }

        for (int i = 1; i < samples.size(); i++) {
            double interval = (double) samples.get(i) - samples.get(i - 1);
            intervals.add(interval);
        }

        // Sorting ascending puts the smallest gap first, which matches getPingTime.
        Collections.sort(intervals);
        return intervals;
    }

}
