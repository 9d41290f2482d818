package com.garnolix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.garnolix.networkanalyzer.AppDriver;
import com.garnolix.stubs.DnsStandIn;
import com.garnolix.stubs.UpnpRouterStandIn;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scan tasks that need multicast or port 53: SSDP, router details and WAN counters over
 * SOAP, mDNS service types and instances, and the DNS query, against a UPnP router, a DNS server and
 * an mDNS printer on loopback. Its name is outside surefire's includes: NetworkNamespaceTest runs it
 * in a network namespace of its own, so no multicast reaches a real network.
 */
@RunWith(RobolectricTestRunner.class)
public class MulticastScan {
    private AppDriver app;
    private UpnpRouterStandIn router;
    private DnsStandIn dns;
    private JmDNS printer;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        AppDriver.wifiOnLoopback();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        router = new UpnpRouterStandIn(1000);
        dns = new DnsStandIn(53);
        // The DNS-SD stand-ins bind JmDNS to this address
        System.setProperty("net.mdns.interface", "127.0.0.1");
        printer = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        printer.registerService(ServiceInfo.create("_ipp._tcp.local.", "printer1", 631, 0, 0, Collections.singletonMap("rp", "ipp/print")));
        assertTrue(((JmDNSImpl) printer).waitForAnnounced(8000));
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
        System.clearProperty("net.mdns.interface");
        dns.stop();
        router.stop();
        app.stop();
    }

    @Test
    public void scanReportsRouterServicesAndDnsAnswer() throws Exception {
        JSONObject scanConfig = app.backend.getSettings().getJSONObject("scanConfig");
        AnalysisTasksTest.loopbackScanConfig(scanConfig);
        for (String task : new String[]{"ssdpEnabled", "nsdEnabled", "routerDetailsTaskEnabled", "wanSoapTaskEnabled"}) {
            scanConfig.put(task, true);
        }
        scanConfig.put("ssdpQueryTaskMaxScanTimeMillis", 2500).put("ssdpQueryTaskMaxFetchTimeMillis", 2000)
                .put("nsdDiscoveryTaskTimeoutMillis", 2500).put("nsdTaskTimeoutMillis", 2500).put("nsdTaskRunTwice", false)
                .put("wanSoapMaxQueries", 2).put("wanSoapQueryDelayMillis", 300)
                // the MTR probes its target for a fixed 240 s; a name that does not resolve here ends it at once
                .put("mtrTaskEnabled", true).put("hostname", "mtr.invalid")
                // the slow tasks that need no multicast run in AnalysisTasksTest
                .put("speedTestEnabled", false).put("arpDiscoveryEnabled", false);

        List<String> events = new ArrayList<>();
        GarnoLixApi.getInstance(RuntimeEnvironment.getApplication(), "loopback-key-1").runAnalysis(new GarnoLixAnalysisHandler.AnalysisHandlerAdapter() {
            @Override public void onAnalysisComplete(boolean failed) { events.add("complete"); }
            @Override public void onDataPersisted() { events.add("persisted"); }
        });
        app.runUntil("data persisted", 60, () -> events.contains("persisted"));

        Set<String> done = new TreeSet<>();
        for (JSONObject command : app.backend.getCommands(app.backend.getAnalysisIds().get(0))) {
            JSONObject body = command.optJSONObject("body");
            if (body != null && "done".equals(body.optString("task-state-result-state"))) done.add(body.getString("task-state-result-name"));
        }
        for (String task : new String[]{"SSDPTask", "NsdServiceDiscoveryTask", "NsdTask", "RouterDetailsTask", "WANSOAPTask", "DNSQueryTask", "MTRTask"}) {
            assertTrue(task + " not done: " + done, done.contains(task));
        }
        String ssdp = app.backend.getCommandsNamed("ssdp-query-result").toString().replace("\\/", "/");
        assertTrue(ssdp, ssdp.contains(router.getDescriptionUrl()) && ssdp.contains("WANCommonInterfaceConfig"));
        // the router's five counters and link properties, once from RouterDetailsTask and each round from WANSOAPTask
        String details = app.backend.getCommandsNamed("RouterDetailsTask").toString();
        for (String value : new String[]{"NewTotalBytesSent", "NewTotalBytesReceived", "NewTotalPacketsSent", "NewTotalPacketsReceived", "NewPhysicalLinkStatus"}) {
            assertTrue(value + " missing from " + details, details.contains(value));
        }
        assertEquals(10, app.backend.getCommandsNamed("upnp-command-result").size());
        assertTrue(app.backend.getCommandsNamed("socket-connection-bytes-sent-result").size() >= 2);
        assertTrue(app.backend.getCommandsNamed("socket-connection-bytes-received-result").size() >= 2);
        String mdns = app.backend.getCommandsNamed("mdns-query-result").toString().replace("\\/", "/");
        assertTrue(mdns, mdns.contains("\"mdns-query-result-ip\":\"127.0.0.1\"") && mdns.contains("printer1._ipp._tcp.local") && mdns.contains("ipp/print"));
        // dnsURLToResolve "localhost" asked of dnsServer 127.0.0.1, expected 127.0.0.1
        String query = app.backend.getCommandsNamed("dns-query-result").toString();
        assertTrue(query, query.contains("\"answers\":[\"127.0.0.1\"]") && query.contains("\"matchesExpected\":true"));
        String mtr = app.backend.getCommandsNamed("mtr-result").toString();
        assertTrue(mtr, mtr.contains("\"target\":\"mtr.invalid\"") && mtr.contains("\"hops\":[]"));
    }
}
