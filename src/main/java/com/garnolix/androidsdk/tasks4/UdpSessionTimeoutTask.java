package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.UdpPingProber;
import com.garnolix.androidsdk.tasks3.ReportingTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Probes a UDP host after increasing idle times to find when the local UDP session times out.
 * Each result is reported once; too many consecutive failures end the task.
 */
public class UdpSessionTimeoutTask extends ReportingTask {

    private final ScanConfig config;

    private UdpPingProber prober;

    Set<String> reportedKeys = new HashSet<>();
    private int attemptCount = 0;
    private int failureCount = 0;

    private boolean stopped = false;

    public UdpSessionTimeoutTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "UDPSessionTimeoutCheckTask");
        this.config = config;
    }

    /**
     * Builds the list of idle times to probe, then asks the realtime client for the UDP host and port.
     * Until that lookup succeeds it retries every 5 seconds.
     */
    protected void checkSession() {
        // A retry timer can fire after the task has ended, so an already finished task does
        // nothing here.
        if (isFinished()) return;
        if (isCancelled()) {
            this.finish(false);
            return;
        }
        final List<Integer> sampleTimes = new ArrayList<>();
        // Integer division truncates, so 90500 ms gives a limit of 90 seconds.
        final int maxSeconds = this.config.getUdpSessionTimeoutMaxTimeoutMillis()/1000;
        // Example: dense seconds 10, dense interval 2, sparse interval 30 and a limit of 120 give
        // 0, 2, 4, 6, 8, 30, 60, 90, 120. Second 0 is always included. Both intervals must be
        // non-zero or the modulo throws ArithmeticException.
        for (int s = 0; s <= maxSeconds; s++) {
            if ((s < this.config.getUdpSessionTimeoutDividingValue() && s % config.getUdpSessionTimeoutFirstInterval() == 0) || s % config.getUdpSessionTimeoutSecondInterval() == 0) {
                sampleTimes.add(s);
            }
        }
        getRealtimeClient().getUdpHostAndPort(new GarnoLixCallback<List<Object>>() {
            @Override
            public void onResponse(List<Object> data) {
                // if it was successful
                if (data.size() > 2 && data.get(0) == null) {
                    final String host = (String) data.get(1);
                    final int port = (Integer) data.get(2);
                    prober = new UdpPingProber(host, port, sampleTimes, new UdpPingProber.ProbeListener() {
                        @Override
                        public void onComplete() {
                            // Holds the same lock as onProbeResult. The stopped flag ensures
                            // handleUdpNoOp, stopping the prober and finish(true) run at most
                            // once.
                            synchronized (UdpSessionTimeoutTask.this) {
                                if (UdpSessionTimeoutTask.this.isCancelled()) {
                                    finish(false);
                                } else if (!stopped) {
                                    stopped = true;
                                    getRealtimeClient().handleUdpNoOp();
                                    prober.stop();
                                    finish(true);
                                }
                            }
                        }

                        @Override
                        public void onProbeResult(int ms, boolean success) {
                            synchronized (UdpSessionTimeoutTask.this) {
                                final String result = ms + " " + success;
                                // Each result is keyed by delay and outcome, so "1000 true" and
                                // "1000 false" are each reported once.
                                if (!reportedKeys.contains(result)) {
                                    getRealtimeClient().reportUdpSessionTimeout(port, ms, success, config.getUdpSessionTimeoutMaxTimeoutMillis() / 1000);
                                    reportedKeys.add(result);
                                }
                            }
                            // Counts failures in a row: any success resets the count to zero.
                            // Reaching getUdpSessionTimeoutEarlyTerminationCount stops probing and finishes the
                            // task as a success.
                            if (!success) {
                                failureCount++;
                                if (failureCount >= config.getUdpSessionTimeoutEarlyTerminationCount() && !stopped) {
                                    stopped = true;
                                    getRealtimeClient().handleUdpNoOp();
                                    prober.stop();
                                    finish(true);
                                }
                            } else {
                                failureCount = 0;
                            }
                        }
                    });
                } else {
                    // Each retry uses a new Timer and re-enters checkSession, which checks
                    // cancellation and finish again before retrying.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            checkSession();
                        }
                    }, 5000L);
                }
            }
        });
    }

    @Override
    protected void performWork() {
        checkSession();
    }
    @Override
    protected void onFailure() {
        super.onFailure();
        // prober stays null until the host and port have been received.
        if (prober != null) {
            prober.stop();
        }
    }
}
