/*
 * Builds an MTR-style path report to a host by running the system ping over and over with rising
 * TTLs and grouping the replies by hop. start resolves the host, then a repeating timer calls
 * sendProbes every 2 seconds. Each call opens a new round with one slot per TTL and starts one
 * ping thread for each TTL from 1 to maxHops; these threads fill the slots as output arrives. A
 * second timer fires after 240 seconds, stops the probing and posts the TraceResult that
 * buildResult assembles through the handler. Slot writes and the final build both take the
 * Traceroute instance lock.
 */
package com.garnolix.androidsdk.helpers;

import android.os.Handler;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Traceroute {
    private final String host;
    private final int maxHops;
    private GarnoLixCallback<TraceResult> callback;

    /**
     * Each sendProbes call adds one list here; it holds maxHops + 1 slots so that the index equals
     * the TTL, and slot 0 is never filled.
     */
    ArrayList<ArrayList<Probe>> rounds;
    String address;
    Timer pingTimer;
    Handler handler;
    int round;

    public Traceroute(String host, int maxHops, GarnoLixCallback<TraceResult> callback) {
        this.host = host;
        this.maxHops = maxHops;
        this.callback = callback;
        this.handler = GarnoLixCallback.getHandler();
        this.round = 0;
        this.rounds = new ArrayList<ArrayList<Probe>>();
    }

    private void sendProbes() {
        round++;
        final ArrayList<Probe> probes = new ArrayList<>();
        // With maxHops 30 there are 31 slots; a slot left null means that TTL gave no recognized
        // reply.
        for (int i = 0; i <= maxHops; i++) {
            probes.add(null);
        }
        rounds.add(probes);

        for (int i = 1; i <= maxHops; i++) {
            final int ttl = i;
            // Each TTL gets its own thread, so a round with maxHops 30 starts 30 ping processes.
            new SafeThread() {
                @Override
                public void run() {
                    // One echo request (-c 1), a 1-second wait (-W 1) and the TTL set with -t.
                    String command = "ping -c 1 -W 1 -t " + ttl + " " + address;
                    try {
                        Process pingProcess = Runtime.getRuntime().exec(command);
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(pingProcess.getInputStream()));
                        String output;
                        // rtt is the wall time from process start to the moment a line is read,
                        // not the time that ping prints.
                        long startTime = System.currentTimeMillis();
                        while ((output = reader.readLine()) != null) {
                            // Calculate time taken
                            long timeTaken = System.currentTimeMillis() - startTime;

                            // Parse the output to extract the hop address
                            synchronized (Traceroute.this) {
                                if (output.contains("Time to live exceeded")) {
                                    String hopIpAddress = output.substring(5, (output.indexOf(": icmp_seq")));
                                    Logger.info("MTR", "Time to live exceeded", address, new Integer(ttl).toString());
                                    // A later matching line for the same TTL in this round
                                    // overwrites the slot.
                                    probes.set(ttl, new Probe(ttl, hopIpAddress, false, timeTaken));
                                } else if (output.contains("bytes from")) {
                                    Logger.info("MTR", "Reply", address, new Integer(ttl).toString());
                                    // A reply means the target answered at this TTL, so the
                                    // resolved target address is stored with reached set to true.
                                    probes.set(ttl, new Probe(ttl, address, true, timeTaken));
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
            // Starts are spaced 20 ms apart, so a round takes about 20 × maxHops ms to launch on
            // the timer thread. The timer uses fixed-delay scheduling, so once launching runs past
            // 2 seconds (maxHops above 100), later rounds start late.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The newest round started at most about 2 seconds before the build and may still have pings
     * in flight.
     */
    TraceResult buildResult() {
        TraceResult result = new TraceResult();
        result.target = host;

        // Discard the most recent round
        if (rounds.size() > 0) {
            rounds.remove(rounds.size() - 1);
        }

        for (ArrayList<Probe> probes : rounds) {
            for (int ttl = 1; ttl < probes.size(); ttl++) {
                Probe probe = probes.get(ttl);
                if (probe != null) {
                    result.recordReply(probe.hop, probe.rtt, probe.address, probe.reached);
                    if (probe.reached) {
                        break;
                    }
                } else {
                    result.recordTimeout(ttl);
                }
            }
        }
        return result;
    }

    public void start() {
        // On an unknown host, a result with no hops is posted at once and no timers are started.
        try {
            // The system resolver also takes IP literals and hosts-file names
            this.address = InetAddress.getByName(host).getHostAddress();
            // Characters outside the pattern's class of letters, digits and a few separators are
            // removed before the address goes into the ping command line.
            this.address = this.address.replaceAll("[^0-9a-zA-Z-_.:]", "");
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            callback.postResponse(handler, buildResult());
            return;
        }
        // 240000 ms is 4 minutes, which is about 120 rounds at 2 seconds each, the last of them
        // dropped. Holding the lock makes the build wait for any slot write in progress.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Traceroute.this) {
                    // pingTimer is set just below, well before this task runs 240 seconds later.
                    pingTimer.cancel();
                    TraceResult traceResult = buildResult();
                    callback.postResponse(handler, traceResult);
                }
            }
        }, 240000);
        // The first round starts at once, and after that a new round starts every 2 seconds.
        pingTimer = new Timer();
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendProbes();
            }
        }, 0, 2000);
    }

    /**
     * Outcome of one ping for one TTL in one round; rtt is in milliseconds, as measured in
     * sendProbes.
     */
    class Probe
    {
        int hop;
        String address;
        boolean reached;
        double rtt;
        Probe(int hop, String address, boolean reached, double rtt) {
            this.hop = hop;
            this.address = address;
            this.reached = reached;
            this.rtt = rtt;
        }
    }

    public class TraceResult {
        TraceResult() {
            this.hops = new ArrayList<Hop> ();
        }

        /**
         * Hops are created up to the index, so hop 0 is always added as an empty placeholder. A
         * timeout counts as a probe with no rtt and no address.
         */
        void recordTimeout(int hopIndex) {
            while (hops.size() <= hopIndex) {
                hops.add(new Hop(hops.size()));
            }
            Hop hop = hops.get(hopIndex);
            hop.probeCount++;
        }

        /**
         * Addresses are kept once, compared case-insensitively. Each reply adds an rtt, and once
         * reached is true it stays true.
         */
        void recordReply(int hopIndex, double rtt, String address, boolean reached) {
            while (hops.size() <= hopIndex) {
                hops.add(new Hop(hops.size()));
            }
            Hop hop = hops.get(hopIndex);
            boolean found = false;
            for (String addr : hop.addresses) {
                if (addr.equalsIgnoreCase(address)) {
                    found = true;
                }
            }
            if (!found) {
                hop.addresses.add(address);
            }
            hop.probeCount++;
            hop.rtts.add(rtt);
            if (reached) {
                hop.reached = true;
            }
        }

        ArrayList<Hop> hops;
        String target;

        /**
         * Produces target plus a hops array of hop, addresses, rtts, probes and reached. A
         * JSONException is swallowed and leaves the object partly filled.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                JSONArray hopsArr = new JSONArray();
                for (Hop hop : hops) {
                    hopsArr.put(new JSONObject().put("hop", hop.index).put("addresses", new JSONArray(hop.addresses))
                            .put("rtts", new JSONArray(hop.rtts)).put("probes", hop.probeCount).put("reached", hop.reached));
                }
                json.put("target", target);
                json.put("hops", hopsArr);
            } catch (JSONException e) {}
            return json;
        }
        /**
         * Totals for one TTL across all kept rounds; probeCount includes timeouts, so probeCount
         * minus the size of rtts is the number of lost probes.
         */
        class Hop {
            Hop(int index) {
                this.index = index;
                this.addresses = new ArrayList<String> ();
                this.rtts = new ArrayList<Double> ();
                probeCount = 0;
                this.reached = false;
            }
            int index;
            ArrayList<String> addresses;
            ArrayList<Double> rtts;
            boolean reached;
            int probeCount;
        }
    }
}
