package com.garnolix.androidsdk.helpers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.tasks4.RouterDetailsTask;
import com.garnolix.stubs.UpnpRouterStandIn;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * mDNS browsing as the scan's discovery tasks run it (NsdDiscoveryTask: ServiceDiscovery given the
 * Wi-Fi address; NsdTask: NsdWrapper over the service types) finds a printer that the test announces
 * with JmDNS on loopback, with its TXT attributes. SSDP as SSDPTask and RouterDetailsTask run it finds
 * the devices that answer or announce on loopback. Its name is outside surefire's includes:
 * NetworkNamespaceTest runs it in a network namespace of its own, so no multicast reaches a real network.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDiscoveryScan {

    @Test
    public void findsServiceAnnouncedOnLoopback() throws Exception {
        // The DNS-SD stand-ins bind JmDNS to this address; ServiceDiscovery is given it as the Wi-Fi address
        System.setProperty("net.mdns.interface", "127.0.0.1");
        JmDNS announcer = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        try {
            Map<String, String> txt = new HashMap<>();
            txt.put("fn", "Office printer");
            txt.put("rp", "ipp/print");
            announcer.registerService(ServiceInfo.create("_ipp._tcp.local.", "printer1", 631, 0, 0, txt));
            // JmDNS answers the service-type enumeration only once its own host is announced
            assertTrue(((JmDNSImpl) announcer).waitForAnnounced(8000));

            Context context = RuntimeEnvironment.getApplication();
            final AtomicReference<Set<String>> types = new AtomicReference<>();
            new ServiceDiscovery(context, "127.0.0.1", 2000, true).discoverServices(new GarnoLixCallback<Set<String>>() {
                @Override
                public void onResponse(Set<String> found) {
                    types.set(found);
                }
            });
            final AtomicReference<Set<NsdWrapper.NsdService>> services = new AtomicReference<>();
            new NsdWrapper(context, Collections.singleton("_ipp._tcp"), new GarnoLixCallback<Set<NsdWrapper.NsdService>>() {
                @Override
                public void onResponse(Set<NsdWrapper.NsdService> found) {
                    services.set(found);
                }
            }).discover(5000, true);

            // Browse callbacks and NsdWrapper's answer come on the main looper: idle it until both answered
            long deadline = System.currentTimeMillis() + 15000;
            while ((types.get() == null || services.get() == null) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            assertNotNull("ServiceDiscovery answered", types.get());
            assertTrue(types.get().toString(), types.get().contains("_ipp._tcp"));
            assertNotNull("NsdWrapper answered", services.get());
            assertEquals(1, services.get().size());
            NsdWrapper.NsdService printer = services.get().iterator().next();
            assertEquals("127.0.0.1", printer.host);
            assertEquals("_ipp._tcp", printer.serviceType);
            assertEquals("printer1._ipp._tcp.local", printer.instanceName);
            assertEquals("ipp/print", printer.attributes.get("rp"));
            assertEquals("Office printer", printer.friendlyName);
        } finally {
            announcer.close();
            System.clearProperty("net.mdns.interface");
        }
    }

    @Test
    public void answersAtOnceAndReleasesTheLockWhenTheAddressDoesNotResolve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final AtomicReference<Set<String>> types = new AtomicReference<>();
        new ServiceDiscovery(context, "wifi.invalid", 60000, false).discoverServices(new GarnoLixCallback<Set<String>>() {
            @Override
            public void onResponse(Set<String> found) {
                types.set(found);
            }
        });
        for (long deadline = System.currentTimeMillis() + 10000; types.get() == null && System.currentTimeMillis() < deadline; ) Thread.sleep(50);
        assertEquals("[]", String.valueOf(types.get()));
        assertEquals(0, shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    @Test
    public void ssdpKeepsTheReplyCopiedToTheSenderAddressAndEndsItsThreads() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        final AtomicReference<List<SsdpScanner.SsdpResponse>> found = new AtomicReference<>();
        new SsdpScanner(RuntimeEnvironment.getApplication(), Collections.singleton("ssdp:all"), 1500, 1500, "127.0.0.1", new GarnoLixCallback<List<SsdpScanner.SsdpResponse>>() {
            @Override
            public void onResponse(List<SsdpScanner.SsdpResponse> responses) {
                found.set(responses);
            }
        }).startScan();
        // a device at 127.0.0.1 announcing its description at 127.0.0.2 (nothing serves either)
        byte[] notify = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: upnp:rootdevice\r\nNTS: ssdp:alive\r\n"
                + "LOCATION: http://127.0.0.2:1/desc.xml\r\nUSN: uuid:device::upnp:rootdevice\r\n\r\n").getBytes(UTF_8);
        try (MulticastSocket device = new MulticastSocket(new InetSocketAddress("127.0.0.1", 0))) {
            for (long deadline = System.currentTimeMillis() + 15000; found.get() == null && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
                device.send(new DatagramPacket(notify, notify.length, InetAddress.getByName("239.255.255.250"), 1900));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertNotNull("SsdpScanner answered", found.get());
        Set<String> locations = new TreeSet<>();
        for (SsdpScanner.SsdpResponse response : found.get()) locations.add(response.location);
        assertEquals("[http://127.0.0.1:1/desc.xml, http://127.0.0.2:1/desc.xml]", locations.toString());
        // the listener, the timers and the request queue's dispatchers end with the scan
        assertEquals("[]", threadsLeft(before).toString());
    }

    @Test
    public void routerDetailsReportTheCountersAndEndTheirThreads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> reports = Collections.synchronizedList(new ArrayList<>());
        RealtimeClient client = new RealtimeClient(context, null, null, "test", UUID.randomUUID()) {
            @Override public void reportTaskState(String name, String state) { reports.add(state); }
            @Override public void reportRouterDetails(List<UpnpHelper.UpnpCommandResult> results) { reports.add(results.size() + " results"); }
        };
        UpnpRouterStandIn router = new UpnpRouterStandIn(1000);
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        try {
            new RouterDetailsTask(context, client, "127.0.0.1", "127.0.0.1").run();
            for (long deadline = System.currentTimeMillis() + 20000; !reports.contains("done") && System.currentTimeMillis() < deadline; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            router.stop();
        }
        assertEquals("[started, 5 results, done]", reports.toString());
        assertEquals("[]", threadsLeft(before).toString());
    }

    /** The unnamed threads (request queues' dispatchers, listeners, timers) started since before, given up to 5 s to end. */
    private static Set<Thread> threadsLeft(Set<Thread> before) throws InterruptedException {
        Set<Thread> left;
        long deadline = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(50);
            left = new HashSet<>(Thread.getAllStackTraces().keySet());
            left.removeAll(before);
            left.removeIf(thread -> !thread.getName().startsWith("Thread-") && !thread.getName().startsWith("Timer-"));
        } while (!left.isEmpty() && System.currentTimeMillis() < deadline);
        return left;
    }
}
