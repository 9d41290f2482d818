package com.garnolix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.tasks3.BaseTask;
import com.garnolix.androidsdk.tasks3.ParallelTaskGroup;
import com.garnolix.androidsdk.tasks3.SequentialTaskGroup;
import com.garnolix.networkanalyzer.AppDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 13: the SDK's analysis, each task reported to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTasksTest {
    private AppDriver app;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        connectWifi(RuntimeEnvironment.getApplication());
    }

    /** Wi-Fi on loopback: the phone and its gateway are 127.0.0.1. */
    public static void connectWifi(Application context) {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.gateway = 0x0100007f;
        dhcp.netmask = 0x00ffffff;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sockets bound to an android.net.Network cannot open on the JVM; the SDK then uses the default route
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    /**
     * The served scan config for a short loopback run. SSDP (and the router details and WAN counters
     * found through it), mDNS and broadcast discovery are off: they need multicast or broadcast,
     * which only a network namespace keeps off the real network.
     */
    public static void loopbackScanConfig(JSONObject scanConfig) throws Exception {
        for (String task : new String[]{"ssdpEnabled", "nsdEnabled", "broadcastDiscoveryEnabled", "routerDetailsTaskEnabled", "wanSoapTaskEnabled"}) {
            scanConfig.put(task, false);
        }
        scanConfig.put("speedTestMaxTimeMillis", 3000).put("wifiInformationTaskTimeoutMillis", 1500).put("wifiInformationTaskScanDelayMillis", 500)
                .put("localDevicePingBlasterTaskMaxMillis", 3000).put("localDevicePingBlasterTaskMinPings", 2).put("localDevicePingBlasterTaskMaxPings", 3)
                .put("localDevicePingBlasterTaskTimeoutSeconds", 1);
    }

    @After
    public void tearDown() {
        app.stop();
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
        loopbackScanConfig(app.backend.getSettings().getJSONObject("scanConfig"));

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
        assertEquals("[ARPDiscoveryTask, ARPHostnameQueryTask, ConnectivityCheckTask, DNSLookupTask, DNSQueryTask, HNAPInformationTask,"
                + " HTTPDeviceDiscoveryTask, IdentifyTask, LocalPingBlasterTask, NetworkMapTracerouteTask, PingBlasterTask, RouterHTTPTask,"
                + " SpeedtestTask, StatusObjectFetchTask, TCPPortCheckTask, TracerouteTask, UDPPortCheckTask, WifiInformationTask]", done.toString());
        for (String result : new String[]{"arp-cache-result", "connectivity-check-result", "dns-query-result", "dns-result", "hnap-results",
                "ip-to-hostname-result", "local-device-ping-blaster-result", "network-map-traceroute-result", "ping-blaster-result",
                "speed-test-result", "tcp-port-check-result", "traceroute-result", "udp-port-check-result", "wifi-information-result", "complete"}) {
            assertTrue(result + " missing from " + names, names.contains(result));
        }
        assertFalse("the run ended before its tasks: " + names, names.contains("analysis-terminated"));
        // the stand-in's connectivity-check page holds the configured match
        String connectivity = app.backend.getCommandsNamed("connectivity-check-result").toString();
        assertTrue(connectivity, connectivity.contains("\"connectivity-check-success\":true"));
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
        sequential.run2();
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
        parallel.run2();
        assertTrue(a.ran && b.ran);
        a.done(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", parallelResult.toString());
        b.done(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true]", parallelResult.toString());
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
