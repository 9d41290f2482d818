package com.garnolix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;

import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.helpers.PingTargetResolver;
import com.garnolix.androidsdk.helpers.UdpPingProber;
import com.garnolix.androidsdk.tasks3.BaseTask;
import com.garnolix.androidsdk.tasks3.ParallelTaskGroup;
import com.garnolix.androidsdk.tasks3.SequentialTaskGroup;
import com.garnolix.networkanalyzer.AppDriver;
import com.garnolix.stubs.BroadcastResponder;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/** The SDK's analysis, each task reported to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalysisTasksTest.ShadowLocationServices.class)
public class AnalysisTasksTest {
    private AppDriver app;
    private BroadcastResponder device;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        AppDriver.wifiOnLoopback();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The served scan config for a short loopback run. SSDP (and the router details and WAN counters
     * found through it) and mDNS are off: the router and the mDNS services that answer them run in
     * the network namespace that NetworkNamespaceTest makes. Broadcast discovery is off too: it
     * needs a device answering on loopback.
     */
    public static void loopbackScanConfig(JSONObject scanConfig) throws Exception {
        for (String task : new String[]{"ssdpEnabled", "nsdEnabled", "broadcastDiscoveryEnabled", "routerDetailsTaskEnabled", "wanSoapTaskEnabled"}) {
            scanConfig.put(task, false);
        }
        scanConfig.put("speedTestMaxTimeMillis", 3000).put("wifiInformationTaskTimeoutMillis", 1500).put("wifiInformationTaskScanDelayMillis", 500);
    }

    @After
    public void tearDown() {
        if (device != null) device.stop();
        app.stop();
    }

    /** Play services' fused location provider, absent on a JVM, as the location manager's last fix. */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(), new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                if (!method.getName().equals("getLastLocation")) throw new UnsupportedOperationException(method.getName());
                return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            });
        }
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private GarnoLixAnalysisHandler handler() {
        return new GarnoLixAnalysisHandler.AnalysisHandlerAdapter() {
            @Override public void onAnalysisStarted() { events.add("started"); }
            @Override public void onAnalysisComplete(boolean failed) { events.add("complete"); }
            @Override public void onDataPersisted() { events.add("persisted"); }
            @Override public void onErrorNoWifi() { events.add("no-wifi"); }
            @Override public void onErrorNoInternetConnection() { events.add("no-internet"); }
        };
    }

    @Test
    public void runAnalysisReportsEachEnabledTask() throws Exception {
        JSONObject scanConfig = app.backend.getSettings().getJSONObject("scanConfig");
        loopbackScanConfig(scanConfig);
        // a device answering the broadcast probe; the setting points the broadcast address at loopback
        device = new BroadcastResponder("WHO-IS-THERE".getBytes(), "I-AM-A-PRINTER".getBytes());
        scanConfig.put("broadcastDiscoveryEnabled", true).put("broadcastDiscoveryDefinitions", new JSONArray().put(new JSONObject()
                .put("destinationPort", device.getPort()).put("base64Message", base64("WHO-IS-THERE")).put("base64ResponseMatch", base64("PRINTER"))
                .put("sendIntervalMillis", 500).put("timeoutMillis", 1500)));
        // the server list names the stand-in's host: the ping blaster's dynamic target, pinged over ICMP
        scanConfig.put("dynamicPingBlasterTargetResolverEnabled", true).put("dynamicPingBlasterTargetResolverConfigList", new JSONArray()
                .put(new JSONObject().put("url", app.backend.getBaseUrl() + "/api/server-list").put("regex", "\"ip\":\"([0-9.]+)\"").put("timeoutMillis", 2000)));
        scanConfig.put("udpSessionTimeoutCheckEnabled", true).put("udpSessionTimeoutMaxTimeoutMillis", 6000).put("locationTaskEnabled", true)
                .put("arpMaxRuntimeMillis", 2000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        GarnoLixApi.getInstance(RuntimeEnvironment.getApplication(), "loopback-key-1").runAnalysis(handler());
        app.runUntil("data persisted", 60, () -> events.contains("persisted") || events.contains("no-internet") || events.contains("no-wifi"));
        assertEquals("[started, complete, persisted]", events.toString());

        String id = app.backend.getAnalysisIds().get(0);
        Set<String> names = new TreeSet<>();
        Set<String> done = new TreeSet<>();
        for (JSONObject command : app.backend.getCommands(id)) {
            names.add(command.getString("command"));
            JSONObject body = command.optJSONObject("body");
            if (body != null && "done".equals(body.optString("task-state-result-state"))) done.add(body.getString("task-state-result-name"));
        }
        assertEquals("[ARPDiscoveryTask, ARPHostnameQueryTask, BroadcastDiscoveryTask, ConnectivityCheckTask, DNSLookupTask, DNSQueryTask,"
                + " DynamicPingBlasterTargetResolverTask, HNAPInformationTask, HTTPDeviceDiscoveryTask, IdentifyTask, LocalPingBlasterTask,"
                + " LocationDetailsTask, NetworkMapTracerouteTask, PingBlasterTask, RouterHTTPTask, SpeedtestTask, StatusObjectFetchTask,"
                + " TCPPortCheckTask, TracerouteTask, UDPPortCheckTask, UDPSessionTimeoutCheckTask, WifiInformationTask]", done.toString());
        for (String result : new String[]{"arp-cache-result", "connectivity-check-result", "dns-query-result", "dns-result", "hnap-results",
                "ip-to-hostname-result", "local-device-ping-blaster-result", "network-map-traceroute-result", "speed-test-result",
                "tcp-port-check-result", "traceroute-result", "udp-port-check-result", "wifi-information-result", "complete"}) {
            assertTrue(result + " missing from " + names, names.contains(result));
        }
        assertFalse("the run ended before its tasks: " + names, names.contains("analysis-terminated"));
        // the connected entry leaves out its DNS servers' private addresses, as the scanned ones do
        String wifi = app.backend.getCommandsNamed("wifi-information-result").toString();
        assertFalse(wifi, wifi.contains("dnsServerList"));
        // the stand-in's connectivity-check page holds the configured match
        String connectivity = app.backend.getCommandsNamed("connectivity-check-result").toString();
        assertTrue(connectivity, connectivity.contains("\"connectivity-check-success\":true"));
        String broadcast = app.backend.getCommandsNamed("broadcast-result").toString();
        assertTrue(broadcast, broadcast.contains("\"broadcast-result-port\":\"" + device.getPort() + "\"") && broadcast.contains(base64("I-AM-A-PRINTER")));
        String location = app.backend.getCommandsNamed("location-result").toString();
        assertTrue(location, location.contains("\"latitude\":47.5") && location.contains("\"longitude\":8.25"));
        String pings = app.backend.getCommandsNamed("ping-blaster-result").toString();
        assertTrue("the configured (TCP) and dynamic (ICMP) targets are pinged: " + pings,
                pings.contains("\"ping-blaster-target\":\"127.0.0.1:") && pings.contains("\"ping-blaster-target\":\"127.0.0.1\""));
        // the stand-in answers each probe after its delay: the session outlasts every sampled idle time
        Set<String> sessions = new TreeSet<>();
        for (JSONObject command : app.backend.getCommandsNamed("udp-session-timeout-result")) {
            JSONObject body = command.getJSONObject("body");
            sessions.add(body.getInt("udp-session-timeout") + " " + body.getBoolean("udp-session-timeout-can-communicate"));
        }
        assertEquals("[0 true, 1 true, 2 true, 3 true, 4 true, 5 true]", sessions.toString());
    }

    @Test
    public void quickAnalysisAppliesTheServedQuickScanConfig() throws Exception {
        JSONObject scanConfig = app.backend.getSettings().getJSONObject("scanConfig");
        loopbackScanConfig(scanConfig);
        for (String task : new String[]{"pingBlasterEnabled", "arpDiscoveryEnabled", "httpDeviceDiscoveryEnabled", "localDevicePingBlasterEnabled"}) {
            scanConfig.put(task, false);
        }
        GarnoLixApi.getInstance(RuntimeEnvironment.getApplication(), "loopback-key-1").runQuickAnalysis(handler());
        app.runUntil("data persisted", 30, () -> events.contains("persisted") || events.contains("no-internet") || events.contains("no-wifi"));
        assertEquals("[started, complete, persisted]", events.toString());
        assertFalse("the wake lock is released once the data is persisted", ShadowPowerManager.getLatestWakeLock().isHeld());

        String id = app.backend.getAnalysisIds().get(0);
        assertTrue(app.backend.getAnalysis(id).getBoolean("isQuickScan"));
        Set<String> names = new TreeSet<>();
        for (JSONObject command : app.backend.getCommands(id)) names.add(command.getString("command"));
        // the served quickScanConfig turns the speed test off; a quick scan runs the traceroute after the DNS lookups
        assertTrue(names.toString(), names.contains("dns-result") && names.contains("traceroute-result") && names.contains("complete"));
        assertFalse(names.toString(), names.contains("speed-test-result") || names.contains("analysis-terminated"));
    }

    /** A task that finishes only when told to. */
    static class Step extends BaseTask {
        boolean ran;

        Step() {
            super(RuntimeEnvironment.getApplication(), "Step");
        }

        @Override protected void execute() { ran = true; }

        void done(boolean success) { finish(success); }
    }

    private static List<Boolean> results(BaseTask task) {
        List<Boolean> results = new ArrayList<>();
        task.addCallback(new GarnoLixCallback<Pair<BaseTask, Boolean>>() {
            @Override public void onResponse(Pair<BaseTask, Boolean> response) { results.add(response.second); }
        });
        return results;
    }

    @Test
    public void taskGroupsFinishAfterTheirChildrenAndStopOnFailureOrCancel() {
        Step first = new Step(), second = new Step(), third = new Step();
        SequentialTaskGroup sequential = new SequentialTaskGroup(RuntimeEnvironment.getApplication(), "seq");
        sequential.addTask(first);
        sequential.addTask(second);
        sequential.addTask(third);
        List<Boolean> sequentialResult = results(sequential);
        sequential.run();
        assertTrue(first.ran && !second.ran);
        first.done(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.ran);
        second.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a child after a cancelled one must not run", third.ran);
        assertEquals("[false]", sequentialResult.toString());

        Step a = new Step(), b = new Step();
        ParallelTaskGroup parallel = new ParallelTaskGroup(RuntimeEnvironment.getApplication(), "par");
        parallel.addTask(a);
        parallel.addTask(b);
        List<Boolean> parallelResult = results(parallel);
        parallel.run();
        assertTrue(a.ran && b.ran);
        a.done(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", parallelResult.toString());
        b.done(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true]", parallelResult.toString());
    }

    @Test
    public void udpProbesLeaveNoSocketOpenOnceStopped() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            int before = openSockets();
            UdpPingProber prober = new UdpPingProber("127.0.0.1", silent.getLocalPort(), Arrays.asList(0, 1), new UdpPingProber.ProbeListener() {
                @Override public void onProbeResult(int delay, boolean success) { }
                @Override public void onComplete() { }
            });
            prober.stop();
            assertEquals(before, openSockets());
        }
    }

    private static int openSockets() throws IOException {
        int sockets = 0;
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                if (Files.isSymbolicLink(fd) && Files.readSymbolicLink(fd).toString().startsWith("socket:")) sockets++;
            }
        }
        return sockets;
    }

    @Test
    public void dynamicPingTargetsComeFromEachValidRequest() throws Exception {
        String serverList = app.backend.getBaseUrl() + "/api/server-list";
        ScanConfig config = new ScanConfig();
        config.applyConfig(new JSONObject().put("dynamicPingBlasterTargetResolverConfigList", new JSONArray()
                .put(new JSONObject().put("url", serverList).put("regex", "\"port\":(\\d+)"))
                .put(new JSONObject().put("url", serverList).put("regex", "127\\.0\\.0\\.1").put("port", 7))
                .put(new JSONObject().put("url", serverList))
                .put(new JSONObject().put("url", serverList).put("regex", "(unclosed"))
                .put(new JSONObject().put("url", "http://127.0.0.1:1/").put("regex", ".+").put("timeoutMillis", 1000))));
        // entries without a pattern or with a broken one are dropped; a failed request adds no target;
        // the first group is the target when the pattern has one, the port is appended, repeats count once
        assertEquals(3, config.getDynamicPingBlasterTargetResolverConfigs().size());
        assertEquals("[" + app.backend.getRealtime().getPort() + ", 127.0.0.1:7]", PingTargetResolver.resolve(config.getDynamicPingBlasterTargetResolverConfigs()).toString());
    }

    @Test
    public void scanConfigAppliesAndroidOverridesAndTheQuickScanConfig() throws Exception {
        ScanConfig config = new ScanConfig();
        config.applyConfig(new JSONObject("{\"tracerouteEnabled\": true, \"androidTracerouteEnabled\": false, \"arpHostnameQueryEnabled3\": false,"
                + " \"maxScanTimeMillis\": 60000, \"quickScanConfig\": {\"maxScanTimeMillis\": 20000, \"speedTestEnabled\": false}}"));
        assertFalse(config.isTracerouteEnabled());
        assertFalse(config.isArpHostnameQueryEnabled());
        assertTrue(config.isSpeedTestEnabled());
        assertEquals(60000, config.getMaxScanTimeMillis());
        config.reapplyQuickScanConfig();
        assertEquals(20000, config.getMaxScanTimeMillis());
        assertFalse(config.isSpeedTestEnabled());
    }
}
