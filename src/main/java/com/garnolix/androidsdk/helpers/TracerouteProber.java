package com.garnolix.androidsdk.helpers;

import android.os.Handler;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds a traceroute by running the system ping with an increasing TTL, one thread per hop, and
 * delivers hop results once all hops finish or timeoutMs passes.
 */
public class TracerouteProber {

    private final String host;
    private int maxHops;
    private final int timeoutMs;
    private GarnoLixCallback<TraceResult> callback;
    Hop[] hops;
    Handler handler;
    int completedHops = 0;
    /**
     * Holds the lowest TTL that got a direct reply from the target, and stays MAX_VALUE until one
     * arrives.
     */
    int firstReplyHop = Integer.MAX_VALUE;

    public TracerouteProber(
            final String host, int maxHops, final int timeoutMs,
            GarnoLixCallback<TraceResult> callback,
            TraceResult cachedInfo) {
        this.host = host;
        this.maxHops = maxHops;
        this.timeoutMs = timeoutMs;
        this.callback = callback;
        handler = GarnoLixCallback.getHandler();
        hops = new Hop[maxHops];
        if (cachedInfo != null) {
            try {
                firstReplyHop = cachedInfo.firstReplyHop;
                // With cached info, probing stops at the cached first reply hop and stays below
                // the hops array length.
                this.maxHops = Math.min(cachedInfo.firstReplyHop, this.maxHops - 1);
                for (int i = 0; i < cachedInfo.firstReplyHop; i++) {
                    if (cachedInfo.hops[i] != null) {
                        // Cached hops keep their address, so they are re-pinged directly rather
                        // than found again with a TTL probe.
                        hops[i] = new Hop(cachedInfo.hops[i].address, cachedInfo.hops[i].ttl, Hop.NO_RESPONSE_BECAUSE_CACHE);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public class Hop {
        /**
         * Hop rttMs codes: -1 means a reply with no parsable time, -2 means no reply, -3 means a
         * TTL-exceeded reply still being timed, and -4 means cached and not yet re-pinged.
         */
        static final int NO_RESPONSE_BECAUSE_CACHE = -4;

        Hop(String address, int ttl, long rttMs) {
            this.address = address;
            this.ttl = ttl;
            this.rttMs = rttMs;
        }

        public String address;
        public int ttl;
        public long rttMs;
    }

    public class TraceResult {
        TraceResult(Hop[] hops, int firstReplyHop) {
            this.hops = hops;
            this.firstReplyHop = firstReplyHop;
        }

        public Hop[] hops;
        public int firstReplyHop;
    }

    /**
     * Must be called while holding the prober's lock, and clearing callback makes the first
     * caller, finished hops or the timer, the only one to deliver.
     */
    private void deliver() {
        if (callback == null) {
            return;
        }
        TraceResult result = new TraceResult(
                TracerouteProber.this.hops,
                TracerouteProber.this.firstReplyHop);
        callback.postResponse(handler, result);
        callback = null;
    }

    private final SafeThread resolver =
            new SafeThread() {
                @Override
                public void run() {
                    String hostIp = null;
                    boolean useIpv6 = false;
                    try {
                        InetAddress hostAddress = InetAddress.getByName(host);
                        if (hostAddress instanceof Inet6Address) {
                            useIpv6 = true;
                            // An IPv4 address is preferred when the name also resolves to one, so
                            // the plain ping is used.
                            for (InetAddress addr : InetAddress.getAllByName(host)) {
                                if (addr.getHostAddress().contains(".")) {
                                    useIpv6 = false;
                                    hostIp = addr.getHostAddress();
                                    break;
                                }
                            }
                        }
                        if (hostIp == null) {
                            hostIp = hostAddress.getHostAddress();
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    if (hostIp == null) {
                        hostIp = host;
                    }
                    // Strips characters outside the address charset before the value goes into a
                    // shell command.
                    hostIp = hostIp.replaceAll("[^0-9a-zA-Z-_.:]", "");
                    String binary = useIpv6 ? "ping6" : "ping";
                    for (int i = 1; i <= maxHops; i++) {
                        final int hop = i;
                        final String ip = hostIp;
                        new SafeThread() {
                            @Override
                            public void run() {
                                // -c 1 sends one probe, -W 1 waits 1 s, and -t sets the TTL to
                                // this hop's number.
                                String cmd = binary + " -c 1 -W 1 -t " + hop + " " + ip;
                                try {
                                    boolean shouldPing = true;
                                    if (hops[hop - 1] != null && hops[hop - 1].address != null) {
                                        shouldPing = false;
                                        long ms = pingHop(hops[hop - 1].address, 2, binary);
                                        synchronized (TracerouteProber.this) {
                                            hops[hop - 1].ttl = hop;
                                            hops[hop - 1].rttMs = ms;
                                        }
                                    }
                                    if (shouldPing) {
                                        long ms = 0;
                                        Process process = Runtime.getRuntime().exec(cmd);
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                        String line;
                                        while ((line = reader.readLine()) != null) {
                                            if (line.contains("exceeded")) {
                                                // Takes the router's address from "From <addr>
                                                // icmp_seq" or "From <addr>: icmp_seq" lines.
                                                String address = line.substring("From ".length(), line.indexOf(line.contains(": icmp_seq") ? ": icmp_seq" : " icmp_seq"));
                                                synchronized (TracerouteProber.this) {
                                                    // pre-assign the ttl and timeout value
                                                    TracerouteProber.this.hops[hop - 1] = new Hop(address, hop, -3);
                                                }
                                                // ping the hop directly to get an actual rtt
                                                ms = pingHop(address, 2, binary);
                                                Logger.error("Traceroute");
                                                synchronized (TracerouteProber.this) {
                                                    TracerouteProber.this.hops[hop - 1].rttMs = ms;
                                                }
                                            } else if (line.contains("bytes from")) {
                                                String from = "bytes from ";
                                                String address = line.substring(line.indexOf(from) + from.length(), line.indexOf(": "));
                                                try {
                                                    String time = "time=";
                                                    int idx = line.indexOf(time);
                                                    if (idx >= 0) {
                                                        int sp = line.indexOf(" ", idx);
                                                        if (sp >= 0) {
                                                            // The time field is truncated, so "time=12.7 ms"
                                                            // gives 12.
                                                            ms = (int) Double.parseDouble(line.substring(idx + time.length(), sp));
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }
                                                synchronized (TracerouteProber.this) {
                                                    TracerouteProber.this.hops[hop - 1] = new Hop(address, hop, ms);
                                                    // A direct reply means the target sits at this TTL,
                                                    // and the smallest such hop is kept.
                                                    TracerouteProber.this.firstReplyHop = Math.min(TracerouteProber.this.firstReplyHop, hop);
                                                }
                                            }
                                        }
                                        process.destroy();
                                    }
                                } catch (Exception e) {
                                }
                                synchronized (TracerouteProber.this) {
                                    TracerouteProber.this.completedHops++;
                                    // Every hop thread counts itself even on an exception, so
                                    // delivery happens once the count reaches maxHops.
                                    if (TracerouteProber.this.completedHops == TracerouteProber.this.maxHops) {
                                        deliver();
                                    }
                                }
                            }
                        }.start();
                    }
                }
            };


    /**
     * Returns the rtt in whole ms, -1 if a reply had no readable time, or -2 if there was no reply
     * or an error occurred.
     */
    private static int pingHop(String hostIp, int timeoutSec, String binary) {
        Process process = null;
        try {
            String cmd = binary + " -c 1 -W " + timeoutSec + " " + hostIp.replaceAll("[^0-9a-zA-Z-_.:]", "");
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("bytes from")) {
                    try {
                        String time = "time=";
                        int idx = line.indexOf(time);
                        if (idx >= 0) {
                            int sp = line.indexOf(" ", idx);
                            if (sp >= 0) {
                                return (int) Double.parseDouble(line.substring(idx + time.length(), sp));
                            }
                        }
                    } catch (Exception e) {
                    }
                    return -1;
                }
            }
            try {
                process.exitValue();
            } catch (IllegalThreadStateException e) {
                process.destroy();
            }
            return -2;
        } catch (Exception e) {
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                }
            }
        }
        return -2;
    }

    public void startTrace() {
        resolver.start();
        // Delivers partial results after timeoutMs if some hop threads are still running.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (TracerouteProber.this) {
                    deliver();
                }
            }
        }, timeoutMs);
    }
}
