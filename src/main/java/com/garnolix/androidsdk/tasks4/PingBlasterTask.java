/*
 * Measures latency to a set of hosts in parallel and reports the samples for each host.
 * performWork combines the configured hostnames with hosts added through addHost. It starts one
 * probe per host: a TCP latency prober for hosts containing a colon, otherwise a ping blaster, and
 * keeps each probe in activeProbes. Every probe callback calls onProbeFinished, which counts
 * completions and finishes the task when the count reaches the number of probes. cancelAll cancels
 * every probe that was started.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.ControllableTask;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.PingBlaster;
import com.garnolix.androidsdk.helpers.TcpLatencyProber;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class PingBlasterTask extends ReportingLeafTask {
    private final ScanConfig config;
    /**
     * Holds every probe started by performWork. Its size is the completion target checked in
     * onProbeFinished, and cancelAll walks it.
     */
    private Set<ControllableTask> activeProbes = new HashSet<>();
    /**
     * addHost must be called before performWork, because the host list is built only once, inside
     * performWork.
     */
    private List<String> extraHosts = new ArrayList<>();
    private Queue<Integer> pendingIndexes = new LinkedList<>();
    private int completedCount = 0;

    public PingBlasterTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "PingBlasterTask");
        this.config = config;
    }

    /**
     * This method and performWork both lock the task, so a callback from another thread waits
     * until performWork has added every probe before the counts are compared.
     */
    private synchronized void onProbeFinished() {
        completedCount++;
        Logger.info("PingBlasterTask", "pingBlasterDone " + completedCount + " " + activeProbes.size());
        // The check compares against the size of activeProbes. An empty host list never reaches
        // it; performWork finishes the task then.
        if (completedCount == activeProbes.size()) {
            // Finish the tasks
            finish(true);
        }
    }

    @Override
    protected synchronized void performWork() {
        // Skip if finished
        if (isFinished()) {
            return;
        }

        // Set up the jobs
        List<String> hostnames = config.getPingBlasterTaskHostnames();
        final List<String> hosts = new ArrayList<>();
        for (String v : hostnames) {
            hosts.add(v);
        }
        for (String v : extraHosts) {
            hosts.add(v);
        }

        // Send the probes
        for (final String host : hosts) {
            final boolean isIpv6 = host.indexOf(':') > -1;
            GarnoLixCallback<List<Integer>> pingBlasterCallback = new GarnoLixCallback<List<Integer>>() {
                @Override
                public void onResponse(List<Integer> r) {
                    if (isFinished()) {
                        return;
                    }

                    Logger.info("PingBlasterTask", "onResponse", host);
                    // Empty results, and results that arrive after cancellation, are not reported.
                    // They still count as finished so that the task can end.
                    if (r.size() > 0 && !isCancelled()) {
                        getRealtimeClient().reportPingBlaster(host, isIpv6, r);
                    }
                    onProbeFinished();
                }
            };
            ControllableTask task;
            if (isIpv6) {
                // This prober takes its timeout in milliseconds, so the seconds setting is
                // multiplied by 1000. PingBlaster below gets the seconds value unchanged, along
                // with the configured delay.
                task = new TcpLatencyProber(getContext(), host, pingBlasterCallback, null, config.getPingBlasterTaskMaxMillis(), config.getPingBlasterTaskMinPings(), config.getPingBlasterTaskMaxPings(), config.getPingBlasterTaskTimeoutSeconds() * 1000, 0);
            } else {
                task = new PingBlaster(
                        host,
                        pingBlasterCallback,
                        null,
                        config.getPingBlasterTaskMaxMillis(),
                        config.getPingBlasterTaskMinPings(),
                        config.getPingBlasterTaskMaxPings(),
                        config.getPingBlasterTaskTimeoutSeconds(),
                        config.getPingBlasterTaskDelayMillis());
            }
            activeProbes.add(task);

            // Start the task
            task.start();
        }
        // With no hosts no probe calls back, so the task finishes here.
        if (hosts.isEmpty()) {
            finish(true);
        }
    }

    public void addHost(String h) {
        extraHosts.add(h);
    }

    public synchronized void cancelAll() {
        for (ControllableTask t : activeProbes) {
            t.cancel();
        }
    }
}
