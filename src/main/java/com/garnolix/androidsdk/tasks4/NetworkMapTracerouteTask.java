/*
 * Traces each configured network-map target in turn and reports, for each one, the list of hop
 * addresses seen. performWork starts the chain by calling probeNextTarget. That method removes the
 * next target and runs a trace to its IP with the target's TTL and the configured timeout. The
 * trace callback formats the result, pulls one IPv4 address or "*" from each hop line, reports the
 * list and calls probeNextTarget again. The task finishes successfully once the queue is empty, or
 * unsuccessfully when it finds itself cancelled after a trace.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.TracerouteProber;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkMapTracerouteTask extends ReportingLeafTask {
    List<ScanConfig.NetworkMapTraceroute> pendingTargets = new ArrayList<>();
    private final ScanConfig config;
    public NetworkMapTracerouteTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "NetworkMapTracerouteTask");
        this.config = config;
        // The targets are copied into a list that probeNextTarget drains from the front, so the
        // order of the configured traceroutes is kept.
        pendingTargets.addAll(config.getNetworkMapTraceroutes());
    }

    private String formatTraceResult(TracerouteProber.TraceResult t) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.hops.length; i++) {
            TracerouteProber.Hop h = t.hops[i];
            if (h == null) {
                int ttl = i + 1;
                // Exit early if the traceroute is complete (i.e., it has no more
                // interesting info)
                if (ttl > t.firstReplyHop) {
                    break;
                }
                b.append(ttl).append(": *");
            } else {
                // Exit early if the traceroute is complete. (For cases in which we're
                // straddling the firstReplyHop boundary)
                if (h.ttl > t.firstReplyHop) {
                    break;
                }
                b.append(h.ttl).append(": ").append(h.address).append("\t");
                // An rttMs of -1 marks a hop that has no timing, and it is printed as "*".
                if (h.rttMs == -1) {
                    b.append("*");
                } else {
                    b.append(h.rttMs).append("ms");
                }
            }
            if (i < t.hops.length - 1) {
                b.append("\n");
            }
        }
        return b.toString();
    }

    private void probeNextTarget() {
        if (pendingTargets.size() == 0) {
            finish(true);
            return;
        }

        // Removing from index 0 traces the targets in their configured order, and each target is
        // traced only once.
        final ScanConfig.NetworkMapTraceroute target = pendingTargets.remove(0);
        new TracerouteProber(target.ip, target.ttl, config.getTracerouteTaskTimeoutMillis(),
                new GarnoLixCallback<TracerouteProber.TraceResult>() {
                    @Override
                    public void onResponse(TracerouteProber.TraceResult r) {
                        // Skip if already finished
                        if (isFinished()) {
                            return;
                        }

                        String rawTrace = formatTraceResult(r);
                        ArrayList<String> matchedHops = new ArrayList<>();
                        // Each formatted line adds exactly one entry: the first dotted-quad IPv4
                        // address on the line, or "*" if there is none. This keeps matchedHops in
                        // the same order as the hops.
                        for(String line : rawTrace.split("\n")){
                            Pattern pattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
                            Matcher matcher = pattern.matcher(line);
                            String findVal = "*";
                            if (matcher.find()) {
                                findVal = matcher.group();
                            }
                            matchedHops.add(findVal);
                        }

                        // Cancellation is checked after parsing, so a cancelled task reports
                        // nothing for the current target and starts no further trace.
                        if (isCancelled()) {
                            NetworkMapTracerouteTask.this.finish(false);
                            return;
                        }
                        getRealtimeClient().reportNetworkMapTraceroute(target.ip, target.name, matchedHops);
                        probeNextTarget();
                    }
                }, null).startTrace();
    }

    @Override
    protected void performWork() {
        // Quit if we've already finished
        if (isFinished()) {
            return;
        }

        probeNextTarget();
    }
}
