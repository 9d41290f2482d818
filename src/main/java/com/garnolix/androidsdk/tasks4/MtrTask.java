/*
 * Runs one hop-limited trace and hands its single result to the realtime client. performWork
 * starts the trace with the configured hostname and maximum hop count. The callback then ends the
 * task: if the task was cancelled it finishes unsuccessfully without reporting, otherwise it
 * reports the result and finishes successfully.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.Traceroute;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

/**
 * Runs a hop-limited trace to the configured hostname and forwards each result to the client as a
 * network event.
 */
public class MtrTask extends ReportingLeafTask {
    private final ScanConfig config;
    public MtrTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "MTRTask");
        this.config = config;
    }

    @Override
    protected void performWork() {
        new Traceroute(config.getHostname(), config.getTracerouteTaskMaxHops(), new GarnoLixCallback<Traceroute.TraceResult>() {
            @Override
            public void onResponse(Traceroute.TraceResult r) {
                // Cancellation is checked only when the result arrives, so a cancelled trace still
                // runs to the end before the task stops.
                if (isCancelled()) {
                    MtrTask.this.finish(false);
                    return;
                }
                getRealtimeClient().reportMtrResult(r);
                MtrTask.this.finish(true);
            }
        }).start();
    }
}
