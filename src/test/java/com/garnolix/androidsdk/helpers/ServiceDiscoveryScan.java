package com.garnolix.androidsdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garnolix.androidsdk.GarnoLixCallback;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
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
 * with JmDNS on loopback, with its TXT attributes. Its name is outside surefire's includes:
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
}
