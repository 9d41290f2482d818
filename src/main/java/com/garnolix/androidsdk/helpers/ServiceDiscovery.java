/*
 * Browses the local network for DNS-SD service types for a fixed time and returns the names seen
 * as a set of strings. discoverServices works on a background thread. It takes a Wi-Fi multicast
 * lock and starts JmDNS on localAddress with a service-type listener. When useNsd is set, it also
 * starts NsdManager discovery and an embedded DNSSD browse of the same meta-query,
 * _services._dns-sd._udp. Every listener writes into one set, and a Timer task stops the sources
 * after timeoutMillis, delivers the set and closes JmDNS.
 */
package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDEmbedded;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class ServiceDiscovery {
    private String localAddress;
    private int timeoutMillis;
    private Context context;
    /**
     * Both are created once in the constructor and shared by every discoverServices call; the
     * DNSSD instance is built even when useNsd is false.
     */
    private final NsdManager nsdManager;
    private final DNSSD dnssd;
    private boolean useNsd;

    /**
     * timeoutMillis is how long each discovery runs before its set is delivered.
     */
    public ServiceDiscovery(Context context, String localAddress, int timeoutMillis, boolean useNsd) {
        this.localAddress = localAddress;
        this.timeoutMillis = timeoutMillis;
        this.context = context;
        this.useNsd = useNsd;
        dnssd = new DNSSDEmbedded(this.context);
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public void discoverServices(final GarnoLixCallback<Set<String>> callback) {
        new SafeThread() {
            public void run() {
                // Each call keeps its own lock and browser, so a second call does not take the
                // first one's.
                final Set<String> found = new HashSet<>();
                WifiManager.MulticastLock multicastLock = null;
                DNSSDService browser = null;
                try {
                    NsdManager.DiscoveryListener discoveryListener = null;
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    // Multicast packets are dropped by Wi-Fi unless this lock is held; it is
                    // released when the timer fires, or at once when startup fails.
                    multicastLock = wifi.createMulticastLock("multicastLock");
                    // With reference counting, each acquire needs its own release; this code
                    // releases once, either in the timer task or in the catch block.
                    multicastLock.setReferenceCounted(true);
                    multicastLock.acquire();

                    if (useNsd) {
                        discoveryListener = new NsdManager.DiscoveryListener() {
                            @Override
                            public void onDiscoveryStarted(String serviceType) {
                                Logger.error("NsdServiceDiscovery", "NSD onDiscoveryStarted");
                            }

                            @Override
                            public void onDiscoveryStopped(String serviceType) {
                                Logger.error("NsdServiceDiscovery", "NSD onDiscoveryStopped");
                            }

                            @Override
                            public void onServiceFound(NsdServiceInfo serviceInfo) {
                                Logger.error("NsdServiceDiscovery", "NSD serviceInfo: " + serviceInfo.getServiceName());
                                // For a meta-query answer naming _http._tcp.local., a service name
                                // of _http and a type of _tcp.local. give _http._tcp, the same
                                // form that the JmDNS listener produces.
                                found.add(serviceInfo.getServiceName() + "." + serviceInfo.getServiceType().replace(".local.", ""));
                            }

                            @Override
                            public void onServiceLost(NsdServiceInfo serviceInfo) {
                                Logger.error("NsdServiceDiscovery", "NSD onServiceLost");
                            }

                            @Override
                            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                                Logger.error("NsdServiceDiscovery", "NSD onStartDiscoveryFailed");
                            }

                            @Override
                            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                                Logger.error("NsdServiceDiscovery", "NSD onStopDiscoveryFailed");
                            }
                        };

                        final BrowseListener browseListener = new BrowseListener() {
                            @Override
                            public void operationFailed(DNSSDService dnssdService, int errorCode) {
                                Logger.error("NsdServiceDiscovery", "RxDNNSD operationFailed");
                            }

                            @Override
                            public void serviceFound(DNSSDService dnssdService, int flags, int ifIndex, String serviceName, String regType, String domain) {
                                Logger.error("NsdServiceDiscovery", "RxDNNSD serviceFound: " + serviceName);
                                // The DNSSD browse results are joined in the same way, so answers
                                // from both libraries for the same type collapse into one set
                                // entry.
                                found.add(serviceName + "." + regType.replace(".local.", ""));
                            }

                            @Override
                            public void serviceLost(DNSSDService dnssdService, int flags, int ifIndex, String serviceName, String regType, String domain) {
                                Logger.error("NsdServiceDiscovery", "RxDNNSD serviceLost");
                            }
                        };

                        // Each library takes the meta-query in its own form: no trailing dot for
                        // NSD, a trailing dot for DNSSD, and the full .local. name for JmDNS
                        // below.
                        nsdManager.discoverServices("_services._dns-sd._udp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                        browser = dnssd.browse("_services._dns-sd._udp.", browseListener);
                    }

                    final ServiceTypeListener topLevelServiceListener = new ServiceTypeListener() {
                        @Override
                        public void serviceTypeAdded(ServiceEvent event) {
                            Logger.error("NsdServiceDiscovery", "serviceTypeAdded", event.getName(), event.getType());
                            // A type such as _http._tcp.local. becomes _http._tcp; the replace
                            // removes ".local." wherever it appears, including the trailing dot.
                            found.add(event.getType().replace(".local.", ""));
                        }

                        @Override
                        public void subTypeForServiceTypeAdded(ServiceEvent event) {
                            Logger.error("NsdServiceDiscovery", "subTypeForServiceTypeAdded", event.getName(), event.getType());
                        }
                    };

                    // This listener only logs; it adds nothing to the set.
                    final ServiceListener topLevelEnumerator = new ServiceListener() {
                        @Override
                        public void serviceRemoved(ServiceEvent event) {
                            Logger.error("NsdServiceDiscovery", "serviceRemoved", event.getName(), event.getType());
                        }

                        @Override
                        public void serviceAdded(ServiceEvent event) {
                            Logger.error("NsdServiceDiscovery", "serviceAdded", event.getName(), event.getType());
                        }

                        @Override
                        public void serviceResolved(ServiceEvent event) {
                            Logger.error("NsdServiceDiscovery", "serviceResolved", event.getName(), event.getType());
                        }
                    };
                    // localAddress holds the Wi-Fi address (NsdDiscoveryTask is given ci.ipAddress).
                    JmDNS jmdns = JmDNS.create(InetAddress.getByName(localAddress));

                    // The type listener is the only JmDNS source that fills the set.
                    jmdns.addServiceTypeListener(topLevelServiceListener);
                    jmdns.addServiceListener("_services._dns-sd._udp.local.", topLevelEnumerator);

                    // Anonymous classes can capture only effectively final locals, hence these
                    // copies. The listener and browser stay null when useNsd is false, and the
                    // timer touches them only when useNsd is true.
                    final NsdManager.DiscoveryListener finalDiscoveryListener = discoveryListener;
                    final DNSSDService finalBrowser = browser;
                    final WifiManager.MulticastLock finalMulticastLock = multicastLock;
                    // Everything started above is stopped and the set delivered after
                    // timeoutMillis; if an exception is thrown earlier, the lock is released and
                    // the set found so far is delivered at once. The timer is cancelled by its one
                    // task, so its thread ends.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            jmdns.removeServiceListener("_services._dns-sd._udp.local.", topLevelEnumerator);
                            jmdns.removeServiceTypeListener(topLevelServiceListener);
                            if (useNsd) {
                                finalBrowser.stop();
                                nsdManager.stopServiceDiscovery(finalDiscoveryListener);
                            }
                            if (finalMulticastLock != null) {
                                finalMulticastLock.release();
                            }
                            // Delivery happens on the timer thread and comes before close, so an
                            // IOException from close does not hold back the set.
                            callback.onResponse(found);
                            try {
                                jmdns.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, timeoutMillis);
                } catch (IOException | DNSSDException e) {
                    e.printStackTrace();
                    if (multicastLock != null) {
                        multicastLock.release();
                    }
                    // In this path the callback runs on the worker thread with whatever the
                    // listeners added before the failure.
                    callback.onResponse(found);
                }

            }
        }.start();
    }
}
